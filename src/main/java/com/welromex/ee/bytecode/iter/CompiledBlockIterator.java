/*
 * Abstract block iterator that adds protected state for subclasses: an operand index starting at
 * zero, a dynamic context, and a current iterator.
 */
package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AbstractBlockIterator;
import net.sf.saxon.om.SequenceIterator;

public abstract class CompiledBlockIterator extends AbstractBlockIterator {
    protected int currentOperand = 0;
    protected XPathContext context;
    protected SequenceIterator currentIterator = null;
}
