// Stand-in for the engine class ComponentBinding: only what this project calls.
package net.sf.saxon.expr;

public class ComponentBinding {
}
