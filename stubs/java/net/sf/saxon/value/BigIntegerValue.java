// Stand-in for the engine class BigIntegerValue: only what this project calls.
package net.sf.saxon.value;

import java.math.BigInteger;

public class BigIntegerValue extends IntegerValue {

    private final BigInteger value;

    public BigIntegerValue(BigInteger value) {
        this.value = value;
    }

    public BigInteger asBigInteger() {
        return value;
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public String getStringValue() {
        return value.toString();
    }
}
