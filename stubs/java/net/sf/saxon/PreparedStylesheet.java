// Stand-in for the engine class PreparedStylesheet: only what this project calls.
package net.sf.saxon;

import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.style.StylesheetPackage;

public class PreparedStylesheet extends Executable {

    private final StylesheetPackage topLevelPackage;

    public PreparedStylesheet(StylesheetPackage topLevelPackage) {
        this.topLevelPackage = topLevelPackage;
    }

    public StylesheetPackage getTopLevelPackage() {
        return topLevelPackage;
    }
}
