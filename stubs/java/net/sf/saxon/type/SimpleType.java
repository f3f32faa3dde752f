// Stand-in for the engine class SimpleType: only what this project calls.
package net.sf.saxon.type;

public interface SimpleType extends SchemaType {
}
