// Stand-in for the engine class BuiltInAtomicType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.Whitespace;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.coercion.AtomicCoercionPlan;
import net.sf.saxon.type.coercion.CoercionPlan;
import net.sf.saxon.type.coercion.QNameCoercionPlan;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

public class BuiltInAtomicType implements SchemaType, AtomicType {

    static final Map<String, BuiltInAtomicType> BY_LOCAL_NAME = new HashMap<>();

    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType("anyAtomicType", null, "A");
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic", ANY_ATOMIC, "AZ");
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string", ANY_ATOMIC, "AS");
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean", ANY_ATOMIC, "AB");
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType("QName", ANY_ATOMIC, "AQ");
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType("decimal", ANY_ATOMIC, "AD");
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer", DECIMAL, "ADI");

    private final String name;
    private final BuiltInAtomicType base;
    private final String alphaCode;

    private BuiltInAtomicType(String name, BuiltInAtomicType base, String alphaCode) {
        this.name = name;
        this.base = base;
        this.alphaCode = alphaCode == null ? base.alphaCode : alphaCode;
        BY_LOCAL_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    public static final BuiltInAtomicType ANY_URI = new BuiltInAtomicType("anyURI", ANY_ATOMIC, "AU");
    public static final BuiltInAtomicType NOTATION = new BuiltInAtomicType("NOTATION", ANY_ATOMIC, "AN");
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType("dateTime", ANY_ATOMIC, "AM");
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType("double", ANY_ATOMIC, "AO");
    public static final BuiltInAtomicType FLOAT = new BuiltInAtomicType("float", ANY_ATOMIC, "AF");
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = new BuiltInAtomicType("nonNegativeInteger", INTEGER, null);
    public static final BuiltInAtomicType POSITIVE_INTEGER = new BuiltInAtomicType("positiveInteger", NON_NEGATIVE_INTEGER, null);
    public static final BuiltInAtomicType NORMALIZED_STRING = new BuiltInAtomicType("normalizedString", STRING, null);
    public static final BuiltInAtomicType TOKEN = new BuiltInAtomicType("token", NORMALIZED_STRING, null);
    public static final BuiltInAtomicType LANGUAGE = new BuiltInAtomicType("language", TOKEN, null);
    private static final BuiltInAtomicType NAME = new BuiltInAtomicType("Name", TOKEN, null);
    public static final BuiltInAtomicType NCNAME = new BuiltInAtomicType("NCName", NAME, null);
    public static final BuiltInAtomicType ID = new BuiltInAtomicType("ID", NCNAME, null);

    static {
        BuiltInAtomicType duration = new BuiltInAtomicType("duration", ANY_ATOMIC, "AR");
        new BuiltInAtomicType("yearMonthDuration", duration, "ARY");
        new BuiltInAtomicType("dayTimeDuration", duration, "ARD");
        new BuiltInAtomicType("dateTimeStamp", DATE_TIME, null);
        String[][] primitives = {{"time", "AT"}, {"date", "AA"}, {"gYearMonth", "AH"}, {"gYear", "AG"},
                {"gMonthDay", "AP"}, {"gDay", "AE"}, {"gMonth", "AC"}, {"hexBinary", "AX"}, {"base64Binary", "A2"}};
        for (String[] p : primitives) {
            new BuiltInAtomicType(p[0], ANY_ATOMIC, p[1]);
        }
        new BuiltInAtomicType("NMTOKEN", TOKEN, null);
        new BuiltInAtomicType("IDREF", NCNAME, null);
        new BuiltInAtomicType("ENTITY", NCNAME, null);
        BuiltInAtomicType nonPositive = new BuiltInAtomicType("nonPositiveInteger", INTEGER, null);
        new BuiltInAtomicType("negativeInteger", nonPositive, null);
        BuiltInAtomicType parent = INTEGER;
        for (String t : new String[]{"long", "int", "short", "byte"}) {
            parent = new BuiltInAtomicType(t, parent, null);
        }
        parent = NON_NEGATIVE_INTEGER;
        for (String t : new String[]{"unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte"}) {
            parent = new BuiltInAtomicType(t, parent, null);
        }
    }

    private static final String NCNAME_REGEX = "[\\p{L}_][\\p{L}\\p{N}._\\-]*";

    private static final Map<String, Pattern> STRING_PATTERNS = Map.of(
            "language", Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"),
            "NMTOKEN", Pattern.compile("[\\p{L}\\p{N}._:\\-\\p{Mc}\\p{Mn}\\u00B7]+"),
            "Name", Pattern.compile("[\\p{L}_:][\\p{L}\\p{N}._:\\-\\p{Mc}\\p{Mn}\\u00B7]*"),
            "NCName", Pattern.compile("[\\p{L}_][\\p{L}\\p{N}._\\-\\p{Mc}\\p{Mn}\\u00B7]*"),
            "normalizedString", Pattern.compile("[^\\t\\n\\r]*"),
            "token", Pattern.compile("([^\\s]+( [^\\s]+)*)?"));

    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?[0-9]+");
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?");
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "(-)?P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)D)?(?:T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+(?:\\.[0-9]+)?)S)?)?");
    private static final String YEAR = "(?<y>-?(?:[1-9][0-9]{3,}|0[0-9]{3}))";
    private static final String TIME = "(?<h>[0-9]{2}):(?<mi>[0-9]{2}):(?<s>[0-9]{2}(?:\\.[0-9]+)?)";
    private static final String ZONE = "(?<tz>Z|[+-][0-9]{2}:[0-9]{2})?";
    private static final Map<String, Pattern> CALENDAR_PATTERNS = Map.of(
            "dateTime", Pattern.compile(YEAR + "-(?<m>[0-9]{2})-(?<d>[0-9]{2})T" + TIME + ZONE),
            "date", Pattern.compile(YEAR + "-(?<m>[0-9]{2})-(?<d>[0-9]{2})" + ZONE),
            "time", Pattern.compile(TIME + ZONE),
            "gYearMonth", Pattern.compile(YEAR + "-(?<m>[0-9]{2})" + ZONE),
            "gYear", Pattern.compile(YEAR + ZONE),
            "gMonthDay", Pattern.compile("--(?<m>[0-9]{2})-(?<d>[0-9]{2})" + ZONE),
            "gDay", Pattern.compile("---(?<d>[0-9]{2})" + ZONE),
            "gMonth", Pattern.compile("--(?<m>[0-9]{2})" + ZONE));

    @Override
    public int getFingerprint() {
        return StandardNames.getFingerprint(NamespaceUri.SCHEMA, name);
    }

    @Override
    public String getDisplayName() {
        return "xs:" + name;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    @Override
    public SchemaType getBuiltInBaseType() {
        return this;
    }

    @Override
    public SchemaType getBaseType() {
        return base == null ? AnySimpleType.INSTANCE : base;
    }

    @Override
    public boolean isIdType() {
        return this == ID;
    }

    @Override
    public boolean isIdRefType() {
        return name.equals("IDREF");
    }

    @Override
    public boolean isNamespaceSensitive() {
        return this == QNAME || name.equals("NOTATION");
    }

    @Override
    public boolean isBuiltInType() {
        return true;
    }

    public boolean isPrimitiveType() {
        return Type.isPrimitiveAtomicType(getFingerprint());
    }

    @Override
    public BuiltInAtomicType getPrimitiveItemType() {
        BuiltInAtomicType t = this;
        while (!t.isPrimitiveType()) {
            t = t.base;
        }
        return t;
    }

    @Override
    public int getPrimitiveType() {
        return getPrimitiveItemType().getFingerprint();
    }

    @Override
    public String getBasicAlphaCode() {
        return alphaCode;
    }

    @Override
    public boolean isOrdered(boolean optimistic) {
        switch (getPrimitiveItemType().name) {
            case "QName":
            case "NOTATION":
            case "gYearMonth":
            case "gYear":
            case "gMonthDay":
            case "gDay":
            case "gMonth":
                return false;
            case "duration":
            case "untypedAtomic":
            case "anyAtomicType":
                return optimistic;
            default:
                return true;
        }
    }

    @Override
    public List<? extends PlainType> getPlainMemberTypes() {
        return Collections.singletonList(this);
    }

    @Override
    public CoercionPlan getCoercionPlan(int version) {
        return isNamespaceSensitive() ? QNameCoercionPlan.getInstance() : AtomicCoercionPlan.getInstance();
    }

    public static void analyzeContentExpression(SimpleType simpleType, Expression expression, int kind)
            throws XPathException {
        // static type-checking of casts and constructors is done by the host engine
    }

    @Override
    public ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        ConversionResult result = convert(value, nsResolver, rules);
        return result instanceof ValidationFailure ? (ValidationFailure) result : null;
    }

    @Override
    public AtomicValue getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException {
        return convert(value, resolver, rules).asAtomic();
    }

    @Override
    public int getWhitespaceAction() {
        return this == STRING || this == UNTYPED_ATOMIC ? Whitespace.PRESERVE
                : this == NORMALIZED_STRING ? Whitespace.REPLACE : Whitespace.COLLAPSE;
    }

    public StringConverter getStringConverter(ConversionRules rules) {
        return new LexicalConverter(this, rules, null);
    }

    @Override
    public ValidationFailure validate(AtomicValue primValue, UnicodeString lexicalValue, ConversionRules rules) {
        String v = primValue.getStringValue();
        boolean valid = true;
        for (BuiltInAtomicType t = this; valid && !t.isPrimitiveType(); t = t.base) {
            Pattern pattern = STRING_PATTERNS.get(t.name);
            if (pattern != null) {
                valid = pattern.matcher(v).matches();
            } else if (t.name.equals("dateTimeStamp")) {
                valid = primValue instanceof CalendarValue && ((CalendarValue) primValue).hasTimezone();
            } else if (t.getPrimitiveItemType() == INTEGER) {
                valid = primValue instanceof IntegerValue && IntegerValue.checkBigRange(new BigInteger(v), t);
            }
        }
        return valid ? null : invalid(v);
    }

    private ValidationFailure invalid(String value) {
        ValidationFailure failure = new ValidationFailure("The value \"" + value + "\" is not a valid " + getDisplayName());
        failure.setConstraintReference(2, "cvc-datatype-valid", "1");
        failure.setErrorCode("FORG0001");
        return failure;
    }

    private ConversionResult convert(UnicodeString input, NamespaceResolver resolver, ConversionRules rules) {
        String v = Whitespace.applyWhitespaceNormalization(getWhitespaceAction(), input).toString();
        if (this == ANY_ATOMIC) {
            return new ValidationFailure("Cannot convert to the abstract type xs:anyAtomicType");
        }
        BuiltInAtomicType prim = getPrimitiveItemType();
        if (prim.isNamespaceSensitive() && resolver == null) {
            return new ValidationFailure("Cannot convert to " + getDisplayName() + " without a namespace context");
        }
        AtomicValue value;
        try {
            value = prim.parsePrimitive(v, resolver);
        } catch (RuntimeException e) {
            value = null;
        }
        if (value == null) {
            return invalid(v);
        }
        if (prim != this) {
            ValidationFailure failure = validate(value, StringView.of(v), rules);
            if (failure != null) {
                return failure;
            }
            value = value.withMetadata(this);
        }
        return value;
    }

    private AtomicValue parsePrimitive(String v, NamespaceResolver resolver) {
        switch (name) {
            case "string":
                return new StringValue(v);
            case "untypedAtomic":
                return new UntypedAtomicValue(v);
            case "anyURI":
                return new AnyURIValue(v);
            case "boolean":
                return v.equals("true") || v.equals("1") ? BooleanValue.TRUE
                        : v.equals("false") || v.equals("0") ? BooleanValue.FALSE : null;
            case "decimal":
                return DECIMAL_PATTERN.matcher(v).matches() ? new Decimal(new BigDecimal(v)) : null;
            case "integer":
                if (!INTEGER_PATTERN.matcher(v).matches()) {
                    return null;
                }
                BigInteger big = new BigInteger(v);
                return big.bitLength() < 64 ? new Int64Value(big.longValue()) : new BigIntegerValue(big);
            case "double":
                return new DoubleValue(parseDouble(v));
            case "float":
                return new FloatValue((float) parseDouble(v));
            case "QName":
            case "NOTATION":
                int colon = v.indexOf(':');
                String prefix = colon < 0 ? "" : v.substring(0, colon);
                String local = v.substring(colon + 1);
                NamespaceUri uri = resolver.getURIForPrefix(prefix, true);
                if (uri == null && prefix.isEmpty()) {
                    uri = NamespaceUri.NULL;
                }
                if (!local.matches(NCNAME_REGEX) || (colon >= 0 && !prefix.matches(NCNAME_REGEX)) || uri == null) {
                    return null;
                }
                return name.equals("QName") ? new QNameValue(prefix, uri, local) : new NotationValue(prefix, uri, local);
            case "hexBinary":
                return v.matches("([0-9a-fA-F]{2})*") ? new Lexical(this, v.toUpperCase()) : null;
            case "base64Binary":
                String compact = v.replaceAll("[ \\t\\r\\n]", "");
                Base64.getDecoder().decode(compact);
                return compact.length() % 4 == 0 ? new Lexical(this, compact) : null;
            case "duration":
            case "yearMonthDuration":
            case "dayTimeDuration":
                return Duration.parse(this, v);
            default:
                return Calendar.parse(this, v);
        }
    }

    private static double parseDouble(String v) {
        switch (v) {
            case "INF":
            case "+INF":
                return Double.POSITIVE_INFINITY;
            case "-INF":
                return Double.NEGATIVE_INFINITY;
            case "NaN":
                return Double.NaN;
            default:
                if (!DOUBLE_PATTERN.matcher(v).matches()) {
                    throw new NumberFormatException(v);
                }
                return Double.parseDouble(v);
        }
    }

    private static final class LexicalConverter extends StringConverter {

        private final BuiltInAtomicType type;
        private final ConversionRules rules;
        private final NamespaceResolver resolver;

        LexicalConverter(BuiltInAtomicType type, ConversionRules rules, NamespaceResolver resolver) {
            this.type = type;
            this.rules = rules;
            this.resolver = resolver;
        }

        @Override
        public ConversionResult convertString(UnicodeString input) {
            return type.convert(input, resolver, rules);
        }

        @Override
        public Converter setNamespaceResolver(NamespaceResolver resolver) {
            return new LexicalConverter(type, rules, resolver);
        }
    }

    private static final class Decimal extends DecimalValue {

        private final BigDecimal value;

        Decimal(BigDecimal value) {
            this.value = value;
        }

        @Override
        public long longValue() {
            return value.longValue();
        }

        @Override
        public boolean isWholeNumber() {
            return value.stripTrailingZeros().scale() <= 0;
        }

        @Override
        public int compareTo(long other) {
            return value.compareTo(BigDecimal.valueOf(other));
        }

        @Override
        public String getStringValue() {
            return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
        }

        @Override
        public BuiltInAtomicType getPrimitiveType() {
            return DECIMAL;
        }
    }

    private static class Lexical extends AtomicValue implements Comparable<AtomicValue> {

        final BuiltInAtomicType type;
        final String lexical;

        Lexical(BuiltInAtomicType type, String lexical) {
            this.type = type;
            this.lexical = lexical;
        }

        @Override
        public String getStringValue() {
            // The lexical form comes back exactly as written, so a duration written PT60S stays
            // PT60S here, whereas an XPath cast to string gives the canonical form PT1M.
            return lexical;
        }

        @Override
        public BuiltInAtomicType getPrimitiveType() {
            return type;
        }

        /**
         * Ordering by text matches octet order for uppercase hexBinary but not for base64Binary.
         * Here "+A==" sorts before "AA==", although its first octet is 248 against 0. XPath's
         * octet comparison ranks them the other way.
         */
        @Override
        public int compareTo(AtomicValue other) {
            return lexical.compareTo(other.getStringValue());
        }
    }

    private static final class Duration extends Lexical {

        private final long months;
        private final BigDecimal seconds;

        private Duration(BuiltInAtomicType type, String lexical, long months, BigDecimal seconds) {
            super(type, lexical);
            this.months = months;
            this.seconds = seconds;
        }

        static Duration parse(BuiltInAtomicType type, String v) {
            Matcher m = DURATION_PATTERN.matcher(v);
            if (!m.matches() || v.endsWith("P") || v.endsWith("T")
                    || type.name.equals("yearMonthDuration") && (m.group(4) != null || v.contains("T"))
                    || type.name.equals("dayTimeDuration") && (m.group(2) != null || m.group(3) != null)) {
                return null;
            }
            long months = part(m, 2) * 12 + part(m, 3);
            BigDecimal seconds = BigDecimal.valueOf(part(m, 4) * 86400 + part(m, 5) * 3600 + part(m, 6) * 60)
                    .add(m.group(7) == null ? BigDecimal.ZERO : new BigDecimal(m.group(7)));
            boolean negative = m.group(1) != null;
            return new Duration(type, v, negative ? -months : months, negative ? seconds.negate() : seconds);
        }

        private static long part(Matcher m, int group) {
            return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
        }

        @Override
        public int compareTo(AtomicValue other) {
            Duration d = (Duration) other;
            // Months and seconds are compared separately, and any disagreement returns
            // Integer.MIN_VALUE as "incomparable". For P1M against P1D, months go 1 to 0 and
            // seconds 0 to 86400, so this returns MIN_VALUE. XSD's partial order instead ranks P1M
            // above P1D, since every month has at least 28 days.
            int byMonths = Long.compare(months, d.months);
            int bySeconds = seconds.compareTo(d.seconds);
            if (byMonths == 0 || byMonths == bySeconds) {
                return bySeconds;
            }
            return bySeconds == 0 ? byMonths : Integer.MIN_VALUE;
        }
    }

    private static final class Calendar extends CalendarValue implements Comparable<AtomicValue> {

        private final BuiltInAtomicType type;
        private final String lexical;
        private final boolean hasTimezone;
        private final BigDecimal instant;

        private Calendar(BuiltInAtomicType type, String lexical, boolean hasTimezone, BigDecimal instant) {
            this.type = type;
            this.lexical = lexical;
            this.hasTimezone = hasTimezone;
            this.instant = instant;
        }

        static Calendar parse(BuiltInAtomicType type, String v) {
            Matcher m = CALENDAR_PATTERNS.get(type.name).matcher(v);
            if (!m.matches()) {
                return null;
            }
            String pattern = m.pattern().pattern();
            int year = pattern.contains("<y>") ? Integer.parseInt(m.group("y")) : 1972;
            int month = pattern.contains("<m>") ? Integer.parseInt(m.group("m")) : 1;
            int day = pattern.contains("<d>") ? Integer.parseInt(m.group("d")) : 1;
            boolean timed = pattern.contains("<h>");
            int hour = timed ? Integer.parseInt(m.group("h")) : 0;
            int minute = timed ? Integer.parseInt(m.group("mi")) : 0;
            BigDecimal second = timed ? new BigDecimal(m.group("s")) : BigDecimal.ZERO;
            boolean endOfDay = hour == 24 && minute == 0 && second.signum() == 0;
            if (minute > 59 || second.compareTo(BigDecimal.valueOf(60)) >= 0 || hour > 23 && !endOfDay) {
                return null;
            }
            String tz = m.group("tz");
            int offset = 0;
            if (tz != null && !tz.equals("Z")) {
                int h = Integer.parseInt(tz.substring(1, 3));
                int mins = Integer.parseInt(tz.substring(4));
                if (h > 14 || mins > 59 || h == 14 && mins > 0) {
                    return null;
                }
                offset = (tz.charAt(0) == '-' ? -1 : 1) * (h * 60 + mins) * 60;
            }
            LocalDateTime start = LocalDate.of(year, month, day).atTime(endOfDay ? 0 : hour, minute);
            // For xs:time, 24:00:00 is moved to the next day, 86400 seconds after 00:00:00, so the
            // two compare unequal here. XSD 1.1 maps a time of 24:00:00 to 00:00:00.
            long epoch = (endOfDay ? start.plusDays(1) : start).toEpochSecond(ZoneOffset.ofTotalSeconds(offset));
            return new Calendar(type, v, tz != null, BigDecimal.valueOf(epoch).add(second));
        }

        @Override
        public boolean hasTimezone() {
            return hasTimezone;
        }

        @Override
        public String getStringValue() {
            // The text comes back as written, so 2000-01-01T24:00:00 is not turned into
            // 2000-01-02T00:00:00. That canonical form is what an XPath cast to string gives.
            return lexical;
        }

        @Override
        public BuiltInAtomicType getPrimitiveType() {
            return type;
        }

        @Override
        public int compareTo(AtomicValue other) {
            // A value without a timezone was placed as if in UTC, so comparisons act as though the
            // implicit timezone were Z. XPath comparison uses the dynamic context's implicit
            // timezone instead.
            return instant.compareTo(((Calendar) other).instant);
        }
    }
}
