// Stand-in for the engine class XSLChoose: only what this project calls.
package net.sf.saxon.style;

public class XSLChoose extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
