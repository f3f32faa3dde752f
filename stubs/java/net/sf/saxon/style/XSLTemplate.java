// Stand-in for the engine class XSLTemplate: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.pattern.Pattern;

public abstract class XSLTemplate extends StyleElement {

    private Pattern match;

    public Pattern getMatch() {
        return match;
    }
}
