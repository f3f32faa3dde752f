// Stand-in for the engine class OperatorSymbol: only what this project calls.
package net.sf.saxon.expr.parser;

public enum OperatorSymbol {
    UNION,
    EQUALS,
    FEQ,
    NE,
    LT,
    LE,
    GT,
    GE,
    FLT,
    FLE,
    FGT,
    FGE,
    PLUS
}
