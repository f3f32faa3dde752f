// Stand-in for the engine class XSLOtherwise: only what this project calls.
package net.sf.saxon.style;

public class XSLOtherwise extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
