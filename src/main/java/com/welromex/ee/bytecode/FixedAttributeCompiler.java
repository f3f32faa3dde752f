package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AttributeCreator;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.ValidatingInstruction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * <b>FixedAttributeCompiler</b> generates bytecode for the FixedAttribute instruction.
 */
public class FixedAttributeCompiler extends ToPushCompiler {

    /**
     * Compile code to evaluate a FixedAttribute using a push model
     * @param compiler the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if there is a problem compiling this expression
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // Operands for Outputter.attribute are pushed in call order: outputter, name, type, value,
        // location, options.
        Generator generator = compiler.getCurrentGenerator();
        compiler.getCurrentMethod();
        FixedAttribute instr = (FixedAttribute) expression;
        Expression select = instr.getSelect();

        visitLineNumber(compiler, generator, expression);
        // The name is fixed, so it is resolved here once without a dynamic context and embedded as
        // a static.
        NodeName nameCode = instr.evaluateNodeName(null);
        int opt = instr.getOptions();
        Location locationId = instr.getLocation();

        compiler.generateGetOutputter();

        allocateStatic(compiler, nameCode);

        SimpleType schemaType = instr.getSchemaType();
        if (schemaType != null) {
            allocateStatic(compiler, schemaType);
        } else {
            // With no declared type the attribute is typed UNTYPED_ATOMIC unless strict or lax
            // validation replaces it.
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }

        // An empty select result yields a zero-length value, so an attribute is always written.
        compiler.compileToPrimitive(select, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);

        // Must leave the value on top of the stack; under strict or lax validation it also
        // replaces the type pushed just before it with the validator's annotation.
        generateAttributeValidationPushCode(compiler, instr, nameCode, -1);

        // Outputter.attribute takes a String, so the value is converted only after validation.
        generator.invokeInstanceMethod(UnicodeString.class, "toString");

        if (nameCode.getFingerprint() == StandardNames.XML_ID) {
            generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", String.class);
        }

        allocateStatic(compiler, locationId);

        generator.push(opt);

        visitAnnotation(compiler, "FixedAttributeCompiler - call attribute()");
        generator.invokeInstanceMethod(Outputter.class, "attribute",
                NodeName.class, SimpleType.class, String.class, Location.class, int.class);
    }

    /**
     * Generate code to validate the attribute and mark it with a type annotation.
     *
     * @param compiler      the code generator
     * @param instr         the attribute creation expression, which might be xsl:attribute, copy-of, xsl:value-of+attribute, or LiteralResultElement.ValidatedAttribute
     * @param nameCode      compile-time name of the attribute to be validated. For run-time names, specify null
     *                      and supply the local variable holding the runtime name.
     * @param nameCodeExpr  local variable slot holding the runtime attribute name (used only if nameCode is null).
     */

    protected static void generateAttributeValidationPushCode(final CompilerService compiler,
                                                              ValidatingInstruction instr,
                                                              NodeName nameCode,
                                                              int nameCodeExpr) {
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo method = compiler.getCurrentMethod();

        // A declared schema type takes precedence over the validation action; the value is checked
        // but the type slot pushed by the caller is left as it is.
        if (instr.getSchemaType() != null) {
            generator.dup(); // duplicate the UnicodeString
            allocateStatic(compiler, instr.getSchemaType());
            // The swap makes the schema type the receiver and the value the first argument of
            // validateContent.
            generator.swap();
            allocateStatic(compiler, DummyNamespaceResolver.getInstance());
            allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
            generator.invokeInstanceMethod(SimpleType.class, "validateContent", UnicodeString.class, NamespaceResolver.class, ConversionRules.class);
            LabelInfo valFail = method.newLabel("valFail");
            LabelInfo valSuccess = method.newLabel("valSuccess");
            // validateContent returns null when the value is valid; any other result raises
            // XTTE1540.
            generator.ifNonNull(valFail.label());
            generator.goTo(valSuccess.label());
            method.placeLabel(valFail);
            compiler.generateDynamicError("Invalid attribute", "XTTE1540", ((Expression) instr).getLocation(), true);
            method.placeLabel(valSuccess);
            generator.showMessage(compiler, "Attribute validation succeeded");
        } else {
            // With no schema type and any action other than strict or lax, nothing is generated
            // and the value keeps the type pushed by the caller.
            if (instr.getValidationAction() == Validation.STRICT || instr.getValidationAction() == Validation.LAX) {
                // call the validator
                generator.dup();
                allocateStatic(compiler, compiler.getConfiguration());
                generator.swap();
                // A null name means the name is known only at run time and is read from slot
                // nameCodeExpr; callers pass -1 only together with a non-null name.
                if (nameCode == null) {
                    generator.loadLocal(nameCodeExpr);
                } else {
                    allocateStatic(compiler, nameCode);
                }
                generator.invokeInstanceMethod(NodeName.class, "getStructuredQName");
                generator.swap();
                generator.push(instr.getValidationAction());

                LabelInfo tryStart = method.newLabel("L0");
                LabelInfo tryEnd = method.newLabel("L1");
                LabelInfo catchHandler = method.newLabel("L2");
                // Only a ValidationException thrown by validateAttribute between L0 and L1 is
                // turned into a located type error; any other exception passes through unchanged.
                generator.visitTryCatchBlock(tryStart, tryEnd, catchHandler, "net/sf/saxon/type/ValidationException");
                method.placeLabel(tryStart);
                generator.invokeInstanceMethod(Configuration.class, "validateAttribute", StructuredQName.class, UnicodeString.class, int.class);
                method.placeLabel(tryEnd);
                // The validator's annotation replaces the type the caller pushed just below the
                // value, so callers must push a SimpleType slot before the value; the result
                // matches the argument order of Outputter.attribute.
                generator.dupX2(); // annotation, value, annotation, value
                generator.pop();
                generator.swap(); // annotation, value, value
                generator.pop();  // annotation, value
                // result is annotation, value
                LabelInfo end = method.newLabel("end");
                generator.goTo(end);
                // This handler always ends by throwing, so nothing it leaves on the operand stack
                // reaches the code at end.
                method.placeLabel(catchHandler);
                // result is Exception, annotation, value
                generator.invokeStaticMethod(XPathException.class, "makeXPathException", Exception.class);
                // Each setter consumes its receiver, so the exception is duplicated before every
                // call to keep one copy for the final throw.
                generator.dup();
                // Strict validation reports XTTE1510 and lax validation reports XTTE1515.
                generator.push(instr.getValidationAction() == Validation.STRICT ? "XTTE1510" : "XTTE1515");
                generator.invokeInstanceMethod(XPathException.class, "maybeSetErrorCode", String.class);
                generator.dup();
                allocateStatic(compiler, ((Expression) instr).getLocation());
                generator.invokeInstanceMethod(XPathException.class, "maybeSetLocation", Location.class);
                generator.dup();
                generator.push(true);
                generator.invokeInstanceMethod(XPathException.class, "setIsTypeError", boolean.class);
                generator.throwException();
                method.placeLabel(end);
            }
        }
    }


    /**
     * Generate code to push the attribute name
     *
     * @param compiler the compilation machinery
     * @param expression    the expression
     * @throws CannotCompileException if the expression can't be compiled
     */

    private void pushNodeName(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        FixedAttribute instr = (FixedAttribute) expression;
        allocateStatic(compiler, instr.getAttributeName());
    }




    /**
     * Compile code to evaluate a FixedAttribute as an item.
     *
     * @param compiler   the compiler service
     * @param expression the expression to be compiled
     * @throws CannotCompileException if there is a problem compiling this expression
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo method = compiler.getCurrentMethod();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        int configSlot = method.allocateLocal(Configuration.class);
        generator.storeLocal(configSlot);

        FixedAttribute instr = (FixedAttribute) expression;
        Expression expr = instr.getSelect();
        // Builds a parentless attribute node; each setter returns nothing, so the orphan is
        // duplicated before every call and stays on the stack as the result.
        generator.newInstance(Orphan.class);
        generator.dup();
        allocateStatic(compiler, compiler.getConfiguration());
        generator.invokeConstructor(Orphan.class, Configuration.class);
        generator.dup();
        generator.push(Type.ATTRIBUTE);
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind", short.class);
        generator.dup();
        pushNodeName(compiler, expression);
        generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);
        generator.dup();
        // An empty select result gives the attribute a zero-length string value.
        compiler.compileToPrimitive(expr, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", UnicodeString.class);
        // Leaves the orphan on the stack with its type annotation set or cleared.
        validateOrphanAttribute(compiler, instr, instr.getAttributeName(), -1);
    }

    /**
     * Generate code to mark an orphan attribute as validated, with a given type annotation.
     *
     * @param compiler               the generator pipeline
     * @param instr                  the xsl:attribute instruction
     * @param nameCode               compile-time name of the attribute to be validated. May be null to indicate a run-time name.
     * @param runtimeNameExpression  required only if the name is a run-time name. The local variable slot
     *                               holding the run-time name.
     */

    static void validateOrphanAttribute(CompilerService compiler, AttributeCreator instr, NodeName nameCode, int runtimeNameExpression) {

        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo method = compiler.getCurrentMethod();

        if (instr.getSchemaType() != null) {
            // validate against the declared schema type
            if (instr.getSchemaType().isNamespaceSensitive()) {
                // There is no parent element to supply namespace bindings, so a
                // namespace-sensitive declared type always raises XTTE1545 at run time.
                compiler.generateDynamicError("Cannot validate a parentless attribute whose content is namespace-sensitive", "XTTE1545", instr.getLocation(), true);
            } else {
                generator.dup(); // duplicate the orphan
                generator.invokeInstanceMethod(NodeInfo.class, "getUnicodeStringValue");
                allocateStatic(compiler, instr.getSchemaType());
                generator.swap();
                allocateStatic(compiler, DummyNamespaceResolver.getInstance());
                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                generator.invokeInstanceMethod(SimpleType.class, "validateContent", UnicodeString.class, NamespaceResolver.class, ConversionRules.class);
                LabelInfo valFail = method.newLabel("valFail");
                LabelInfo valSuccess = method.newLabel("valSuccess");
                // A non-null result from validateContent means the value is invalid.
                generator.ifNonNull(valFail.label());
                generator.goTo(valSuccess.label());
                method.placeLabel(valFail);
                compiler.generateDynamicError("Invalid attribute", "XTTE1540", instr.getLocation(), true);
                method.placeLabel(valSuccess);
                generator.showMessage(compiler, "Attribute validation succeeded");
                // On success the declared type becomes the orphan's annotation; the orphan stays
                // on top of the stack.
                generator.dup();
                allocateStatic(compiler, instr.getSchemaType());
                generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
            }
        } else if (instr.getValidationAction() == Validation.STRICT || instr.getValidationAction() == Validation.LAX) {
            // call the validator and set the resulting type annotation
            generator.dup(); // duplicate the orphan
            // Two copies are needed: one to read the string value and one as receiver of
            // setTypeAnnotation, leaving the original as the result.
            generator.dup(); // duplicate the orphan
            allocateStatic(compiler, compiler.getConfiguration());
            generator.swap();
            if (nameCode == null) {
                generator.loadLocal(runtimeNameExpression);
                generator.invokeInstanceMethod(NodeName.class, "getStructuredQName");
            } else {
                // A compile-time name is embedded directly as a StructuredQName, so no conversion
                // is generated.
                allocateStatic(compiler, nameCode.getStructuredQName());
            }
            generator.swap();
            generator.invokeInstanceMethod(NodeInfo.class, "getUnicodeStringValue");
            generator.push(instr.getValidationAction());
            generator.invokeInstanceMethod(Configuration.class, "validateAttribute", StructuredQName.class, UnicodeString.class, int.class);
            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
        } else {
            // strip off the type annotation
            generator.dup();
            if (instr.getSchemaType() != null) {
                allocateStatic(compiler, instr.getSchemaType());
            } else {
                generator.pushNull();
            }
            generator.invokeInstanceMethod(Orphan.class, "setTypeAnnotation", SchemaType.class);
        }
    }


}
