// Stand-in for the engine class IntegerValue: only what this project calls.
package net.sf.saxon.value;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.type.BuiltInAtomicType;

public abstract class IntegerValue extends DecimalValue {

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.INTEGER;
    }

    private static final Map<String, BigInteger[]> RANGES = new HashMap<>();

    static {
        BigInteger two = BigInteger.TWO;
        RANGES.put("nonPositiveInteger", new BigInteger[]{null, BigInteger.ZERO});
        RANGES.put("negativeInteger", new BigInteger[]{null, BigInteger.ONE.negate()});
        RANGES.put("nonNegativeInteger", new BigInteger[]{BigInteger.ZERO, null});
        RANGES.put("positiveInteger", new BigInteger[]{BigInteger.ONE, null});
        String[] sized = {"byte", "short", "int", "long"};
        for (int i = 0; i < sized.length; i++) {
            BigInteger half = two.pow((8 << i) - 1);
            RANGES.put(sized[i], new BigInteger[]{half.negate(), half.subtract(BigInteger.ONE)});
            String unsigned = "unsigned" + Character.toUpperCase(sized[i].charAt(0)) + sized[i].substring(1);
            RANGES.put(unsigned, new BigInteger[]{BigInteger.ZERO, half.multiply(two).subtract(BigInteger.ONE)});
        }
    }

    static BigInteger[] range(BuiltInAtomicType type) {
        return RANGES.getOrDefault(type.getName(), new BigInteger[2]);
    }

    public static boolean checkRange(long value, BuiltInAtomicType type) {
        return checkBigRange(BigInteger.valueOf(value), type);
    }

    public static boolean checkBigRange(BigInteger value, BuiltInAtomicType type) {
        BigInteger[] range = range(type);
        return (range[0] == null || value.compareTo(range[0]) >= 0) && (range[1] == null || value.compareTo(range[1]) <= 0);
    }
}
