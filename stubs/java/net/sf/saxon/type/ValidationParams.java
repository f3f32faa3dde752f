// Stand-in for the engine class ValidationParams: only what this project calls.
package net.sf.saxon.type;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

public class ValidationParams extends HashMap<StructuredQName, Sequence> {

    public static void setValidationParams(Map<StructuredQName, XPathVariable> declaredParams,
                                           ValidationParams actualParams, XPathDynamicContext context)
            throws XPathException {
        for (Map.Entry<StructuredQName, XPathVariable> param : declaredParams.entrySet()) {
            Sequence value = actualParams == null ? null : actualParams.get(param.getKey());
            context.setVariable(param.getValue(), value != null ? value : param.getValue().getDefaultValue());
        }
    }
}
