// Stand-in for the engine class GNodeType: only what this project calls.
package net.sf.saxon.type.gnode;

import net.sf.saxon.type.ItemType;

public interface GNodeType extends ItemType {
}
