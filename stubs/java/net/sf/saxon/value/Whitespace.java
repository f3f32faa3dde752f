// Stand-in for the engine class Whitespace: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.str.StringView;

public class Whitespace {

    public static class Tokenizer implements AtomicIterator {

        private final String[] tokens;
        private int position;

        public Tokenizer(UnicodeString input) {
            String trimmed = input.toString().replaceAll("^[ \\t\\n\\r]+|[ \\t\\n\\r]+$", "");
            tokens = trimmed.isEmpty() ? new String[0] : trimmed.split("[ \\t\\n\\r]+");
        }

        @Override
        public StringValue next() {
            return position < tokens.length ? new StringValue(tokens[position++]) : null;
        }
    }

    public static String trim(String in) {
        return in == null ? null : in.replaceAll("^[ \\t\\n\\r]+|[ \\t\\n\\r]+$", "");
    }

    public static boolean isAllWhite(UnicodeString content) {
        return content.toString().matches("[ \\t\\n\\r]*");
    }

    public static UnicodeString trim(UnicodeString in) {
        return in == null ? null : StringView.of(trim(in.toString()));
    }

    public static final int PRESERVE = 0;

    public static final int REPLACE = 1;

    public static final int COLLAPSE = 2;

    public static UnicodeString applyWhitespaceNormalization(int action, UnicodeString value) {
        switch (action) {
            case REPLACE:
                return StringView.of(value.toString().replaceAll("[\\t\\n\\r]", " "));
            case COLLAPSE:
                return StringView.of(trim(value.toString()).replaceAll("[ \\t\\n\\r]+", " "));
            default:
                return value;
        }
    }
}
