// Stand-in for the engine class JavaRegularExpression: only what this project calls.
package net.sf.saxon.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.trans.XPathException;

public class JavaRegularExpression implements RegularExpression {

    private final Pattern pattern;
    private final boolean anchored;

    public JavaRegularExpression(UnicodeString regex, String flags, boolean anchored) throws XPathException {
        int bits = 0;
        for (char flag : flags.toCharArray()) {
            switch (flag) {
                case 'i': bits |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                case 's': bits |= Pattern.DOTALL; break;
                case 'm': bits |= Pattern.MULTILINE; break;
                case 'x': bits |= Pattern.COMMENTS; break;
                case 'q': bits |= Pattern.LITERAL; break;
                default: throw new XPathException("Invalid regular expression flag " + flag, "FORX0001");
            }
        }
        try {
            pattern = Pattern.compile(anchored ? translateXsd(regex.toString()) : regex.toString(), bits);
        } catch (PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getMessage(), "FORX0002");
        }
        this.anchored = anchored;
    }

    private static final String NAME_START = "\\p{L}_:";
    private static final String NAME_CHAR = "\\p{L}\\p{N}._:\\-\\p{Mn}\\p{Mc}\\u00B7";

    private static String translateXsd(String regex) {
        StringBuilder sb = new StringBuilder(regex.length() + 16);
        int depth = 0;
        for (int i = 0; i < regex.length(); i++) {
            char c = regex.charAt(i);
            if (c == '\\' && i + 1 < regex.length()) {
                char next = regex.charAt(++i);
                String chars = next == 'i' || next == 'I' ? NAME_START : next == 'c' || next == 'C' ? NAME_CHAR : null;
                if (chars != null) {
                    boolean negated = Character.isUpperCase(next);
                    sb.append(depth > 0 && !negated ? chars : (negated ? "[^" : "[") + chars + "]");
                } else if ((next == 'p' || next == 'P') && regex.startsWith("{Is", i + 1)) {
                    sb.append('\\').append(next).append("{In");
                    i += 3;
                } else {
                    sb.append('\\').append(next);
                }
            } else if (c == '[') {
                depth++;
                sb.append(c);
            } else if (c == ']') {
                depth--;
                sb.append(c);
            } else if (c == '-' && depth > 0 && i + 1 < regex.length() && regex.charAt(i + 1) == '[') {
                boolean negated = i + 2 < regex.length() && regex.charAt(i + 2) == '^';
                sb.append(negated ? "&&[" : "&&[^");
                depth++;
                i += negated ? 2 : 1;
            } else if ((c == '^' && (depth == 0 || regex.charAt(i - 1) != '[')) || c == '$') {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean matches(UnicodeString input) {
        return anchored ? pattern.matcher(input.toString()).matches() : pattern.matcher(input.toString()).find();
    }

    @Override
    public AtomicIterator tokenize(UnicodeString input) {
        String[] tokens = input.toString().isEmpty() ? new String[0] : pattern.split(input.toString(), -1);
        int[] position = {0};
        return () -> position[0] < tokens.length ? new StringValue(tokens[position[0]++]) : null;
    }
}
