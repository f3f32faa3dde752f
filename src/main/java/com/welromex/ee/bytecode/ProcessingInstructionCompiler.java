package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.ProcessingInstruction;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Generate bytecode for processing instruction constructor
 */
public class ProcessingInstructionCompiler extends SimpleNodeConstructorCompiler {

    /**
     * Indicate whether this compiler is for a node kind that has a name
     *
     * @return true, since a processing instruction has a name
     */
    @Override
    protected boolean isNamedNodeKind() {
        return true;
    }

    /**
     * Compile expression that computes the name of the processing instruction, checking
     * that it is a valid NCName other than 'xml'
     */
    @Override
    protected void compileNodeName(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        ProcessingInstruction procInstr = (ProcessingInstruction)expression;
        // XSLT evaluates the name as a string, so an empty name becomes "" and then fails the
        // NCName check. XQuery requires an atomic value that is a StringValue but not an
        // AnyURIValue.
        if (((ProcessingInstruction)expression).isXSLT()) {
            compiler.compileToPrimitive(procInstr.getNameExp(), String.class, OnEmpty.RETURN_EMPTY_STRING);
        } else {
            compiler.compileToItem(procInstr.getNameExp());
            ga.checkClass(AtomicValue.class);

            LabelInfo isString = methodInfo.newLabel("isString");
            LabelInfo isNotString = methodInfo.newLabel("isNotString");
            // Each instance test consumes a copy; the original stays on the stack to supply the
            // string value.
            ga.dup();
            ga.ifNotInstance(StringValue.class, isNotString);
            ga.dup();
            ga.ifInstance(AnyURIValue.class, isNotString);
            ga.invokeInstanceMethod(AtomicValue.class, "getStringValue");
            ga.goTo(isString);

            // Reached only by failing a type test; isString is reached only through the goTo.
            methodInfo.placeLabel(isNotString);
            compiler.generateDynamicError("Processing instruction name is not an xs:string or xs:untypedAtomic", "XPTY0004", expression.getLocation(), true);

            methodInfo.placeLabel(isString);
        }
        // Trimmed before validation, so " target " is accepted as "target".
        ga.invokeStaticMethod(Whitespace.class, "trim", String.class);

        LabelInfo validNCName = methodInfo.newLabel("validNCName");
        LabelInfo notEqualXML = methodInfo.newLabel("PINotEqualXML");
        // isValidNCName consumes the copy; the name stays on the stack for the 'xml' check.
        ga.dup();
        ga.invokeStaticMethod(NameChecker.class, "isValidNCName", String.class);
        ga.ifTrue(validNCName);
        // The error code depends on the host language: XSLT or XQuery.
        compiler.generateParameterizedDynamicError(new MessageTemplate(ga, "Invalid processing instruction name: {$1}", -1),
                                                   ((ProcessingInstruction)expression).isXSLT() ? "XTDE0890" : "XQDY0041",
                                                   expression.getLocation(), false);
        methodInfo.placeLabel(validNCName);
        ga.dup();
        ga.push("xml");
        // The comparison ignores case, so "XML" and "Xml" are rejected as well.
        ga.invokeInstanceMethod(String.class, "equalsIgnoreCase", String.class);
        ga.ifFalse(notEqualXML);
        // Drops the name before raising, since this path never reaches notEqualXML.
        ga.pop();
        String errorCode = ((ProcessingInstruction)expression).isXSLT() ? "XTDE0890" : "XQDY0064";
        compiler.generateDynamicError("Processing instructions cannot be named 'xml' in any combination of upper/lower case", errorCode, expression.getLocation(), false);
        // The trimmed, validated name is left on the stack.
        methodInfo.placeLabel(notEqualXML);
    }

    /**
     * Modify the (Unicode string) value found on the top of the stack
     * if necessary to satisfy any rules about permitted content.
     *
     * @param compiler the compiler service
     * @param expression the expression being compiled
     */
    @Override
    public void checkContent(CompilerService compiler, Expression expression) {
        // Runs on the content string at the top of the stack; the content rules differ between
        // XSLT and XQuery.
        ProcessingInstruction procInstr = (ProcessingInstruction)expression;
        Generator ga = compiler.getCurrentGenerator();
        if (procInstr.isXSLT()) {
            ga.invokeStaticMethod(ProcessingInstruction.class, "checkContentXSLT", UnicodeString.class);
        } else {
            ga.invokeStaticMethod(ProcessingInstruction.class, "checkContentXQuery", UnicodeString.class);
        }
    }

    /**
     * Push the final node on the stack
     *
     * @param expression the expression being compiled
     * @param compiler   the compiler service
     */
    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        Generator ga = compiler.getCurrentGenerator();
        // Pushes the last two arguments, the location and 0. The outputter, name and content must
        // already be on the stack in that order.
        allocateStatic(compiler, expression.getLocation());
        ga.push(0);
        ga.invokeInstanceMethod(Outputter.class, "processingInstruction",
                                String.class, UnicodeString.class, Location.class, int.class);
    }

}
