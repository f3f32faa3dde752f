// Stand-in for the engine class FunctionLibrary: only what this project calls.
package net.sf.saxon.functions;

import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

public interface FunctionLibrary {

    boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel);

    Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                    StaticContext env, List<String> reasons) throws XPathException;

    FunctionLibrary copy();

    FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException;
}
