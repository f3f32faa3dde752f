// Stand-in for the engine class TinyNodeImpl: only what this project calls.
package net.sf.saxon.tree.tiny;

public abstract class TinyNodeImpl {

    public static final char[] NODE_LETTER =
            {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'r', 'x', 'x', 'x', 'n'};
}
