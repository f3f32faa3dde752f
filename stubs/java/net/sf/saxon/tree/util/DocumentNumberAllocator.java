// Stand-in for the engine class DocumentNumberAllocator: only what this project calls.
package net.sf.saxon.tree.util;

import java.util.concurrent.atomic.AtomicLong;

public class DocumentNumberAllocator {

    private final AtomicLong next = new AtomicLong();

    public long allocateDocumentNumber() {
        return next.getAndIncrement();
    }
}
