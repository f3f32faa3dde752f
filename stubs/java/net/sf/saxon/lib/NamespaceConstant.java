// Stand-in for the engine class NamespaceConstant: only what this project calls.
package net.sf.saxon.lib;

public class NamespaceConstant {

    public static final String XML = "http://www.w3.org/XML/1998/namespace";
    public static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    public static final String SCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String FN = "http://www.w3.org/2005/xpath-functions";
    public static final String MATH = "http://www.w3.org/2005/xpath-functions/math";
    public static final String ERR = "http://www.w3.org/2005/xqt-errors";
    public static final String SAXON = "http://welromex.com/ns/extensions";
    public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    /**
     * This stub maps just these prefixes and gives null for every other one, such as xsl, which
     * the engine's version also recognises.
     */
    public static String getUriForConventionalPrefix(String prefix) {
        switch (prefix) {
            case "xml":
                return XML;
            case "xs":
            case "xsd":
                return SCHEMA;
            case "xsi":
                return SCHEMA_INSTANCE;
            case "fn":
                return FN;
            case "math":
                return MATH;
            case "err":
                return ERR;
            case "saxon":
                return SAXON;
            default:
                return null;
        }
    }
}
