// Stand-in for the engine class XSLWhen: only what this project calls.
package net.sf.saxon.style;

public class XSLWhen extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
