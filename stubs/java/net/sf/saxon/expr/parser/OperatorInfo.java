// Stand-in for the engine class OperatorInfo: only what this project calls.
package net.sf.saxon.expr.parser;

public class OperatorInfo {

    public static OperatorSymbol inverse(OperatorSymbol operator) {
        switch (operator) {
            case LT:
                return OperatorSymbol.GT;
            case LE:
                return OperatorSymbol.GE;
            case GT:
                return OperatorSymbol.LT;
            case GE:
                return OperatorSymbol.LE;
            case FLT:
                return OperatorSymbol.FGT;
            case FLE:
                return OperatorSymbol.FGE;
            case FGT:
                return OperatorSymbol.FLT;
            case FGE:
                return OperatorSymbol.FLE;
            default:
                return operator;
        }
    }
}
