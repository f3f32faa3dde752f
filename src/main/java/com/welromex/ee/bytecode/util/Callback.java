/*
 * Static helpers that build Saxon XPathException objects with error codes and locations, and do
 * small value conversions: string to number, double to long, string to boolean, and EQName to
 * StructuredQName. The methods share no state and need no call order, since each takes everything
 * it needs as arguments. The five builders whose names end in Exception return the exception
 * rather than throwing it. doubleToIntegerOrError and sqNameFromValidatedEQName throw directly.
 */
package com.welromex.ee.bytecode.util;

import com.welromex.expr.JavaExtensionFunctionCall;

import java.lang.reflect.Constructor;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.JavaExternalObjectType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.Whitespace;

@SuppressWarnings("unused")
public class Callback {

    public static String makeMessageFromTemplate(String messageTemplate, Object param) {
        // String.replace swaps every literal "{$1}", not just the first, so template "Expected
        // {$1} but got {$1}" with param 5 gives "Expected 5 but got 5". param must be non-null
        // because toString is called on it.
        return messageTemplate.replace("{$1}", param.toString());
    }

    public static XPathException makeNonComparableException(AtomicValue firstVal, AtomicValue secondVal,
                                              String systemId, int lineNumber) {
        // Coded XPTY0004 and flagged as a type error; the message names both operands by their
        // type display names.
        XPathException e = new XPathException("Cannot compare "
               + Type.displayTypeName(firstVal) + " to "
               + Type.displayTypeName(secondVal),
               "XPTY0004", new Loc(systemId, lineNumber, -1));
        e.setIsTypeError(true);
        return e;
    }

    public static XPathException makeXmlNamespaceException(String prefix, String uri,
        boolean isXSLT,
        String systemId, int lineNumber) {

        String err;
        // The message is chosen by the prefix alone: any prefix other than exactly "xml"
        // (case-sensitive) gets the second text, which blames the namespace URI.
        if (prefix.equals("xml")) {
            err = "When the prefix is 'xml', the namespace URI must be http://www.w3.org/XML/1998/namespace";
        } else {
            err = "When the namespace URI is http://www.w3.org/XML/1998/namespace, the prefix must be 'xml'";
        }

        // The same condition carries a different code in XSLT and in XQuery, and isXSLT picks
        // between them.
        String code = isXSLT ? "XTDE0835" : "XQDY0096";
        Location loc = new Loc(systemId, lineNumber, -1);

        return new XPathException(err, code, loc);
    }

    public static XPathException makeJavaInvocationException(Exception err, JavaExtensionFunctionCall jefc) {
        XPathException xe = new XPathException(
                "Exception thrown by extension function {" + jefc.getTargetMethod().toString() + "}: " + err, err);
        xe.setLocation(jefc.getLocation());
        // The error code QName is derived from the Java class name of the thrown exception.
        xe.setErrorCodeQName(
                JavaExternalObjectType.classNameToQName(err.getClass().getName()));
        // For a constructor the error object wraps the target class; for any other target it wraps
        // the method object itself.
        if (jefc.getTargetMethod() instanceof Constructor<?>) {
            xe.setErrorObject(new ObjectValue<>(jefc.getTargetClass()));
        } else {
            xe.setErrorObject(new ObjectValue<>(jefc.getTargetMethod()));
        }
        return xe;
    }

    public static XPathException makeMultipleItemsException(CardinalityChecker expr, XPathContext context) {
        String found;
        try {
            // The base expression is evaluated again only to describe the offending sequence, with
            // depictSequenceStart given 2 as its limit.
            SequenceIterator iter = expr.getBaseExpression().iterate(context);
            found = CardinalityChecker.depictSequenceStart(iter, 2);
        } catch (XPathException err) {
            // If that second evaluation fails, the description is dropped, so the cardinality
            // error is still returned instead of the secondary failure.
            found = "";
        }
        RoleDiagnostic role = expr.getRoleLocator();
        String s = "A sequence of more than one item is not allowed as the " + role.getMessage() + found;
        // Error code and role text come from the checker's role diagnostic, so this one builder
        // serves whichever operand role the checker guards.
        XPathException err = new XPathException(s, role.getErrorCode(), expr.getLocation());
        err.setIsTypeError(true);
        err.setXPathContext(context);
        return err;
    }

    public static XPathException makeXPathException(
        String message, String errorCode, String systemId, int lineNumber, boolean isTypeError) {
        // General form of the builders above, where the caller supplies the code, the location and
        // the type-error flag.
        XPathException err = new XPathException(message, errorCode, new Loc(systemId, lineNumber, -1));
        err.setIsTypeError(isTypeError);
        return err;
    }

    public static double stringToNumberOrNaN(StringToDouble converter, UnicodeString str) {
        try {
            // A NumberFormatException from the converter becomes NaN, so unparseable input yields
            // NaN instead of an exception.
            return converter.stringToNumber(str);
        } catch (NumberFormatException err) {
            return Double.NaN;
        }
    }

    public static long doubleToIntegerOrError(double value) throws XPathException {
        // NaN and both infinities are rejected with FOCA0002 before the cast, because a Java cast
        // would turn NaN into 0 and infinities into Long.MAX_VALUE or Long.MIN_VALUE without any
        // error.
        if (Double.isNaN(value)) {
            ValidationFailure err = new ValidationFailure("Cannot convert double NaN to an integer");
            err.setErrorCode("FOCA0002");
            throw err.makeException();
        }
        if (Double.isInfinite(value)) {
            ValidationFailure err = new ValidationFailure("Cannot convert double INF to an integer");
            err.setErrorCode("FOCA0002");
            throw err.makeException();
        }
        // The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3; finite values outside
        // the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        return (long)value;
    }

    /**
     * Returns 1 for true, 0 for false and -1 when the trimmed text is not "1", "0", "true" or
     * "false". Matching is case-sensitive, so " true " gives 1 but "TRUE" gives -1.
     */
    public static int booleanFromString(UnicodeString s) {
        int c;
        s = Whitespace.trim(s);
        int len = s.length32();
        if (len == 1) {
            c = s.codePointAt(0);
            if (c == (int)'1') {
                return 1;
            } else if (c == (int)'0') {
                return 0;
            }
        } else if (len == 4) {
            if (s.codePointAt(0) == (int)'t' &&
            s.codePointAt(1) == (int)'r' &&
            s.codePointAt(2) == (int)'u' &&
            s.codePointAt(3) == (int)'e') {
                return 1;
            }
        } else if (len == 5) {
            if (s.codePointAt(0) == (int)'f' &&
            s.codePointAt(1) == (int)'a' &&
            s.codePointAt(2) == (int)'l' &&
            s.codePointAt(3) == (int)'s' &&
            s.codePointAt(4) == (int)'e') {
                return 0;
            }
        }
        return -1;
    }

    public static StructuredQName sqNameFromValidatedEQName(String eqName, String errorCode) throws XPathException {
        try {
            return StructuredQName.fromEQName(eqName);
        } catch (IllegalArgumentException e) {
            // Rethrown with the caller's error code, keeping the original message.
            throw new XPathException(e.getMessage(), errorCode);
        }
    }
}
