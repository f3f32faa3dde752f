// Stand-in for the engine class DecimalFormatManager: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.om.StructuredQName;

public class DecimalFormatManager {

    private final DecimalSymbols defaultFormat = new DecimalSymbols();
    /**
     * Nothing fills this map here, so every named lookup gives null.
     */
    private final Map<StructuredQName, DecimalSymbols> namedFormats = new HashMap<>();

    public DecimalSymbols getDefaultDecimalFormat() {
        return defaultFormat;
    }

    public Set<StructuredQName> getDecimalFormatNames() {
        return namedFormats.keySet();
    }

    public DecimalSymbols getNamedDecimalFormat(StructuredQName name) {
        return namedFormats.get(name);
    }
}
