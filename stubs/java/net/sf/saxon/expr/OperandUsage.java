// Stand-in for the engine class OperandUsage: only what this project calls.
package net.sf.saxon.expr;

public enum OperandUsage {
    ABSORPTION,
    INSPECTION,
    TRANSMISSION,
    NAVIGATION
}
