// Stand-in for the engine class MemoFunction: only what this project calls.
package net.sf.saxon.expr.instruct;

public class MemoFunction extends UserFunction {
}
