/*
 * Abstract check of a Unicode string whose result reports a problem as a ValidationFailure.
 */
package com.welromex.ee.bytecode.simtype;

import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.ValidationFailure;

public abstract class AtomicTypeValidator {

    public abstract ValidationFailure validate(UnicodeString value);
}
