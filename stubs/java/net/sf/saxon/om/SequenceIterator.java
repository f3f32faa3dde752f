// Stand-in for the engine class SequenceIterator: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface SequenceIterator<T extends Item> {

    T next();

    default void forEachOrFail(ItemConsumer<? super T> consumer) throws XPathException {
        for (T item; (item = next()) != null; ) {
            consumer.accept(item);
        }
    }

    default void close() {
    }

    default void discharge() {
        close();
    }
}
