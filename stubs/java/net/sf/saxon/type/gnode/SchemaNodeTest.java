// Stand-in for the engine class SchemaNodeTest: only what this project calls.
package net.sf.saxon.type.gnode;

public interface SchemaNodeTest {
}
