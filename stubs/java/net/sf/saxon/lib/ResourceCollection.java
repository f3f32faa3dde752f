// Stand-in for the engine class ResourceCollection: only what this project calls.
package net.sf.saxon.lib;

public interface ResourceCollection {
}
