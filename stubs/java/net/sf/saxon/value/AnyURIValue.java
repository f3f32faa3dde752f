// Stand-in for the engine class AnyURIValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;

public class AnyURIValue extends StringValue {

    public AnyURIValue(String value) {
        super(value);
    }

    public AnyURIValue(UnicodeString value) {
        super(value);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.ANY_URI;
    }
}
