// Stand-in for the engine class StandardNames: only what this project calls.
package net.sf.saxon.om;

import java.util.HashMap;
import java.util.Map;

public class StandardNames {

    private static final Map<Integer, StructuredQName> NAMES = new HashMap<>();
    private static final Map<StructuredQName, Integer> CODES = new HashMap<>();

    private static int register(int fingerprint, NamespaceUri uri, String local) {
        // Names are stored with an empty prefix here, so a name looked up by fingerprint displays
        // as its bare local part, where the engine table supplies standard prefixes such as xs.
        StructuredQName name = new StructuredQName("", uri, local);
        NAMES.put(fingerprint, name);
        CODES.put(name, fingerprint);
        return fingerprint;
    }

    private static int xs(int fingerprint, String local) {
        return register(fingerprint, NamespaceUri.SCHEMA, local);
    }

    private static int xsi(int fingerprint, String local) {
        return register(fingerprint, NamespaceUri.SCHEMA_INSTANCE, local);
    }

    public static final int XML_ID = register(388, NamespaceUri.XML, "id");
    public static final int XS_STRING = xs(513, "string");
    public static final int XS_BOOLEAN = xs(514, "boolean");
    public static final int XS_FLOAT = xs(516, "float");
    public static final int XS_DOUBLE = xs(517, "double");
    public static final int XS_QNAME = xs(530, "QName");
    public static final int XS_INTEGER = xs(533, "integer");
    public static final int XS_UNTYPED_ATOMIC = xs(631, "untypedAtomic");
    public static final int XS_NOTATION = xs(531, "NOTATION");
    public static final int XS_ID = xs(560, "ID");
    public static final int XS_ENTITY = xs(563, "ENTITY");
    public static final int XS_ANY_TYPE = xs(572, "anyType");
    public static final int XS_ANY_SIMPLE_TYPE = xs(573, "anySimpleType");
    public static final int XS_ENTITIES = xs(636, "ENTITIES");
    public static final int XSI_TYPE = xsi(641, "type");
    public static final int XSI_NIL = xsi(642, "nil");
    public static final int XSI_SCHEMA_LOCATION = xsi(643, "schemaLocation");
    public static final int XSI_NO_NAMESPACE_SCHEMA_LOCATION = xsi(644, "noNamespaceSchemaLocation");

    private static final String[] XS_ELEMENTS = {
            "all", "alternative", "annotation", "any", "anyAttribute", "appinfo", "assert", "assertion",
            "attribute", "attributeGroup", "choice", "complexContent", "complexType", "defaultOpenContent",
            "documentation", "element", "enumeration", "extension", "field", "fractionDigits", "group", "import",
            "include", "key", "keyref", "length", "list", "maxExclusive", "maxInclusive", "maxLength", "maxScale",
            "minExclusive", "minInclusive", "minLength", "minScale", "notation", "openContent", "override",
            "pattern", "redefine", "restriction", "schema", "selector", "sequence", "simpleContent", "simpleType",
            "totalDigits", "explicitTimezone", "union", "unique", "whiteSpace"};

    private static final String[] XS_BUILT_IN_TYPES = {
            "decimal", "float", "double", "duration", "dateTime", "time", "date", "gYearMonth", "gYear",
            "gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary", "anyURI"};

    private static final String[] XS_INTEGER_TYPES = {
            "nonPositiveInteger", "negativeInteger", "long", "int", "short", "byte", "nonNegativeInteger",
            "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger"};

    static {
        for (int i = 0; i < XS_BUILT_IN_TYPES.length; i++) {
            xs(515 + i, XS_BUILT_IN_TYPES[i]);
        }
        for (int i = 0; i < XS_INTEGER_TYPES.length; i++) {
            xs(534 + i, XS_INTEGER_TYPES[i]);
        }
        xs(553, "normalizedString");
        xs(554, "token");
        xs(555, "language");
        xs(556, "NMTOKEN");
        xs(558, "Name");
        xs(559, "NCName");
        xs(561, "IDREF");
        xs(565, "dateTimeStamp");
        xs(632, "anyAtomicType");
        xs(633, "yearMonthDuration");
        xs(634, "dayTimeDuration");
        for (int i = 0; i < XS_ELEMENTS.length; i++) {
            xs(576 + i, XS_ELEMENTS[i]);
        }
    }

    public static final StructuredQName SQ_XS_INVALID_NAME = new StructuredQName("xs", NamespaceUri.SCHEMA, "_invalid_name_");

    /**
     * Only names registered in this class are found; any other standard name the engine table
     * holds, such as xml:lang, gives -1 here.
     */
    public static int getFingerprint(NamespaceUri uri, String local) {
        Integer fingerprint = CODES.get(new StructuredQName("", uri, local));
        return fingerprint == null ? -1 : fingerprint;
    }

    static StructuredQName getStructuredQName(int fingerprint) {
        return NAMES.get(fingerprint);
    }

    public static final int XS_UNTYPED = xs(575, "untyped");

    public static final StructuredQName[] errorVariables = {
            new StructuredQName("err", NamespaceUri.ERR, "code"),
            new StructuredQName("err", NamespaceUri.ERR, "description"),
            new StructuredQName("err", NamespaceUri.ERR, "value"),
            new StructuredQName("err", NamespaceUri.ERR, "module"),
            new StructuredQName("err", NamespaceUri.ERR, "line-number"),
            new StructuredQName("err", NamespaceUri.ERR, "column-number"),
            new StructuredQName("err", NamespaceUri.ERR, "additional")
    };
}
