// Stand-in for the engine class FeatureData: only what this project calls.
package net.sf.saxon.lib;

public class FeatureData {

    public final int code;
    public final String uri;
    public final Object defaultValue;

    public FeatureData(int code, String uri, Object defaultValue) {
        this.code = code;
        this.uri = uri;
        this.defaultValue = defaultValue;
    }
}
