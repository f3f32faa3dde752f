// Stand-in for the engine class RebindingMap: only what this project calls.
package net.sf.saxon.expr.parser;

public class RebindingMap {
}
