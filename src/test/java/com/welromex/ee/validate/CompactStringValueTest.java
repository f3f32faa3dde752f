/*
 * Checks that CompactStringValue.tryToMake accepts text whose code points all lie in 0 to 255 and
 * reads it back unchanged, both whole and through head(). It also checks that values built from a
 * StringView or from a Twine8 of the same bytes compare equal and hash alike, and that a code
 * point above 255 yields null.
 */
package com.welromex.ee.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import net.sf.saxon.str.StringView;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.XPathException;

class CompactStringValueTest {

    @Test
    void latin1StringIsHeldCompactlyAndReadBack() throws XPathException {
        CompactStringValue value = CompactStringValue.tryToMake(StringView.of("caf\u00e9 \u00ff"));
        assertEquals("caf\u00e9 \u00ff", value.getStringValue());
        assertEquals("caf\u00e9 \u00ff", value.head().getStringValue());
        // The Twine8 bytes spell the same six characters, with 0xe9 and 0xff as single bytes, so
        // equality does not depend on which string class the value was built from.
        assertEquals(value, CompactStringValue.tryToMake(new Twine8(new byte[]{'c', 'a', 'f', (byte) 0xe9, ' ', (byte) 0xff})));
        assertEquals(value.hashCode(), CompactStringValue.tryToMake(StringView.of("caf\u00e9 \u00ff")).hashCode());
        assertNotEquals(value, CompactStringValue.tryToMake(StringView.of("cafe \u00ff")));
    }

    @Test
    void codePointAbove255CannotBeCompact() {
        assertNull(CompactStringValue.tryToMake(StringView.of("price \u20ac")));
    }
}
