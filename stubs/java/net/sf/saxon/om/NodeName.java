// Stand-in for the engine class NodeName: only what this project calls.
package net.sf.saxon.om;

public interface NodeName {

    String getLocalPart();
}
