package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.ByteCodeTrace;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.EmptyUnicodeString;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Base class for Expression compilers. An expression compiler compiles an expression to generate the equivalent code
 * in the specific execution context (push, pull, or item) defined by the concrete subclass.  The superclass contains
 * common methods to all subclasses.
 */
public abstract class ExpressionCompiler {
    public ExpressionCompiler() {}

    /**
     * compileToItem instructs an ExpressionCompiler to generate code for the given expression to
     * produce a Saxon Item on the stack.
     * @param compiler the compile object context for this compilation
     * @param expression the expression to generate compiled code for
     * @throws CannotCompileException if the given expression can't be compiled to produce the result type requested
     */
    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * compileToIterator instructs an ExpressionCompiler to generate code for the given expression to contain
     * an iterator over its sequence of value on the stack.
     * @param compiler the compile object context for this compilation
     * @param expression the expression to generate compiled code for
     * @throws CannotCompileException if the given expression can't be compiled to produce the result type requested
     */
    public abstract void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * compileToBoolean instructs an ExpressionCompiler to generate code for the given expression to
     * result in a Java primitive boolean value on the stack.
     * @param compiler the compile object context for this compilation
     * @param expression the expression to generate compiled code for
     * @throws CannotCompileException if the given expression can't be compiled to produce the result type requested
     */
    public abstract void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException;

    /**
     * compileToPrimitive instructs an ExpressionCompiler to generate code for the given expression to
     * produce the requested Java result on the stack. Note that if the requested class is not
     * supported, a CannotCompileException will be thrown.
     * @param compiler     the compile object context for this compilation
     * @param expression    the expression to generate compiled code for
     * @param requiredClass a class representing the Java type expected for the result
     * @param onEmpty the OnEmpty object that indicates the result or alternate behaviour if the expression
     *                  produces an empty result and the expected result type is not empty
     * @throws CannotCompileException if the given expression can't be compiled to produce the result type requested
     */
    public void compileToPrimitive(CompilerService compiler, Expression expression,
                                   Class<?> requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compileToItem(compiler, expression);

        // compileToItem() leaves an item on the stack, or null if the expression
        // evaluates to an empty sequence; the null case must be handled here.

        if(Item.class.isAssignableFrom(requiredClass)) {
            // Only interested in item values
            if(Cardinality.allowsZero(expression.getCardinality())) {
                // Stack is TOS - [< osd > item]

                LabelInfo notNull = methodInfo.newLabel("notNullECItem");

                // was placed by compileToItem above to support empty check
                ga.dup();
                ga.ifNonNull(notNull.label());

                // stack is TOS - [< osd > item < osd > null]
                OnEmpty.UnwindAndJump goalLabel = (OnEmpty.UnwindAndJump) onEmpty;
                // Pushed only while the jump is generated and popped straight after, so the unwind
                // stack is unchanged for the non-null path.
                goalLabel.getUnwindStack().push(requiredClass);
                goalLabel.generate(ga);
                methodInfo.placeLabel(notNull);

                goalLabel.getUnwindStack().pop();

            }
            ga.checkClass(requiredClass);

        }

        else if (requiredClass == Double.TYPE) {

            // handle the empty case
            // Here, we transform the Item to its primitive.
            if(Cardinality.allowsZero(expression.getCardinality())) {
                // Stack is TOS - [< osd > item]
                LabelInfo notNull = methodInfo.newLabel("notNullECDbl");

                // was placed by compileToItem above to support empty check
                ga.dup();
                ga.ifNonNull(notNull.label());

                // stack is TOS - [< osd > item < osd > null]
                OnEmpty.UnwindAndJump goalLabel = (OnEmpty.UnwindAndJump) onEmpty;
                // The wrapper class is recorded, not double, because the null branch still holds
                // an object reference.
                goalLabel.getUnwindStack().push(DoubleValue.class);
                goalLabel.generate(ga);
                methodInfo.placeLabel(notNull);

                goalLabel.getUnwindStack().pop();
            }

            ga.checkClass(DoubleValue.class);
            ga.invokeInstanceMethod(DoubleValue.class, "getDoubleValue");
        }

        else if (requiredClass == Float.TYPE) {

            // handle the empty case
            // Here, we transform the Item to its primitive.
            if(Cardinality.allowsZero(expression.getCardinality())) {
                // Stack is TOS - [< osd > item]
                LabelInfo notNull = methodInfo.newLabel("notNullECFlt");

                // was placed by compileToItem above to support empty check
                ga.dup();
                ga.ifNonNull(notNull.label());

                // stack is TOS - [< osd > item < osd > null]
                OnEmpty.UnwindAndJump goalLabel = (OnEmpty.UnwindAndJump) onEmpty;
                goalLabel.getUnwindStack().push(FloatValue.class);
                goalLabel.generate(ga);
                methodInfo.placeLabel(notNull);

                goalLabel.getUnwindStack().pop();
            }

            ga.checkClass(FloatValue.class);
            ga.invokeInstanceMethod(FloatValue.class, "getFloatValue");
        }

        else if (requiredClass == Integer.TYPE || requiredClass == Long.TYPE) {

            if(Cardinality.allowsZero(expression.getCardinality())) {
                // Stack is TOS - [< osd > item]
                LabelInfo notNull = methodInfo.newLabel("notNullECFlt");


                // was placed by compileToItem above to support empty check
                ga.dup();
                ga.ifNonNull(notNull.label());

                // stack is TOS - [< osd > item < osd > null]
                OnEmpty.UnwindAndJump goalLabel = (OnEmpty.UnwindAndJump) onEmpty;
                // Int64Value is recorded for both int and long targets; the conversion to a
                // primitive happens only on the non-null path.
                goalLabel.getUnwindStack().push(Int64Value.class);
                goalLabel.generate(ga);
                methodInfo.placeLabel(notNull);

                goalLabel.getUnwindStack().pop();
            }

            ga.checkClass(IntegerValue.class);
            ga.invokeInstanceMethod(IntegerValue.class, "longValue");
            if (requiredClass == Integer.TYPE) {
                // Narrowing keeps only the low 32 bits: 4294967297 (2^32 + 1) becomes 1.
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }
        }

        else if (requiredClass == String.class) {

            // Stack is TOS - [< osd > item]

            LabelInfo exit = null;

            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("ECstrNotNull");
                ga.dup();

                // if sequence returned null, handle the empty result
                ga.ifNonNull(notNull.label());
                // The exit label exists only when empty is allowed; there the null path jumps to
                // it with a replacement value, skipping the cast and the string extraction.
                exit = methodInfo.newLabel("itemToStringExit");
                // stack is TOS - [< osd > item < osd > null]
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                methodInfo.placeLabel(notNull);
            }
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class, "getStringValue");

            if (exit != null) {
                methodInfo.placeLabel(exit);
            }
        }
        else if (requiredClass == UnicodeString.class) {

            // Stack is TOS - [< osd > item]

            LabelInfo exit = null;

            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("ECstrNotNull");
                ga.dup();

                // if sequence returned null, handle the empty result
                ga.ifNonNull(notNull.label());
                exit = methodInfo.newLabel("itemToStringExit");
                // stack is TOS - [< osd > item < osd > null]
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                methodInfo.placeLabel(notNull);
            }
            ga.checkClass(StringValue.class);
            ga.invokeInstanceMethod(StringValue.class, "getUnicodeStringValue");

            if (exit != null) {
                methodInfo.placeLabel(exit);
            }
        } else {
            throw new CannotCompileException("compilePrimitive requiredClass = " + requiredClass, false);
        }
    }

    public static void handleEmptyStringResult(OnEmpty onEmpty, Generator ga,
            GeneratedMethodInfo methodInfo, LabelInfo exit) {
        // Each case replaces the null with a value and jumps to exit. UnwindAndJump jumps to its
        // own target instead, and any other kind, including null, throws IllegalArgumentException
        // during compilation.
        if (onEmpty instanceof OnEmpty.ReturnEmptyString) {

            // stack is TOS - [< osd > item < osd > null]
            ga.pop();
            ga.push("");

            // stack is TOS - [< osd > item < osd > "" ]

            ga.goTo(exit);
            // we'll proceed with ""
        } else if (onEmpty instanceof OnEmpty.ReturnEmptyUnicodeString) {

            // stack is TOS - [< osd > item < osd > null]
            ga.pop();
            ga.invokeStaticMethod(EmptyUnicodeString.class, "getInstance");

            // stack is TOS - [< osd > item < osd > ""]

            ga.goTo(exit);
            // we'll proceed with ""
        } else if (onEmpty instanceof OnEmpty.ReturnNull) {

            // stack is TOS - [< osd > item < osd > null]
            ga.pop();
            ga.pushNull();

            // stack is TOS - [< osd > item < osd > null]

            ga.goTo(exit);
            // we'll proceed with null

        } else if (onEmpty instanceof OnEmpty.UnwindAndJump) {
            // stack is TOS - [< osd > item < osd > null]
            OnEmpty.UnwindAndJump u = (OnEmpty.UnwindAndJump) onEmpty;
            u.getUnwindStack().push(StringValue.class);
            u.generate(ga);
            u.getUnwindStack().pop();
        } else {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Compile the expression in push mode
     * @param compiler the compiler service for reference to code already generated
     * @param expression the expression to compile
     */
    public abstract void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException;


    /**
     * Method to generate methods in subclasses of specialized expressions compilers to be added to the
     * compiled class along with expressions.
     * @param compiler the compiler service context
     * @param expression the expression being compiled
     * @param cv the asm classWriter object to be used to generate these methods
     */
    public void generateMethod(CompilerService compiler, Expression expression, ClassVisitor cv) {

    }

    /**
     * compileItemFromInt compiles the expression to a primitive long and wraps it in an Int64Value
     * item; an empty result produces null on the stack.
     * @param compiler the compiler service for the expression being compiled
     * @param expression the expression being compiled
     */
    protected final void compileItemFromInt(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        ExpressionCompiler.visitAnnotation(compiler, "compileItemFromInt");

        LabelInfo returnNull = null;
        OnEmpty onEmpty = null;
        // Stack will get a value from compilePrimitive
        // or nothing if exception thrown
        // stack will get a null value if OnEmpty is present

        returnNull = methodInfo.newLabel("returnNull");
        // onEmpty stays null when the expression can never be empty, and then compileToPrimitive
        // generates no null test.
        if(Cardinality.allowsZero(expression.getCardinality())) {
            // Generate the 'empty()' cardinality check
            onEmpty = new OnEmpty.UnwindAndJump(returnNull);
        }
        compileToPrimitive(compiler, expression, Long.TYPE, onEmpty);
        // left TOS - [< osd > item long]

        ga.newInstance(Type.getType(Int64Value.class));
        // Moves the uninitialized Int64Value reference beneath the two-slot long. From [long,
        // new], two dupX2 give [new, new, long, new], and pop leaves [new, new, long]. The
        // constructor then consumes one copy and the long, leaving the initialized item.
        ga.dupX2();
        ga.dupX2();
        ga.pop();
        ga.invokeConstructor(Int64Value.class, long.class);

        // left TOS - [< osd > newInstance < osd > item]

        if(onEmpty != null) {
            // Handle value
            LabelInfo exit = methodInfo.newLabel("exitItemFromInt");
            // The non-empty path skips the null push. Both paths meet at exit with one item
            // reference, which is null for an empty result.
            ga.goTo(exit);

            // Handle null values
            methodInfo.placeLabel(returnNull);

            // left TOS - [< osd > null]
            ga.pushNull();
            // left TOS - [< osd > null]

            // Merge
            methodInfo.placeLabel(exit);

            // left TOS - [< osd > item]
        }
    }

    /**
     *  Append a debugging annotation into the generated code.
     *  Annotations are added only while the compiler.isDebugByteCode() flag is true, to prevent adding annotations
     *  into production code.  The generated code also passes the message to ByteCodeTrace at run time.
     *  @param compiler the compile context in use
     *  @param message the code annotation to add to the generated code
     *
     */
    public static void visitAnnotation(CompilerService compiler, String message) {

        // Without the debug flag nothing is emitted, so the generated bytecode is unchanged.
        if(compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.addComment(compiler, message);
            ga.push(message);
            ga.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);

        }
    }



    public static void printStackTop(CompilerService compiler) {
        if(compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            // The top value is duplicated so it survives. toString is called on it, so the top
            // must not be null when this runs.
            ga.dup();
            ga.invokeInstanceMethod(Object.class, "toString");
            ga.push("STACK top:");
            // Swapping makes the label the receiver of concat, so the message reads label first,
            // then value.
            ga.swap();
            ga.invokeInstanceMethod(String.class, "concat", String.class);
            ga.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);
        }
    }


    /**
     * Allocate a static variable to hold a reference to the given object, and generate code
     * that loads it onto the stack. A null value pushes null.
     * @param compiler the compile session context
     * @param value the value to define as a static variable
     */
    public static void allocateStatic(CompilerService compiler, Object value) {

        // A null value allocates no static field.
        if(value == null) {
            compiler.getCurrentGenerator().pushNull();
        } else {
            CompilerService.StaticVariableInfo varInfo = compiler.allocateStaticVariableInfo(value);
            compiler.getCurrentGenerator().getStatic(Type.getType(compiler.getCurrentClass().getTypeDescriptor()), varInfo.name,
                    Type.getType(varInfo.classVar));
        }
    }

    /**
     *  Verify the bytecode generated for a class.
     *  Validation is done using asm's built-in bytecode verifier.  If there is a problem found in the generated
     *  bytecode, the verifier output is written to standard error and to the file ByteCodeOutput.txt,
     *  and an IllegalStateException is thrown.
     *  @param cw the class writer holding the generated class
     *  @param expression the name of the object being verified, used in the output
     *  @param debugByteCode verification is only done when this is true
     */
    public static void verify(ClassWriter cw, String expression, boolean debugByteCode) {
        if(debugByteCode) {
            StringWriter sw = new StringWriter();
            CheckClassAdapter.verify(new ClassReader(cw.toByteArray()), false, new PrintWriter(sw));
            // Any verifier output counts as failure. The file is written in the working directory
            // and replaced on each failure, and a failure to write it does not stop the exception.
            if (sw.toString().length() != 0) {
                System.err.println("Verify Output for "+ expression + ":");
                try {
                    BufferedWriter out = new BufferedWriter(new FileWriter("ByteCodeOutput.txt"));
                    out.write(sw.toString());
                    out.close();
                } catch (IOException e) {
                    System.out.println("Exception ");
                }
                System.err.println(sw);
                throw new IllegalStateException("Bytecode failed verification");
            }
        }
    }

    /**
     * Add line number information to the class to support line by line debugging of compiled expressions.
     * Nothing is added if the line is the same as the most recently recorded one.
     * @param compiler the compiler instance to operate on
     * @param ga the generator to add the line number to
     * @param compilableExpression the expression whose line number is recorded
     */
    public static void visitLineNumber(CompilerService compiler, Generator ga, Expression compilableExpression) {
        int line = compilableExpression.getLocation().getLineNumber();
        // Consecutive expressions on the same line record only one entry.
        if(line != compiler.mostRecentLineNumber) {
            Label start = ga.newLabel();
            ga.visitLabel(start);
            ga.visitLineNumber(line, start);
            compiler.mostRecentLineNumber = line;
        }
    }

}
