// Stand-in for the engine class FunctionLibraryList: only what this project calls.
package net.sf.saxon.functions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;

public class FunctionLibraryList implements FunctionLibrary {

    private final List<FunctionLibrary> libraryList = new ArrayList<>();

    public void addFunctionLibrary(FunctionLibrary library) {
        libraryList.add(library);
    }

    public List<FunctionLibrary> getLibraryList() {
        return libraryList;
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, Schema schema, int languageLevel) {
        for (FunctionLibrary lib : libraryList) {
            if (lib.isAvailable(functionName, schema, languageLevel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                           StaticContext env, List<String> reasons) throws XPathException {
        for (FunctionLibrary lib : libraryList) {
            Expression call = lib.bind(functionName, staticArgs, keywords, env, reasons);
            if (call != null) {
                return call;
            }
        }
        return null;
    }

    @Override
    public FunctionLibrary copy() {
        FunctionLibraryList copy = new FunctionLibraryList();
        for (FunctionLibrary lib : libraryList) {
            copy.addFunctionLibrary(lib.copy());
        }
        return copy;
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) throws XPathException {
        for (FunctionLibrary lib : libraryList) {
            FunctionItem item = lib.getFunctionItem(functionName, staticContext);
            if (item != null) {
                return item;
            }
        }
        return null;
    }
}
