// Stand-in for the engine class UpdateElaborator: only what this project calls.
package net.sf.saxon.expr.elab;

public abstract class UpdateElaborator extends Elaborator {
}
