// Stand-in for the engine class OperandRole: only what this project calls.
package net.sf.saxon.expr;

public class OperandRole {
}
