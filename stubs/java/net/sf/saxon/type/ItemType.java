// Stand-in for the engine class ItemType: only what this project calls.
package net.sf.saxon.type;

public interface ItemType {
}
