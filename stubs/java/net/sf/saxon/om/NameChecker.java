// Stand-in for the engine class NameChecker: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.str.UnicodeString;

import java.util.regex.Pattern;

public abstract class NameChecker {

    private static final Pattern NCNAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_.\\-\\u00B7\\p{Mn}\\p{Mc}]*");

    public static boolean isValidNCName(String name) {
        return NCNAME.matcher(name).matches();
    }

    public static String[] getQNameParts(String qname) throws QNameException {
        int colon = qname.indexOf(':');
        String[] parts = colon < 0 ? new String[]{"", qname} : new String[]{qname.substring(0, colon), qname.substring(colon + 1)};
        if ((colon >= 0 && !isValidNCName(parts[0])) || !isValidNCName(parts[1])) {
            throw new QNameException("Invalid QName " + qname);
        }
        return parts;
    }

    public static boolean isValidNCName(UnicodeString name) {
        return isValidNCName(name.toString());
    }
}
