/*
 * Emits bytecode into the compiler's current method that validates argument 0, a UnicodeString,
 * against the facets of a user-defined atomic type. Whitespace handling first rewrites argument 0.
 * For an xs:string base, facets are tested on the string and its length. For any other base, the
 * string is first converted with a StringConverter, and facets are tested on the resulting atomic
 * value. Each failing check pushes its facet and jumps to a shared fail label, which builds a
 * ValidationFailure. Success leaves null on the stack.
 */
package com.welromex.ee.bytecode.simtype;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.LengthRangeFacet;
import com.welromex.ee.schema.MaxLengthFacet;
import com.welromex.ee.schema.MinLengthFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.WhitespaceFacet;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class AtomicTypeValidatorCompiler {

    private final UserAtomicType type;

    /**
     * The isCompilable check only runs when JVM assertions are enabled.
     */
    public AtomicTypeValidatorCompiler(UserAtomicType type) {
        this.type = type;
        assert type.isCompilable();
    }


    /**
     * Assumes argument 0 holds the string being validated. At the exit label the emitted code
     * leaves exactly one reference on the operand stack: null when every check passes, otherwise a
     * ValidationFailure. In the xs:string branch, an unrecognized facet kind throws
     * CannotCompileException.
     */
    public void compileAtomicValidator(CompilerService compiler, ConversionRules rules) throws CannotCompileException {
        BuiltInAtomicType base = (BuiltInAtomicType) type.getBuiltInBaseType();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        // An xs:string base needs no conversion, so facets are checked directly on the string
        // value.
        if (base.getFingerprint() == StandardNames.XS_STRING) {
            int action = type.getWhitespaceAction();
            // Whitespace is applied first so that every later load of argument 0 sees the adjusted
            // string.
            compileWhitespaceProcessing(ga, action);
            boolean needUnicode = false;
            boolean needLength = false;
            // This first pass only decides which derived values the checks need, so each is
            // computed once before any facet test.
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthRangeFacet) {
                    needLength = true;
                } else if (f instanceof PatternFacet) {
                    needUnicode = true;
                }
            }
            // -1 marks a local that was never allocated. The length checks below load lengthLoc,
            // which exists only if this scan found a LengthRangeFacet.
            int unicodeLoc = -1;
            int lengthLoc = -1;
            if (needUnicode) {
                unicodeLoc = ga.newLocal(StringValue.class);
                ga.loadArg(0);
                ga.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
                ga.storeLocal(unicodeLoc);
            }
            if (needLength) {
                lengthLoc = ga.newLocal(int.class);
                // Reuses the StringValue already built for pattern checks instead of converting
                // argument 0 a second time.
                if (needUnicode) {
                    ga.loadLocal(unicodeLoc);
                    ga.invokeInstanceMethod(StringValue.class, "length");
                    ga.storeLocal(lengthLoc);
                } else {
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(UnicodeString.class, "length32");
                    ga.storeLocal(lengthLoc);
                }
            }
            // Shared failure target: every failing check jumps here with its facet on the stack,
            // placed there by allocateStatic.
            LabelInfo failLabel = mi.newLabel("fail");
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthFacet) {
                    // Each length-style check loads the length and the bound and branches to its
                    // ok label if the condition holds. Otherwise it pushes the facet and jumps to
                    // fail. For example, a length of 3 against a length facet of 5 is unequal, so
                    // the facet is pushed.
                    int required = (int) ((LengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("lengthOK");
                    ga.ifICmp(153, ok.label()); // EQ
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof MinLengthFacet) {
                    int required = (int) ((MinLengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("minLengthOK");
                    // Example: with minLength 2 and length 3, 3 >= 2 branches straight to
                    // minLengthOK and nothing is pushed.
                    ga.ifICmp(156, ok.label()); // GE
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof MaxLengthFacet) {
                    int required = (int) ((MaxLengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("maxLengthOK");
                    // Example: with maxLength 4 and length 6, 6 <= 4 is false, so control falls
                    // through to the failure jump.
                    ga.ifICmp(158, ok.label()); // LE
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof PatternFacet) {
                    RegularExpression regex = ((PatternFacet) f).getRegularExpression();
                    // allocateStatic leaves the regex on the stack as the receiver of matches, and
                    // the StringValue local supplies the argument.
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    ga.loadLocal(unicodeLoc);
                    ga.invokeInstanceMethod(RegularExpression.class, "matches", UnicodeString.class);
                    LabelInfo ok = mi.newLabel("patternOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof EnumerationFacetSet) {
                    List<String> values = ((EnumerationFacetSet) f).getStringValues();
                    String[] valueArray = values.toArray(new String[0]);
                    // Sorting is needed because Arrays.binarySearch is only defined on an array in
                    // natural order; the search key is argument 0's toString. Example: {"b","a"}
                    // becomes {"a","b"}, so "b" returns 1 and passes, while "c" returns -3 and
                    // fails.
                    Arrays.sort(valueArray);
                    ExpressionCompiler.allocateStatic(compiler, valueArray);
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(Object.class, "toString");
                    ga.invokeStaticMethod(Arrays.class, "binarySearch", Object[].class, Object.class);
                    LabelInfo ok = mi.newLabel("enumOK");
                    ga.ifZCmp(156, ok.label()); // GE: found when the search index is non-negative
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    // The facet is pushed first as the receiver of testAtomicValue, then the
                    // string value and the conversion rules as its arguments.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.loadArg(0);
                    ga.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    ga.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue", AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = mi.newLabel("assertOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof WhitespaceFacet) {
                    // no-op
                } else {
                    // Any facet kind not handled above makes the whole validator uncompilable.
                    throw new CannotCompileException(f.getName(), false);
                }
            }
            LabelInfo exit = mi.newLabel("exit");
            // Success path: null means no failure, and the jump skips the failure-building code.
            ga.pushNull();
            ga.goTo(exit);
            mi.placeLabel(failLabel);
            // Stack trace: [facet] becomes [facet, value]. A swap gives [value, facet], pushing
            // the type gives [value, facet, type], and the second swap gives [value, type, facet],
            // matching makeValidationFailure's parameter order.
            ga.loadArg(0);
            ga.invokeStaticMethod(StringValue.class, "makeUStringValue", UnicodeString.class);
            ga.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            ga.swap();
            ga.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure", AtomicSequence.class, SimpleType.class, Facet.class);
            // Both paths meet here with a single reference on the stack.
            mi.placeLabel(exit);

        } else {
            // We use the StringConverter to convert the input string to the target primitive type
            // We return null if no error, and a ValidationFailure if there is an error.
            LabelInfo failLabel = mi.newLabel("fail");
            // Whitespace is applied before conversion, so the converter and the pattern checks
            // both see the adjusted lexical form.
            int action = type.getWhitespaceAction();
            compileWhitespaceProcessing(ga, action);
            int atomicLoc = ga.newLocal(AtomicValue.class);
            BuiltInAtomicType builtInBase = (BuiltInAtomicType) type.getBuiltInBaseType();
            // The converter from xs:string to the built-in base is obtained at compile time and
            // embedded as a static.
            StringConverter converter = (StringConverter) rules.getConverter(BuiltInAtomicType.STRING, builtInBase);
            ExpressionCompiler.allocateStatic(compiler, converter);
            ga.loadArg(0);
            ga.invokeInstanceMethod(StringConverter.class, "convertString", UnicodeString.class);
            // dup keeps one copy of the conversion result for the failBasic branch while
            // ifInstance consumes the other.
            ga.dup();
            LabelInfo failBasic = mi.newLabel("failBasic");
            ga.ifInstance(ValidationFailure.class, failBasic);
            // Reaching here means conversion produced a value, so it is cast and stored for the
            // facet checks and for any later failure report.
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicLoc);
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof WhitespaceFacet) {
                    // no-op
                } else if (f instanceof PatternFacet) {
                    // Patterns are tested against the lexical string in argument 0, not against
                    // the converted value.
                    RegularExpression regex = ((PatternFacet) f).getRegularExpression();
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(RegularExpression.class, "matches", UnicodeString.class);
                    LabelInfo ok = mi.newLabel("patternOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    ExpressionCompiler.allocateStatic(compiler, f);
                    // Assertions test the converted value together with the conversion rules.
                    ga.loadLocal(atomicLoc);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    ga.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue", AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = mi.newLabel("valueOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else {
                    // Every remaining facet kind tests the converted value through
                    // Facet.testAtomicValue.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.loadLocal(atomicLoc);
                    ga.invokeInstanceMethod(Facet.class, "testAtomicValue", AtomicValue.class);
                    LabelInfo ok = mi.newLabel("valueOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                }
            }
            LabelInfo exit = mi.newLabel("exit");
            ga.pushNull();
            ga.goTo(exit);

            // Conversion failed: the duplicated result is still on the stack and is returned
            // directly as the ValidationFailure, with no facet attached.
            mi.placeLabel(failBasic);
            ga.checkClass(ValidationFailure.class);
            ga.goTo(exit);

            mi.placeLabel(failLabel);
            // Same stack shuffle as in the string branch, except that the reported value is the
            // converted atomic value rather than a newly made StringValue.
            ga.loadLocal(atomicLoc);
            ga.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            ga.swap();
            ga.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure", AtomicSequence.class, SimpleType.class, Facet.class);
            mi.placeLabel(exit);
        }

    }

    /**
     * Emits code that overwrites argument 0 with its whitespace-adjusted form. Any other action
     * emits nothing and leaves the argument untouched.
     */
    private void compileWhitespaceProcessing(Generator ga, int action) {
        // adjust whitespace if needed (replace arg 0 with the adjusted value)
        if (action == Whitespace.COLLAPSE) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "collapseWhitespace", UnicodeString.class);
            ga.storeArg(0);

        } else if (action == Whitespace.TRIM) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "trim", UnicodeString.class);
            ga.storeArg(0);

        } else if (action == Whitespace.REPLACE) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "normalize", UnicodeString.class);
            ga.storeArg(0);
        }
    }


}
