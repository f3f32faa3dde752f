// Stand-in for the engine class DecimalSymbols: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;

public class DecimalSymbols {

    public void export(StructuredQName name, ExpressionPresenter out) {
        out.startElement("decimalFormat");
        if (name != null) {
            out.emitAttribute("name", name);
        }
        out.endElement();
    }
}
