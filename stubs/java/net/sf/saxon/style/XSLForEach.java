// Stand-in for the engine class XSLForEach: only what this project calls.
package net.sf.saxon.style;

public class XSLForEach extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
