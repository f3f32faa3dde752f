// Stand-in for the engine class RuleManager: only what this project calls.
package net.sf.saxon.trans.rules;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;

public class RuleManager {

    private final Mode unnamedMode = new SimpleMode(Mode.UNNAMED_MODE_NAME);
    private final Map<StructuredQName, Mode> modes = new HashMap<>();

    public Mode getUnnamedMode() {
        return unnamedMode;
    }

    public Collection<Mode> getAllNamedModes() {
        return modes.values();
    }

    public Mode obtainMode(StructuredQName modeName, boolean createIfAbsent) {
        if (modeName == null || modeName.equals(Mode.UNNAMED_MODE_NAME)) {
            return unnamedMode;
        }
        Mode mode = modes.get(modeName);
        if (mode == null && createIfAbsent) {
            mode = new SimpleMode(modeName);
            modes.put(modeName, mode);
        }
        return mode;
    }
}
