// Stand-in for the engine class PushElaborator: only what this project calls.
package net.sf.saxon.expr.elab;

public abstract class PushElaborator extends Elaborator {
}
