// Stand-in for the engine class FeatureIndex: only what this project calls.
package net.sf.saxon.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FeatureIndex {

    private static final Map<Integer, FeatureData> DATA = new HashMap<>();

    private static void add(int code, String name, Object defaultValue) {
        DATA.put(code, new FeatureData(code, "http://saxon.sf.net/feature/" + name, defaultValue));
    }

    static {
        add(2, "allow-multithreading", false);
        add(3, "allow-unresolved-schema-components", false);
        add(4, "assertions-can-see-comments", false);
        add(20, "debug-byte-code", false);
        add(21, "debug-byte-code-dir", null);
        add(22, "display-byte-code", false);
        add(30, "ignore-sax-source-parser", false);
        add(31, "implicit-schema-imports", false);
        add(40, "max-compiled-classes", 10000);
        add(45, "multiple-schema-imports", false);
        add(47, "occurrence-limits", "100,250");
        add(56, "result-document-threads", Runtime.getRuntime().availableProcessors());
        add(58, "schema-uri-resolver", null);
        add(59, "schema-uri-resolver-class", null);
        add(68, "streamability", "standard");
        add(70, "strict-streamability", false);
        add(76, "threshold-for-compiling-types", 100);
        add(90, "use-xsi-schema-location", true);
        add(100, "xpath-version-for-xsd", 20);
        add(101, "xpath-version-for-xslt", 31);
        add(102, "xsd-version", "1.1");
        add(122, "threshold-for-function-inlining", 100);
    }

    public static FeatureData getData(int code) {
        FeatureData data = DATA.get(code);
        if (data == null) {
            throw new IllegalArgumentException("Unknown feature code " + code);
        }
        return data;
    }

    public static Set<Integer> getBooleanFeatureCodes() {
        Set<Integer> codes = new HashSet<>();
        DATA.forEach((code, data) -> {
            if (data.defaultValue instanceof Boolean) {
                codes.add(code);
            }
        });
        return codes;
    }

    public static FeatureData getData(String uri) {
        for (FeatureData data : DATA.values()) {
            if (data.uri.equals(uri)) {
                return data;
            }
        }
        throw new IllegalArgumentException("Unknown configuration property " + uri);
    }
}
