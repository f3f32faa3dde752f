/*
 * Generates bytecode that works out, at run time, the name of an element built by a computed
 * element constructor, and leaves it on the operand stack as a FingerprintedQName. The name item
 * is split into prefix, local name and URI by one of three routes: a trimmed string in Q{uri}local
 * form, a lexical prefix:local string, or, when the instruction allows it, a QName value. Next, a
 * namespace expression or the instruction's namespace resolver supplies any URI still missing.
 * Checks on the xmlns and xml namespaces and prefixes come last. Four string locals carry the
 * parts between the routes and are released at the end.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ComputedElement;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Compiler for the ComputedElement instruction
 */

public class ComputedElementCompiler extends ElementCreatorCompiler {



    @Override
    protected void pushNodeName(CompilerService compiler, Expression expr) throws CannotCompileException {
        ComputedElement ce = (ComputedElement) expr;
        Expression nameExpr = ce.getNameExp();


        Generator gen = compiler.getCurrentGenerator();
        GeneratedMethodInfo meth = compiler.getCurrentMethod();

        LabelInfo notNull2 = meth.newLabel("notNullEle");
        LabelInfo notNull6 = meth.newLabel("notNullEle2");
        LabelInfo notNull7 = meth.newLabel("notNullEle3");
        LabelInfo notNull3 = meth.newLabel("uriNotNull");
        LabelInfo notStrInstance = meth.newLabel("notStrInstance");
        LabelInfo notQNameInstance = meth.newLabel("notQNameInstance");
        LabelInfo end = meth.newLabel("endCompElem");
        meth.newLabel("end1");
        LabelInfo doneTest = meth.newLabel("doneCompElem");
        LabelInfo notNullUri = meth.newLabel("test1");

        LabelInfo allocLab = meth.newLabel("allocLab");
        LabelInfo notEqual = meth.newLabel("notEqual");
        LabelInfo notEqual2 = meth.newLabel("notEqual2");
        LabelInfo XMLNSTest = meth.newLabel("XMLNSTest");
        LabelInfo notEQName = meth.newLabel("notEQName");


        // The name parts are kept in locals so that every route can jump to notNullUri with
        // nothing left pending. uriLocal starts as null, and later code reads null as "no URI
        // found yet, resolve the prefix".
        int localName = meth.allocateLocal(String.class);
        int uriLocal = meth.allocateLocal(String.class);
        gen.pushNull();
        gen.storeLocal(uriLocal);
        int prefixLocal = meth.allocateLocal(String.class);
        int qNameStrVar = meth.allocateLocal(String.class);

        // The name expression is evaluated to one item. A null item stands for the empty sequence
        // and is reported as XTDE0820 in XSLT, otherwise as XPTY0004.
        compiler.compileToItem(nameExpr);
        gen.checkClass(AtomicValue.class);
        gen.dup();

        gen.ifNonNull(notNull2.label());
        gen.pop();
        compiler.generateDynamicError("Invalid element name (empty sequence)",
                ce.isXSLT() ? "XTDE0820" : "XPTY0004", ce.getLocation(), false);
        gen.goTo(end);

        meth.placeLabel(notNull2);
        gen.dup();
        gen.ifNotInstance(StringValue.class, notStrInstance);
        // String names are trimmed and kept in qNameStrVar, so the error for an invalid lexical
        // name can quote them.
        gen.invokeInstanceMethod(AtomicValue.class, "getStringValue");
        gen.invokeStaticMethod(Whitespace.class, "trim", String.class);
        gen.storeLocal(qNameStrVar);
        gen.loadLocal(qNameStrVar);
        gen.dup();
        gen.push("Q{");
        gen.invokeInstanceMethod(String.class, "startsWith", String.class);
        gen.ifFalse(notEQName);

        // A name starting with Q{ is an EQName. The callback turns it into a StructuredQName, its
        // local part and URI are stored, and the prefix is set to the empty string.
        gen.loadLocal(qNameStrVar);
        gen.push(ce.isXSLT() ? "XTDE0820" : "XQDY0074");
        gen.invokeStaticMethod(Callback.class, "sqNameFromValidatedEQName", String.class, String.class);
        gen.dup();
        gen.invokeInstanceMethod(StructuredQName.class, "getLocalPart");
        gen.storeLocal(localName);
        gen.invokeInstanceMethod(StructuredQName.class, "getURI");
        gen.storeLocal(uriLocal);
        gen.push("");
        gen.storeLocal(prefixLocal);
        // This pop drops the trimmed string left over from the startsWith test, so this route
        // reaches notNullUri with the same stack as the other routes.
        gen.pop();
        gen.goTo(notNullUri);
        meth.placeLabel(notEQName);
        LabelInfo tryStart1 = meth.newLabel("tryBegin");
        LabelInfo tryEnd1 = meth.newLabel("tryEnd");
        LabelInfo catchLab1 = meth.newLabel("catchBegin");

        // Any other string is parsed as a lexical QName. A QNameException from getQNameParts is
        // caught at catchLab1 and becomes an XTDE0820 or XQDY0074 error that quotes the trimmed
        // name.
        gen.visitTryCatchBlock(tryStart1, tryEnd1, catchLab1, "net/sf/saxon/om/QNameException");

        meth.placeLabel(tryStart1);
        gen.invokeStaticMethod(NameChecker.class, "getQNameParts", String.class);
        meth.placeLabel(tryEnd1);

        // Index 0 of the array is stored as the prefix and index 1 as the local name, so "p:item"
        // gives prefix p and local name item. uriLocal stays null here, so the URI is later
        // resolved from the prefix.
        gen.dup();
        gen.push(0);
        gen.arrayLoad(Type.getType(String.class));
        gen.storeLocal(prefixLocal);
        gen.push(1);
        gen.arrayLoad(Type.getType(String.class));
        gen.storeLocal(localName);
        gen.goTo(notNullUri);
        meth.placeLabel(catchLab1);
        MessageTemplate template = new MessageTemplate(gen, "Invalid element name: <{$1}>", qNameStrVar);
        compiler.generateParameterizedDynamicError(template,
                ce.isXSLT() ? "XTDE0820" : "XQDY0074", ce.getLocation(), false);
        meth.placeLabel(notStrInstance);
        // A QName value is accepted only when the instruction allows it. Without that permission,
        // every non-string atomic value is a type error.
        if (ce.isAllowNameAsQName()) {
            gen.dup();
            gen.ifNotInstance(QNameValue.class, notQNameInstance);
            gen.checkCast(Type.getType(QNameValue.class));
            gen.dup();
            gen.invokeInstanceMethod(QNameValue.class, "getLocalName");
            gen.storeLocal(localName);
            gen.dup();
            gen.invokeInstanceMethod(QNameValue.class, "getNamespaceURI");
            gen.storeLocal(uriLocal);
            // A null URI from the QName value becomes the empty string, so the later null tests
            // treat it as found and do not look the prefix up again.
            gen.loadLocal(uriLocal);
            gen.ifNonNull(notNull6.label());
            gen.push("");
            gen.storeLocal(uriLocal);
            meth.placeLabel(notNull6);
            gen.invokeInstanceMethod(QNameValue.class, "getPrefix");
            gen.storeLocal(prefixLocal);
            // A QName value whose prefix is xmlns is rejected with XQDY0096.
            gen.loadLocal(prefixLocal);
            gen.push("xmlns");
            gen.invokeInstanceMethod(String.class, "equals", Object.class);
            gen.ifFalse(notEqual);
            compiler.generateDynamicError("Computed element name has prefix xmlns", "XQDY0096", ce.getLocation(), false);
            gen.goTo(end);
            meth.placeLabel(notEqual);
            gen.goTo(notNullUri);
            meth.placeLabel(notQNameInstance);
            compiler.generateDynamicError("Computed element name has incorrect type",
                    ce.isXSLT() ? "XTDE0820" : "XPTY0004", ce.getLocation(), true);
            gen.goTo(end);
        } else {
            compiler.generateDynamicError("Computed element name has incorrect type",
                    ce.isXSLT() ? "XTDE0820" : "XPTY0004", ce.getLocation(), true);
            gen.goTo(end);
        }

        meth.placeLabel(notNullUri);

        Expression ns = ce.getNamespaceExp();


        // With no namespace expression, a URI that is already known is kept. Otherwise the prefix
        // is looked up in the instruction's static namespace resolver, where true asks for the
        // default namespace when the prefix is empty. A null result means the prefix is
        // undeclared.
        if (ns == null) {
            gen.loadLocal(uriLocal);
            gen.ifNonNull(notNull3.label());
            allocateStatic(compiler, ce.getNamespaceResolver());
            gen.loadLocal(prefixLocal);
            gen.push(true);
            gen.invokeInstanceMethod(NamespaceResolver.class, "getURIForPrefix", String.class, boolean.class);
            gen.dup();
            gen.ifNonNull(notNull7.label());
            gen.pop();
            // The prefix could not be resolved to a URI: throw a dynamic error

            MessageTemplate pTemplate = new MessageTemplate(gen, "Undeclared prefix in element name: {$1}", prefixLocal);
            compiler.generateParameterizedDynamicError(pTemplate,
                    ce.isXSLT() ? "XTDE0830" : "XQDY0074", ce.getLocation(), false);
            gen.goTo(end);
            meth.placeLabel(notNull7);
            // The resolved URI is still on the stack from the earlier dup, and is stored here.
            gen.storeLocal(uriLocal);
            meth.placeLabel(notNull3);
        } else {
            // With a namespace expression, a URI already taken from an EQName or a QName value
            // still takes precedence. The expression is evaluated only while uriLocal is null.
            gen.loadLocal(uriLocal);
            gen.ifNonNull(notNull3.label());
            // A literal namespace is pushed as a constant with no run-time check. Any other
            // expression is evaluated to a String and must pass StandardURIChecker, or XTDE0835 is
            // raised.
            if (ns instanceof StringLiteral) {
                gen.push(((StringLiteral) ns).stringify());
                gen.storeLocal(uriLocal);
            } else {
                compiler.compileToPrimitive(ns, String.class, OnEmpty.RETURN_NULL);
                gen.storeLocal(uriLocal);
                gen.invokeStaticMethod(StandardURIChecker.class, "getInstance");
                gen.loadLocal(uriLocal);
                gen.invokeInstanceMethod(StandardURIChecker.class, "isValidURI", String.class);
                gen.ifTrue(notNull3);
                compiler.generateDynamicError("The value of the namespace attribute must be a valid URI", "XTDE0835", ce.getLocation(), false);
                gen.goTo(end);
            }
            meth.placeLabel(notNull3);

            // An empty namespace URI forces the empty prefix, because a name in no namespace
            // cannot carry a prefix. For example, prefix p with URI "" becomes an unprefixed name.
            gen.loadLocal(uriLocal);
            gen.invokeInstanceMethod(String.class, "length");
            gen.push(0);
            gen.ifCmp(Type.getType(int.class), Opcodes.IFNE, notEqual2.label());
            gen.push("");
            gen.storeLocal(prefixLocal);
            meth.placeLabel(notEqual2);

            // The prefix xmlns is replaced by x-xmlns, so the element keeps its URI without using
            // the reserved prefix.
            gen.loadLocal(prefixLocal);
            gen.push("xmlns");
            gen.invokeInstanceMethod(String.class, "equals", Object.class);
            gen.ifFalse(doneTest);
            gen.push("x-xmlns");
            gen.storeLocal(prefixLocal);
        }

        // Both namespace paths meet here. Creating an element in the xmlns namespace is always
        // rejected, with XTDE0835 or XQDY0096.
        meth.placeLabel(doneTest);
        gen.loadLocal(uriLocal);
        gen.push("http://www.w3.org/2000/xmlns/");
        gen.invokeInstanceMethod(String.class, "equals", Object.class);
        gen.ifFalse(XMLNSTest);
        MessageTemplate pTemplate2 = new MessageTemplate(gen, "Cannot create element in namespace {$1}", uriLocal);
        compiler.generateParameterizedDynamicError(pTemplate2,
                ce.isXSLT() ? "XTDE0835" : "XQDY0096", ce.getLocation(), false);
        gen.goTo(end);
        meth.placeLabel(XMLNSTest);
        // The two equals results are compared as booleans, and the build goes ahead when they
        // match. The exception is thrown only when exactly one holds: prefix xml with URI urn:a
        // fails, the XML namespace with prefix p fails, and prefix xml with the XML namespace
        // passes.
        gen.loadLocal(uriLocal);
        gen.push(NamespaceConstant.XML);
        gen.invokeInstanceMethod(String.class, "equals", Object.class);
        gen.loadLocal(prefixLocal);
        gen.push("xml");
        gen.invokeInstanceMethod(String.class, "equals", Object.class);
        gen.ifCmp(Type.getType(boolean.class), Opcodes.IFEQ, allocLab.label());
        gen.loadLocal(prefixLocal);
        gen.loadLocal(uriLocal);
        gen.push(ce.isXSLT());
        gen.push(ce.getLocation().getSystemId());
        gen.push(ce.getLocation().getLineNumber());
        gen.invokeStaticMethod(Callback.class, "makeXmlNamespaceException", String.class, String.class,
                boolean.class, String.class, int.class);
        gen.throwException();
        meth.placeLabel(allocLab);
        // The FingerprintedQName is built from prefix, URI and local name, and is the value this
        // method leaves on the stack for the element-creation code.
        gen.newInstance(FingerprintedQName.class);
        gen.dup();
        gen.loadLocal(prefixLocal);
        gen.loadLocal(uriLocal);
        gen.invokeInstanceMethod(Object.class, "toString");
        gen.loadLocal(localName);

        gen.invokeConstructor(FingerprintedQName.class, String.class, String.class, String.class);

        // The error branches also jump here, so the four locals are released on every path.
        meth.placeLabel(end);
        meth.releaseLocal(localName);
        meth.releaseLocal(uriLocal);
        meth.releaseLocal(prefixLocal);
        meth.releaseLocal(qNameStrVar);
    }
    @Override
    protected void outputNamespaceNodes(CompilerService compiler, Expression expr) {
        //do nothing
    }

    @Override
    public void identifyExpression(CompilerService compiler, Expression expr, String evalMode) {
        visitAnnotation(compiler, "ComputedElement-"+ evalMode);
    }
}
