// Stand-in for the engine class StringLiteral: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;
import net.sf.saxon.str.UnicodeString;

public class StringLiteral extends Literal {

    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public String stringify() {
        return getGroundedValue().head().getStringValue();
    }

    public UnicodeString getUnicodeString() {
        return getGroundedValue().head().getUnicodeStringValue();
    }
}
