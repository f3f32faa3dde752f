// Stand-in for the engine class DateTimeValue: only what this project calls.
package net.sf.saxon.value;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.type.BuiltInAtomicType;

public class DateTimeValue extends AtomicValue {

    private static final DateTimeFormatter LEXICAL = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX");

    private final OffsetDateTime value;

    private DateTimeValue(OffsetDateTime value) {
        this.value = value;
    }

    public static DateTimeValue now() {
        return new DateTimeValue(OffsetDateTime.now());
    }

    /**
     * The context is ignored and each call reads the clock afresh, unlike Saxon, which returns the
     * same dateTime for one whole execution.
     */
    public static DateTimeValue getCurrentDateTime(XPathContext context) {
        return now();
    }

    @Override
    public String getStringValue() {
        return value.format(LEXICAL);
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return BuiltInAtomicType.DATE_TIME;
    }
}
