/*
 * Generates JVM bytecode for an attribute constructor whose name is computed at run time, either
 * writing the attribute to the current Outputter (push mode) or building a standalone attribute
 * node (item mode). Both entry points call pushNodeName. It emits code that evaluates the name
 * expression and the optional namespace expression, splits and checks the name, and leaves a
 * FingerprintedQName on the operand stack. Checking the value against a schema type is handed to
 * FixedAttributeCompiler helpers, which get the index of the local holding the computed name.
 * Dynamic errors use XSLT or XQuery codes, depending on whether the instruction came from XSLT.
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

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.lib.StandardURIChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

public class ComputedAttributeCompiler extends ToPushCompiler {

    /**
     * Compile a push-mode expression
     *
     * @param compiler   the compilation context
     * @param expression the expression to compile
     * @throws CannotCompileException if the expression cannot be compiled in this mode
     *                             for any reason.
     */
    @Override
    public void compileToPush(CompilerService compiler, final Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        // The select expression gives the attribute's string value; it is compiled only after the
        // outputter, name and type are on the stack.
        Expression select = ((ComputedAttribute) expression).getSelect();
        visitAnnotation(compiler, "ComputedAttributeCompiler - push");

        visitLineNumber(compiler, generator, expression);
        // The option bits are read at compile time and pushed later as an int constant for the
        // attribute() call.
        int opt = ((ComputedAttribute) expression).getOptions();
        Location locationId = expression.getLocation();

        // This label lets the code skip whitespace collapsing when the name is not xml:id.
        LabelInfo notEqual = methodInfo.newLabel("notEqual");
        LabelInfo done = null;
        // From here the operand stack is built in the order Outputter.attribute(NodeName,
        // SimpleType, String, Location, int) expects, with the outputter first as the receiver.
        compiler.generateGetOutputter();
        pushNodeName(compiler, expression);
        // The name is kept in a local as well as on the stack, because the validation helper and
        // the xml:id test both reload it after the value has been pushed.
        int nodeNameVar = generator.newLocal(NodeName.class);
        generator.storeLocal(nodeNameVar);
        generator.loadLocal(nodeNameVar);
        SimpleType schemaType = ((ComputedAttribute) expression).getSchemaType();
        // A declared schema type is embedded as a static constant; with no type the attribute is
        // annotated as untypedAtomic.
        if (schemaType != null) {
            allocateStatic(compiler, schemaType);
        } else {
            generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
        }
        // An empty select result becomes a zero-length string, so the attribute is still written,
        // with an empty value.
        compiler.compileToPrimitive(select, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);

        FixedAttributeCompiler.generateAttributeValidationPushCode(compiler,
                (ComputedAttribute) expression, null, nodeNameVar);
        // Collapse whitespace in the value when the name has fingerprint 388
        generator.loadLocal(nodeNameVar);
        // The fingerprint is compared with StandardNames.XML_ID, the xml:id attribute; only on
        // equality does control reach collapseWhitespace, so a value "  a   b " becomes "a b" only
        // for xml:id.
        generator.invokeInstanceMethod(NodeName.class, "getFingerprint");
        generator.push(StandardNames.XML_ID);
        generator.ifICmp(Opcodes.IFNE, notEqual.label());
        generator.invokeStaticMethod(Whitespace.class, "collapseWhitespace", UnicodeString.class);
        methodInfo.placeLabel(notEqual);
        // Both branches meet here with a UnicodeString on top, which is converted because
        // attribute() takes a java.lang.String value.
        generator.invokeInstanceMethod(UnicodeString.class, "toString");
        // The source location is embedded as a static constant so the outputter can report it.
        allocateStatic(compiler, locationId);
        generator.push(opt);
        visitAnnotation(compiler, "ComputedAttributeCompiler - call attribute()");
        // Consumes the receiver and the five arguments pushed above, writing the attribute as an
        // event on the current output.
        generator.invokeInstanceMethod(Outputter.class,"attribute",
                                       NodeName.class,
                                       SimpleType.class,
                                       String.class,
                                       Location.class,
                                       int.class);
        if (done != null) {
            methodInfo.placeLabel(done);
        }
    }

    /**
     * Compile an expression to generate bytecode that will bind the result of the
     * expression to a virtual machine variable in Item form
     *
     * @param expression the expression to be compiled
     * @param compiler   the compilation context
     * @throws CannotCompileException if the expression cannot be compiled in this mode
     *                             for any reason.
     */
    @Override
    public void compileToItem(CompilerService compiler, final Expression expression) throws CannotCompileException {
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "ComputedAttributeCompiler - item");

        ComputedAttribute instr = (ComputedAttribute)expression;

        Expression select = instr.getSelect();
        // The value is evaluated before the node exists and is parked in contentVar, because the
        // Orphan construction sequence needs the stack next.
        compiler.compileToPrimitive(select, UnicodeString.class, OnEmpty.RETURN_EMPTY_UNICODE_STRING);
        int contentVar = methodInfo.allocateLocal(UnicodeString.class);

        generator.storeLocal(contentVar);

        LabelInfo done = null;
        // This is the new/dup/constructor idiom: dup keeps one reference to store after the
        // constructor consumes the other, and the Configuration comes from the run-time
        // XPathContext.
        generator.newInstance(Type.getType(Orphan.class));
        generator.dup();
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
        generator.invokeConstructor(Orphan.class, Configuration.class);
        int orphanVar = methodInfo.allocateLocal(Orphan.class);
        generator.storeLocal(orphanVar);

        generator.loadLocal(orphanVar);
        generator.push(2);  // Node kind: attribute
        generator.invokeInstanceMethod(Orphan.class, "setNodeKind",short.class);

        generator.loadLocal(orphanVar);
        generator.loadLocal(contentVar);
        generator.invokeInstanceMethod(Orphan.class, "setStringValue", UnicodeString.class);

        generator.loadLocal(orphanVar);
        // The orphan loaded just above stays beneath the NodeName computed here, so setNodeName
        // receives the orphan and the name in that order.
        pushNodeName(compiler, expression);
        // The name is also saved in a local because validateOrphanAttribute is given its variable
        // index rather than a stack value.
        int nodeNameVar = methodInfo.allocateLocal(NodeName.class);
        generator.storeLocal(nodeNameVar);
        generator.loadLocal(nodeNameVar);
        generator.invokeInstanceMethod(Orphan.class, "setNodeName", NodeName.class);

        // The orphan is reloaded for the validation helper, which also receives the instruction
        // and the name variable.
        generator.loadLocal(orphanVar);
        FixedAttributeCompiler.validateOrphanAttribute(compiler, instr, null, nodeNameVar);

        if (done != null) {
            methodInfo.placeLabel(done);
        }

        // The content and orphan slots can be reused by later generated code once the node has
        // been handed on.
        methodInfo.releaseLocal(contentVar);
        methodInfo.releaseLocal(orphanVar);
    }

    /**
     * Emits code that leaves a FingerprintedQName on the stack. The name item may be a string
     * (lexical QName, EQName or plain name) or, when isAllowNameAsQName is set, a QNameValue.
     * Prefix, URI and local name are collected in three locals, resolved at test1 or uriNotNull,
     * checked at doneAtt and combined at done1.
     */
    private void pushNodeName(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        // Compute the name and push it onto the stack
        //   Stack: -> NodeName
        ComputedAttribute compAttr = (ComputedAttribute)expression;
        // namespaceExp is null when no namespace was given; that null test is made here at compile
        // time and decides which code is emitted.
        Expression nameExpr = compAttr.getNameExp();
        Expression namespace = compAttr.getNamespaceExp();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // Labels are created up front because many branches jump forward to them; they are placed
        // only in the branches that use them, chosen by whether a namespace expression exists and
        // whether QName values are allowed.
        LabelInfo notNull2 = methodInfo.newLabel("notNull2");
        LabelInfo notNull3 = methodInfo.newLabel("notNull3");
        LabelInfo uriNotNull = methodInfo.newLabel("uriNotNull");
        LabelInfo notStrInstance = methodInfo.newLabel("notStrInstance");
        LabelInfo notQNameInstance = methodInfo.newLabel("notQNameInstance");
        LabelInfo end = methodInfo.newLabel("endCompAttr");

        LabelInfo doneAtt = methodInfo.newLabel("doneAtt");
        LabelInfo done1 = methodInfo.newLabel("done1");
        LabelInfo qnameOK = methodInfo.newLabel("qnameOK");
        LabelInfo uriGTZero = methodInfo.newLabel("uriGTZero");
        LabelInfo prefixOK = methodInfo.newLabel("prefixOK");
        LabelInfo test1 = methodInfo.newLabel("test1");
        LabelInfo test2 = methodInfo.newLabel("test2");

        LabelInfo notEqual = methodInfo.newLabel("notEqual");
        LabelInfo notEqual2 = methodInfo.newLabel("notEqual2");
        LabelInfo notEqual_rawName = methodInfo.newLabel("notEqual_rawName");
        LabelInfo notEqual_prefix = methodInfo.newLabel("notEqual_prefix");
        LabelInfo notEQName = methodInfo.newLabel("notEQName");

        int localNameVar = methodInfo.allocateLocal(String.class);
        int uriVar = methodInfo.allocateLocal(String.class);

        // The URI and prefix start as null, so test1 can tell whether the parsing already fixed
        // the namespace (EQName or QName value) or it must still be resolved.
        generator.pushNull();
        generator.storeLocal(uriVar);
        int prefixVar = methodInfo.allocateLocal(String.class);
        generator.pushNull();
        generator.storeLocal(prefixVar);

        compiler.compileToItem(nameExpr);
        // The duplicate is consumed by the instanceof test, leaving the item itself for whichever
        // branch runs.
        generator.dup();
        generator.ifNotInstance(StringValue.class, notStrInstance);
        // String value
        generator.invokeInstanceMethod(Item.class, "getStringValue");
        // Surrounding whitespace is dropped, so "  p:a " is parsed as "p:a".
        generator.invokeStaticMethod(Whitespace.class, "trim", String.class);
        // rawNameVar keeps the trimmed text for error messages such as "Invalid attribute name:
        // {$1}".
        int rawNameVar = methodInfo.allocateLocal(String.class);
        generator.storeLocal(rawNameVar);
        generator.loadLocal(rawNameVar);

        // Only when there is no namespace expression is the exact name "xmlns" rejected here, with
        // XTDE0855 for XSLT and XQDY0044 for XQuery; otherwise the trimmed string stays on the
        // stack for the checks below.
        if (namespace == null) {
            generator.dup();
            generator.push("xmlns");
            generator.invokeInstanceMethod(String.class, "equals", Object.class);
            generator.ifFalse(notEqual_rawName);
            // The duplicated name string is discarded on this error branch.
            generator.pop();
            compiler.generateParameterizedDynamicError(new MessageTemplate(generator,
                                                               "Invalid attribute name: {$1}", rawNameVar),
                                                       (compAttr.isXSLT() ? "XTDE0855" : "XQDY0044"),
                                                       compAttr.getLocation(), false);
            generator.goTo(end);

            methodInfo.placeLabel(notEqual_rawName);
        }

        // A name starting with "Q{" is an EQName such as "Q{u}a"; it is parsed by the callback,
        // which also receives the error code to raise for a malformed name.
        generator.dup();
        generator.push("Q{");
        generator.invokeInstanceMethod(String.class, "startsWith", String.class);
        generator.ifFalse(notEQName);

        generator.loadLocal(rawNameVar);
        generator.push(compAttr.isXSLT() ? "XTDE0860" : "XQDY0044");
        generator.invokeStaticMethod(Callback.class, "sqNameFromValidatedEQName", String.class, String.class);
        generator.dup();
        generator.invokeInstanceMethod(StructuredQName.class, "getLocalPart");
        // The local part and URI are stored from the StructuredQName. The prefix becomes "_",
        // which is non-empty, so later steps do not replace it with a suggested prefix. For "Q{}a"
        // the empty URI later resets it to "".
        generator.storeLocal(localNameVar);
        generator.invokeInstanceMethod(StructuredQName.class, "getURI");
        generator.storeLocal(uriVar);
        generator.push("_");
        generator.storeLocal(prefixVar);
        // This pop removes the original trimmed name that stayed beneath the StructuredQName
        // calls.
        generator.pop();

        generator.goTo(test1);

        methodInfo.placeLabel(notEQName);
        LabelInfo tryBegin = methodInfo.newLabel("tryBegin");
        LabelInfo tryEnd = methodInfo.newLabel("tryEnd");
        LabelInfo catchBegin = methodInfo.newLabel("catchBegin");
        // A QNameException from getQNameParts sends control to catchBegin, which reports the
        // malformed lexical name.
        generator.visitTryCatchBlock(tryBegin, tryEnd, catchBegin, "net/sf/saxon/om/QNameException");
        methodInfo.placeLabel(tryBegin);
        // getQNameParts splits a lexical QName into prefix and local part, so "p:a" gives
        // ["p","a"] and "a" gives ["","a"].
        generator.invokeStaticMethod(NameChecker.class, "getQNameParts", String.class);
        methodInfo.placeLabel(tryEnd);
        generator.dup();
        generator.push(0);
        generator.arrayLoad(Type.getType(String.class));
        generator.storeLocal(prefixVar);

        generator.push(1);
        generator.arrayLoad(Type.getType(String.class));
        generator.storeLocal(localNameVar);

        // A prefix of "xmlns" is cleared to "" when a namespace expression supplies the URI;
        // without one it is an error (XTDE0860 or XQDY0044).
        generator.loadLocal(prefixVar);
        generator.push("xmlns");
        generator.invokeInstanceMethod(String.class, "equals", Object.class);
        generator.ifFalse(notEqual_prefix);
        if (namespace != null) {
            generator.push("");
            generator.storeLocal(prefixVar);
        } else {
            compiler.generateParameterizedDynamicError(new MessageTemplate(generator,
                                                                   "Invalid attribute name: {$1}", rawNameVar),
                                                           compAttr.isXSLT() ? "XTDE0860" : "XQDY0044",
                                                           compAttr.getLocation(), false);
            generator.goTo(end);
        }
        methodInfo.placeLabel(notEqual_prefix);
        // A valid lexical name continues at test1 with the URI still null.
        generator.goTo(test1);
        methodInfo.placeLabel(catchBegin);
        // Exception thrown
        compiler.generateParameterizedDynamicError(new MessageTemplate(generator,
                                                               "Invalid attribute name: {$1}", rawNameVar),
                                                       (compAttr.isXSLT() ? "XTDE0850" : "XQDY0074"),
                                                       compAttr.getLocation(), false);

        methodInfo.placeLabel(notStrInstance);
        // QName values are accepted only when the instruction allows them; otherwise any
        // non-string item raises XQDY0004.
        if (compAttr.isAllowNameAsQName()) {
            generator.dup();
            generator.ifNotInstance(QNameValue.class, notQNameInstance);
            generator.checkCast(Type.getType(QNameValue.class));

            // The QNameValue stays on the stack under each dup, so its parts can be read in turn.
            generator.dup();
            generator.invokeInstanceMethod(QNameValue.class, "getLocalName");
            generator.storeLocal(localNameVar);

            generator.dup();
            generator.invokeInstanceMethod(QNameValue.class, "getNamespaceURI");
            generator.storeLocal(uriVar);

            // A missing namespace URI is set to "", so the later length() calls run on a string.
            generator.loadLocal(uriVar);
            generator.ifNonNull(notNull2.label());
            generator.push("");
            generator.storeLocal(uriVar);

            methodInfo.placeLabel(notNull2);
            // A QName with local name "xmlns" in no namespace is rejected with XQDY0044.
            generator.loadLocal(localNameVar);
            generator.push("xmlns");
            generator.invokeInstanceMethod(String.class, "equals", Object.class);
            generator.ifFalse(qnameOK);
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.push(0);
            generator.ifICmp(Opcodes.IFNE, qnameOK.label());
            compiler.generateDynamicError("Invalid attribute name: xmlns", "XQDY0044",
                                              compAttr.getLocation(), false);
            generator.goTo(end);

            methodInfo.placeLabel(qnameOK);
            // With an empty URI the QNameValue is popped and the prefix is set to "", since a
            // no-namespace name takes no prefix.
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.push(0);
            generator.ifICmp(Opcodes.IFNE, uriGTZero.label());
            generator.pop();
            generator.push("");
            generator.storeLocal(prefixVar);
            generator.goTo(test2);

            methodInfo.placeLabel(uriGTZero);
            generator.checkCast(Type.getType(QNameValue.class));
            generator.invokeInstanceMethod(QNameValue.class, "getPrefix");
            generator.storeLocal(prefixVar);

            // A namespaced QName with no prefix gets one from the run-time name pool, or "ns0" if
            // the pool suggests none, because an attribute in a namespace needs a prefix.
            generator.loadLocal(prefixVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.push(0);
            generator.ifICmp(Opcodes.IFNE, prefixOK.label());
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getNamePool");
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(NamePool.class, "suggestPrefixForURI",
                    String.class);
            generator.storeLocal(prefixVar);
            generator.loadLocal(prefixVar);
            generator.ifNonNull(prefixOK.label());
            generator.push("ns0");
            generator.storeLocal(prefixVar);

            methodInfo.placeLabel(prefixOK);
            // Two booleans are compared: "URI is the XML namespace" and "prefix is xml" must
            // agree, or Callback.makeXmlNamespaceException builds the exception that is thrown;
            // for example, prefix "xml" with any other URI fails.
            generator.loadLocal(uriVar);
            generator.push(NamespaceConstant.XML);
            generator.invokeInstanceMethod(String.class, "equals",
                    Object.class);
            generator.push("xml");
            generator.loadLocal(prefixVar);
            generator.invokeInstanceMethod(String.class, "equals",
                    Object.class);
            generator.ifCmp(Type.getType(boolean.class),
                    Opcodes.IFEQ, test2.label());
            generator.loadLocal(prefixVar);
            generator.loadLocal(uriVar);
            generator.push(compAttr.isXSLT());
            generator.push(compAttr.getLocation().getSystemId());
            generator.push(compAttr.getLocation().getLineNumber());
            generator.invokeStaticMethod(Callback.class, "makeXmlNamespaceException",
                    String.class, String.class, boolean.class,
                    String.class, int.class);
            generator.throwException();

            methodInfo.placeLabel(test2);
            // A prefix of "xmlns" is rejected with XQDY0044; any other prefix joins the common
            // resolution at test1.
            generator.push("xmlns");
            generator.loadLocal(prefixVar);
            generator.invokeInstanceMethod(String.class, "equals",
                    Object.class);
            generator.ifFalse(test1);
            compiler.generateDynamicError(
                    "Invalid attribute namespace: "
                            + NamespaceConstant.XMLNS, "XQDY0044",
                    compAttr.getLocation(), false);
            generator.goTo(doneAtt);

            // Any item that is neither a string nor a QName fails here.
            methodInfo.placeLabel(notQNameInstance);
            compiler.generateDynamicError("Attribute name must be either a string or a QName",
                            "XQDY0004", compAttr.getLocation(), false);
            generator.goTo(end);
        } else {
            compiler.generateDynamicError("Attribute name must be either a string or a QName",
                            "XQDY0004", compAttr.getLocation(), false);
            generator.goTo(end);
        }

        methodInfo.placeLabel(test1);
        // With no namespace expression, a URI that is still null means a lexical name, whose
        // prefix is resolved through the instruction's static namespace resolver, embedded as a
        // constant.
        if (namespace == null) {
            generator.loadLocal(uriVar);
            generator.ifNonNull(uriNotNull.label());
            // An empty prefix sets the URI to "" before falling into the lookup.
            generator.loadLocal(prefixVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.push(0);
            generator.ifICmp(Opcodes.IFNE, notEqual.label());
            generator.push("");
            generator.storeLocal(uriVar);

            methodInfo.placeLabel(notEqual);
            ExpressionCompiler.allocateStatic(compiler, compAttr.getNamespaceResolver());
            generator.loadLocal(prefixVar);
            // The false argument is Saxon's useDefault flag, so an unprefixed name is not placed
            // in a default namespace.
            generator.push(false);
            generator.invokeInstanceMethod(NamespaceResolver.class, "getURIForPrefix",
                    String.class, boolean.class);
            generator.dup();
            // A null result means the prefix is undeclared, reported as XTDE0860 or XQDY0074 with
            // the prefix in the message.
            generator.ifNonNull(notNull3.label());
            generator.pop();
            compiler.generateParameterizedDynamicError(new MessageTemplate(generator,
                    "Undeclared prefix in attribute name: {$1}", prefixVar),
                    compAttr.isXSLT() ? "XTDE0860" : "XQDY0074",
                    compAttr.getLocation(), false);
            generator.goTo(end);

            methodInfo.placeLabel(notNull3);
            generator.storeLocal(uriVar);
            // This is a shared join point for a URI already set by an EQName or QName and for one
            // just resolved; an empty URI forces an empty prefix.
            methodInfo.placeLabel(uriNotNull);
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.ifZCmp(Opcodes.IFNE, doneAtt.label());
            generator.push("");
            generator.storeLocal(prefixVar);
        } else {
            // With a namespace expression, a URI already set from an EQName or QName value skips
            // the expression.
            generator.loadLocal(uriVar);
            generator.ifNonNull(uriNotNull.label());
            // A literal namespace is inlined as a constant. A computed one is evaluated at run
            // time, with an empty result becoming null, and must pass StandardURIChecker or
            // XTDE0865 is raised.
            if (namespace instanceof StringLiteral) {
                generator.push(((StringLiteral) namespace).stringify());
                generator.storeLocal(uriVar);
            } else {
                compiler.compileToPrimitive(namespace, String.class, OnEmpty.RETURN_NULL);
                generator.storeLocal(uriVar);
                generator.invokeStaticMethod(StandardURIChecker.class, "getInstance");
                generator.loadLocal(uriVar);
                generator.invokeInstanceMethod(StandardURIChecker.class, "isValidURI", String.class);
                generator.ifTrue(uriNotNull);
                compiler.generateDynamicError("The value of the namespace attribute must be a valid URI", "XTDE0865",
                        compAttr.getLocation(), false);
                generator.goTo(end);
            }

            methodInfo.placeLabel(uriNotNull);
            generator.loadLocal(uriVar);
            // The URI paths from name parsing and from the namespace expression join here; the
            // value is cast to String before its length is read.
            generator.checkCast(Type.getType(String.class));
            generator.storeLocal(uriVar);
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(String.class, "length");
            generator.push(0);
            // An empty namespace URI means no namespace, so any prefix is cleared.
            generator.ifCmp(Type.getType(int.class), Opcodes.IFNE, notEqual2.label());
            generator.push("");
            generator.storeLocal(prefixVar);
            generator.goTo(doneAtt);

            methodInfo.placeLabel(notEqual2);
            generator.loadLocal(prefixVar);
            generator.invokeInstanceMethod(String.class, "length");
            // A non-empty URI keeps a non-empty prefix. An empty prefix is replaced from the
            // compile-time configuration's name pool, embedded as a static, or by "ns0"; for
            // example, name "a" with namespace "u" gets a suggested prefix or "ns0".
            generator.ifZCmp(Opcodes.IFNE, doneAtt.label());

            allocateStatic(compiler, compiler.getConfiguration().getNamePool());
            generator.loadLocal(uriVar);
            generator.invokeInstanceMethod(NamePool.class, "suggestPrefixForURI",
                    String.class);
            generator.storeLocal(prefixVar);
            generator.loadLocal(prefixVar);
            generator.ifNonNull(doneAtt.label());
            generator.push("ns0");
            generator.storeLocal(prefixVar);
        }

        methodInfo.placeLabel(doneAtt);
        // On every path that reaches doneAtt, a name in the xmlns namespace is refused with
        // XTDE0865 for XSLT or XQDY0044 for XQuery.
        generator.loadLocal(uriVar);
        generator.push(NamespaceConstant.XMLNS);
        generator.invokeInstanceMethod(String.class, "equals", Object.class);
        generator.ifFalse(done1);
        compiler.generateParameterizedDynamicError(new MessageTemplate(generator,
                "Cannot create attribute in namespace {$1}", uriVar),
                compAttr.isXSLT() ? "XTDE0865" : "XQDY0044",
                compAttr.getLocation(), false);
        generator.goTo(end);

        methodInfo.placeLabel(done1);
        // The result is built from the three locals in the constructor's order of prefix, URI and
        // local name, so "p:a" resolved to "u" gives FingerprintedQName("p","u","a").
        generator.newInstance(FingerprintedQName.class);
        generator.dup();
        generator.loadLocal(prefixVar);
        generator.loadLocal(uriVar);
        generator.loadLocal(localNameVar);
        generator.invokeConstructor(FingerprintedQName.class, String.class, String.class, String.class);
        // Error branches jump to end; after it the locals, including rawNameVar, are released for
        // reuse.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(localNameVar);
        methodInfo.releaseLocal(uriVar);
        methodInfo.releaseLocal(prefixVar);
        methodInfo.releaseLocal(rawNameVar);
    }
}
