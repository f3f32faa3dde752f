// Stand-in for the engine class UntypedAtomicValue: only what this project calls.
package net.sf.saxon.value;

public class UntypedAtomicValue extends StringValue {

    public UntypedAtomicValue(CharSequence value) {
        super(value.toString());
    }
}
