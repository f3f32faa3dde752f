// Stand-in for the engine class Untyped: only what this project calls.
package net.sf.saxon.type;

public final class Untyped implements SchemaType {

    public static final Untyped INSTANCE = new Untyped();

    private Untyped() {
    }
}
