// Stand-in for the engine class ListType: only what this project calls.
package net.sf.saxon.type;

public interface ListType extends SimpleType {

    SimpleType getItemType();
}
