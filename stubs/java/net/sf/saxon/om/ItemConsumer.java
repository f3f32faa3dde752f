// Stand-in for the engine class ItemConsumer: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface ItemConsumer<T extends Item> {

    void accept(T item) throws XPathException;
}
