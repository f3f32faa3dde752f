// Stand-in for the engine class XSLIf: only what this project calls.
package net.sf.saxon.style;

public class XSLIf extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
