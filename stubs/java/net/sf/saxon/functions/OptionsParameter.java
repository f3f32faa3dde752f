// Stand-in for the engine class OptionsParameter: only what this project calls.
package net.sf.saxon.functions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class OptionsParameter {

    private final int version;
    private final Map<String, SequenceType> allowed = new LinkedHashMap<>();
    private final Map<String, GroundedValue> defaults = new HashMap<>();

    public OptionsParameter(int version) {
        this.version = version;
    }

    public void addAllowedOption(String name, SequenceType type, GroundedValue defaultValue) {
        allowed.put(name, type);
        if (defaultValue != null) {
            defaults.put(name, defaultValue);
        }
    }

    public Map<String, GroundedValue> processSuppliedOptions(MapItem supplied, XPathContext context, int version) throws XPathException {
        Map<String, GroundedValue> result = new HashMap<>();
        for (KeyValuePair kvp : supplied.keyValuePairs()) {
            String name = kvp.key().getStringValue();
            if (allowed.containsKey(name)) {
                // Values go in unchecked, unlike the engine, which checks and converts each one
                // against the option's declared SequenceType.
                result.put(name, kvp.value());
            }
        }
        defaults.forEach(result::putIfAbsent);
        return result;
    }
}
