// Stand-in for the engine class PublicStylesheetFunctionLibrary: only what this project calls.
package net.sf.saxon.style;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

/**
 * Every call is forwarded to the base library unfiltered; Saxon's version exposes only the public
 * functions of the stylesheet library it wraps.
 */
public class PublicStylesheetFunctionLibrary implements FunctionLibrary {

    private final FunctionLibrary base;

    public PublicStylesheetFunctionLibrary(FunctionLibrary base) {
        this.base = base;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        return base.isAvailable(functionName, schema, languageLevel);
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                           StaticContext env, List<String> reasons) throws XPathException {
        return base.bind(functionName, staticArgs, keywords, env, reasons);
    }

    @Override
    public FunctionLibrary copy() {
        return new PublicStylesheetFunctionLibrary(base.copy());
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        return base.getFunctionItem(functionName, staticContext);
    }
}
