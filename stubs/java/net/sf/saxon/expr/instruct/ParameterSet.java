// Stand-in for the engine class ParameterSet: only what this project calls.
package net.sf.saxon.expr.instruct;

public class ParameterSet {
}
