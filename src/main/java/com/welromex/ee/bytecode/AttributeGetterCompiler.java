package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.AttributeGetter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.tiny.TinyElementImpl;
import net.sf.saxon.value.StringValue;

/**
 * Compiler of expressions that get the value of a specified attribute of the context node.
 *
 * <p>A fast path is generated for TinyElementImpl context items (lookup by fingerprint); otherwise the
 * context item is checked to be an element node and the attribute is looked up by URI and local name.</p>
 */


public class AttributeGetterCompiler extends ToItemCompiler {

    /**
     * Leaves the attribute value of the context node as a String, or as a UnicodeString when that
     * is the required class. If the context item is not an element, or the attribute is missing,
     * the onEmpty value is left instead.
     */
    @Override
    public void compileToPrimitive(CompilerService compilerService, Expression expression, Class<?> requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        FingerprintedQName attributeName = ((AttributeGetter) expression).getAttributeName();
        Generator ga = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        visitLineNumber(compilerService, ga, expression);
        visitAnnotation(compilerService, "AttGetterCompiler - primitive");
        compilerService.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        LabelInfo testAbsence = methodInfo.newLabel("attTestAbsence");
        LabelInfo exists = methodInfo.newLabel("attExists");
        LabelInfo absent = methodInfo.newLabel("attAbsent");
        LabelInfo done = methodInfo.newLabel("attDone");
        int requiredChecks = ((AttributeGetter) expression).getRequiredChecks();
        LabelInfo notTiny = methodInfo.newLabel("notTiny");
        // A TinyElementImpl is always an element, so this path looks the attribute up by
        // fingerprint and skips the node-kind test. The copy is consumed by the instance test; the
        // original stays on the stack for the notTiny path.
        ga.dup();
        ga.ifNotInstance(TinyElementImpl.class, notTiny);
        ga.checkClass(TinyElementImpl.class);
        ga.push(attributeName.getFingerprint());
        ga.invokeInstanceMethod(TinyElementImpl.class, "getAttributeValue", int.class);
        ga.goTo(testAbsence);

        methodInfo.placeLabel(notTiny);
        // Bit 2 of requiredChecks asks for the runtime check that the context item is a node.
        if ((requiredChecks & 2) != 0) {
            // a runtime check is needed: raise an error if the context item is not a node
            ga.dup();
            LabelInfo isNode = methodInfo.newLabel("isNode");
            ga.ifInstance(NodeInfo.class, isNode);
            compilerService.generateDynamicError("The context item for @" + attributeName.getDisplayName() + " is not a node", "XPDY0002", expression.getLocation(), false);
            // The absent path expects nothing of ours on the stack, because onEmpty pushes the
            // result there.
            ga.pop();
            ga.goTo(absent);
            methodInfo.placeLabel(isNode);
        }
        // Only an element has attributes to look up. Any other node kind is dropped and treated as
        // an absent attribute.
        ga.dup();
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
        LabelInfo isElement = methodInfo.newLabel("isElement");
        // element node kind; 153 is IFEQ
        ga.push(1);
        ga.ifICmp(153, isElement.label());
        ga.pop();
        ga.goTo(absent);
        methodInfo.placeLabel(isElement);
        ga.push(attributeName.getURI());
        ga.push(attributeName.getLocalPart());
        ga.invokeInstanceMethod(NodeInfo.class, "getAttributeValue", String.class, String.class);

        // Both lookups arrive here with a String or null on the stack. A null is popped before
        // falling into the absent case.
        methodInfo.placeLabel(testAbsence);
        ga.dup();
        ga.ifNonNull(exists.label());
        ga.pop();
        methodInfo.placeLabel(absent);
        onEmpty.generate(ga);
        ga.goTo(done);

        methodInfo.placeLabel(exists);
        // getAttributeValue returns a String. It is wrapped only when a UnicodeString is required.
        if (requiredClass == UnicodeString.class) {
            ga.invokeStaticMethod(StringView.class, "of", String.class);
        }

        methodInfo.placeLabel(done);

    }

    /**
     * Compile code for this expression, delivering the attribute value as an untyped atomic item, or null
     *
     * @param compilerService The CompilerService object holding information about the execution environment
     * @param expression      The expression to be compiled
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    public void compileToItem(CompilerService compilerService, Expression expression) throws CannotCompileException {

        FingerprintedQName attributeName = ((AttributeGetter) expression).getAttributeName();
        Generator ga = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();

        visitLineNumber(compilerService, ga, expression);
        visitAnnotation(compilerService, "AttGetterCompiler - item");

        compilerService.generateGetContext();
        ga.invokeInstanceMethod(XPathContext.class, "getContextItem");
        LabelInfo end = methodInfo.newLabel("endAttGet");
        int requiredChecks = ((AttributeGetter) expression).getRequiredChecks();

        LabelInfo notTiny = methodInfo.newLabel("notTiny");
        ga.dup();
        ga.ifNotInstance(TinyElementImpl.class, notTiny);
        ga.checkClass(TinyElementImpl.class);
        ga.push(attributeName.getFingerprint());
        ga.invokeInstanceMethod(TinyElementImpl.class, "getAttributeValue", int.class);
        // A null lookup result jumps to end and becomes the result itself, so null means the
        // attribute is absent.
        ga.dup();
        ga.ifNull(end.label());
        // The String is converted to a UnicodeString before being wrapped as an untyped atomic
        // value.
        ga.invokeStaticMethod(StringView.class, "tidy", String.class);
        ga.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        ga.goTo(end);

        methodInfo.placeLabel(notTiny);
        if ((requiredChecks & 2) != 0) {
            // a runtime check is needed: raise an error if the context item is not a node
            ga.dup();
            LabelInfo isNode = methodInfo.newLabel("isNode");
            ga.ifInstance(NodeInfo.class, isNode);
            compilerService.generateDynamicError("The context item for @" + attributeName.getDisplayName() + " is not a node", "XPDY0002", expression.getLocation(), false);
            ga.pop();
            // Unlike compileToPrimitive, every failure path in this method leaves null rather than
            // an onEmpty value.
            ga.pushNull();
            ga.goTo(end);
            methodInfo.placeLabel(isNode);
        }
        ga.dup();
        ga.checkClass(NodeInfo.class);
        ga.invokeInstanceMethod(NodeInfo.class, "getNodeKind");
        LabelInfo isElement = methodInfo.newLabel("isElement");
        // element node kind; 153 is IFEQ
        ga.push(1);
        ga.ifICmp(153, isElement.label());
        ga.pop();
        // A non-element context node gives null, the same result as a missing attribute.
        ga.pushNull();
        ga.goTo(end);
        methodInfo.placeLabel(isElement);
        ga.push(attributeName.getURI());
        ga.push(attributeName.getLocalPart());
        ga.invokeInstanceMethod(NodeInfo.class, "getAttributeValue", String.class, String.class);
        ga.dup();
        ga.ifNull(end.label());
        ga.invokeStaticMethod(StringView.class, "tidy", String.class);
        ga.invokeStaticMethod(StringValue.class, "makeUntypedAtomic", UnicodeString.class);
        ga.goTo(end);

        methodInfo.placeLabel(end);
    }

}
