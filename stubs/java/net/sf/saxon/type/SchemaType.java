// Stand-in for the engine class SchemaType: only what this project calls.
package net.sf.saxon.type;

public interface SchemaType {
}
