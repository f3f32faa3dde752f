// Stand-in for the engine class PullElaborator: only what this project calls.
package net.sf.saxon.expr.elab;

public abstract class PullElaborator extends Elaborator {
}
