// Stand-in for the engine class GlobalParameterSet: only what this project calls.
package net.sf.saxon.expr.instruct;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class GlobalParameterSet {

    private final Map<StructuredQName, GroundedValue> params = new HashMap<>();

    public void put(StructuredQName name, GroundedValue value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    public GroundedValue get(StructuredQName name) {
        return params.get(name);
    }

    /**
     * Returns the stored value unconverted, ignoring type, language level and context; Saxon
     * converts it to the required type.
     */
    public GroundedValue convertParameterValue(StructuredQName name, SequenceType requiredType, int languageLevel,
                                               XPathContext context) throws XPathException {
        return params.get(name);
    }

    public Collection<StructuredQName> getKeys() {
        return params.keySet();
    }
}
