// Stand-in for the engine class NodeKindType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.type.ItemType;

public class NodeKindType implements ItemType {

    public static final NodeKindType ELEMENT = new NodeKindType();
}
