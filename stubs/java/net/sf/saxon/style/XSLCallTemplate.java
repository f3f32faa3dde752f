// Stand-in for the engine class XSLCallTemplate: only what this project calls.
package net.sf.saxon.style;

public class XSLCallTemplate extends StyleElement {

    @Override
    protected void prepareAttributes() {
    }
}
