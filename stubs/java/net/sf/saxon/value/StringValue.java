// Stand-in for the engine class StringValue: only what this project calls.
package net.sf.saxon.value;

public class StringValue extends AtomicValue {

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return value;
    }
}
