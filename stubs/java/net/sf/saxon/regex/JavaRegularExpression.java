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
            pattern = Pattern.compile(regex.toString(), bits);
        } catch (PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getMessage(), "FORX0002");
        }
        this.anchored = anchored;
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
