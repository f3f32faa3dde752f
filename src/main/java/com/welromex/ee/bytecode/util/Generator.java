package com.welromex.ee.bytecode.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

import java.lang.reflect.Modifier;

/**
 * Tools for generating Java Bytecode
 *
 * <p>
 * A subclass of {@link GeneratorAdapter}
 */
public class Generator extends GeneratorAdapter {

    /**
     * Exception names use the JVM internal form with slashes, as a method's throws clause in a
     * class file requires.
     */
    private static final String[] exceptionList =new String[] {"net/sf/saxon/trans/XPathException"};

    /**
     * Creates a <code>Generator </code> object and generates the initial method header for the compiled code.
     *
     * @param access    Access bits from {@link Opcodes}
     * @param method    The ASM Method that we are creating/generating
     * @param throwsXPathException Whether the generated method declares that it throws XPathException
     * @param theVisitor The ClassVisitor to which the method is added
     */
    public Generator(int access, Method method, boolean throwsXPathException, ClassVisitor theVisitor)
    {
        // No generic signature is written. The throws clause lists XPathException only when the
        // flag is set.
        super(Opcodes.ASM4, theVisitor.visitMethod(access, method.getName(), method.getDescriptor(), null,
                                                   throwsXPathException ? exceptionList : null), access,
              method.getName(), method.getDescriptor());
    }

    /**
     * instanceOf consumes the reference and leaves 1 or 0, and NE branches on 1. A null reference
     * gives 0, so it never branches.
     */
    public void ifInstance(Class theClass, LabelInfo label) {
        instanceOf(Type.getType(theClass));
        ifZCmp(NE, label.label());
    }

    /**
     * Branches when the object is not an instance, including when it is null.
     */
    public void ifNotInstance(Class theClass, LabelInfo label) {
        instanceOf(Type.getType(theClass));
        ifZCmp(EQ, label.label());
    }

    /**
     * Generate a goTo instruction to the specified LabelInfo object
     *
     * @param labelInfo The label to which control should be transferred
     */
    public void goTo(LabelInfo labelInfo) {
        goTo(labelInfo.label());
    }

    /**
     * Pushes the <code>NULL</code> reference on to the Stack
     */
    public void pushNull() {
        //We overload String here to do this (see ASM code for GeneratorAdapter)
        push((String) null);
    }

    /**
     * Generate a ifTrue instruction to the specified LabelInfo object
     *
     * @param label The label to which control should be transferred if the Stack value is true
     */
    public void ifTrue(LabelInfo label) {
        // Consumes an int; any nonzero value counts as true.
        ifZCmp(NE, label.label());
    }

    /**
     * Generate a iffalse instruction to the specified LabelInfo object
     *
     * @param label The label to which control should be transferred if the Stack value is false
     */
    public void ifFalse(LabelInfo label) {
        ifZCmp(EQ, label.label());
    }

    /**
     * Generate a <code>IF_ACMPEQ</code> instruction to the specified Label object.
     * This branches to the label if the preceding two objects on the stack are the
     * same object (not Object.equals); typically one or other is null.
     *
     * @param label The label to which control should be transferred if the Stack value is true
     */
    public void ifSameObject(LabelInfo label) {
        // Consumes both references and compares identity only.
        mv.visitJumpInsn(Opcodes.IF_ACMPEQ, label.label());
    }

    /**
     * Generate a <code>IF_ACMPNE</code> instruction to the specified Label object.
     * This branches to the label if the preceding two objects on the stack are not the
     * same object (not Object.equals); typically one or other is null.
     *
     * @param label The label to which control should be transferred if the Stack value is true
     */
    public void ifNotSameObject(LabelInfo label) {
        mv.visitJumpInsn(Opcodes.IF_ACMPNE, label.label());
    }


    /**
     * CHECKCAST applies only to reference types. At run time it passes null and throws
     * ClassCastException for a value of another class.
     */
    public void checkClass(Class theClass) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot do checkClass against a primitive type");
        }
        checkCast(Type.getType(theClass));
    }


    /**
     * Add a comment by inserting a NamedLabel with an '%' prefix
     *
     * @param compiler The CompilerService object
     * @param message  The message
     */
    public void addComment(CompilerService compiler, String message) {
        // Emitted only in debug mode. No branch targets this label; it only carries the message in
        // its name.
        if (compiler.isDebugByteCode()) {
            NamedLabel label = new NamedLabel();
            label.setName("%" + message);
            super.visitLabel(label);
        }
    }

    /**
     * Show a message (Java version)
     *
     * @param compiler The CompilerService object
     * @param message  The message to be shown
     */
    public void showMessage(CompilerService compiler, String message) {
        if (compiler.isDebugByteCode()) {
            // The message is pushed through the compiler's current generator but the call is
            // emitted through this one, so both must be the same generator.
            Generator ga = compiler.getCurrentGenerator();
            ga.push(message);
            this.invokeStaticMethod(ByteCodeTrace.class, "showMessage", String.class);

        }
    }

    /**
     * Show a variable (Java version)
     *
     * @param compiler The CompilerService object
     * @param label    The message to be shown
     */
    public void showObject(CompilerService compiler, String label) {
        // The value on top is left in place. [v] becomes [v, label, v] after dup, push and swap,
        // and the next dup makes a copy for the null test.
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();

            ga.dup();
            ga.push(label);
            ga.swap();

            // Now handle the case where we have a null value on the stack

            ga.dup();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            // Fresh labels are created on each call, so this can be used repeatedly in one method
            // without marking a label twice.
            LabelInfo nullLab = methodInfo.newLabel("nullCheck");
            LabelInfo exitLab = methodInfo.newLabel("exitShowObject");

            // ifNull consumes the copy. On the non-null path, [v, label, v] becomes [v, label,
            // text], and the trace call consumes two values, leaving [v].
            ga.ifNull(nullLab.label());
            ga.invokeInstanceMethod(Object.class, "toString");
            this.invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
            ga.goTo(exitLab);

            // On the null path, the null is replaced by the string "null" because toString on it
            // would throw NullPointerException. Both paths end with [v].
            methodInfo.placeLabel(nullLab);
            // Remove the null value from the stack
            ga.pop();
            ga.push("null");
            this.invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);

            methodInfo.placeLabel(exitLab);
        }
    }

    /**
     * Show an object variable (Java version)
     *
     * @param compiler The CompilerService object
     * @param name     The name to be shown with the variable
     * @param slot     The slot of the variable to be shown
     */
    public void showObjectVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            // Works for both arguments and locals. The value must not be null, because toString is
            // invoked on it without a check.
            ga.loadArgOrLocal(slot);
            ga.invokeInstanceMethod(Object.class, "toString");
            this.invokeStaticMethod(ByteCodeTrace.class, "showObjectVariable", String.class, String.class);
        }
    }

    /**
     * Show a long variable (Java version)
     *
     * @param compiler The CompilerService object
     * @param name     The name to be shown with the variable
     * @param slot     The slot of the variable to be shown
     */
    public void showLongVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            // loadLocal rejects slot numbers below firstLocal, so only locals can be shown here,
            // not arguments. The slot must hold a long.
            ga.loadLocal(slot);
            this.invokeStaticMethod(ByteCodeTrace.class, "showLongVariable", String.class, Long.TYPE);
        }
    }

    /**
     * Show an integer variable (Java version)
     *
     * @param compiler The CompilerService object
     * @param name     The name to be shown with the variable
     * @param slot     The slot of the variable to be shown
     */
    public void showIntVariable(CompilerService compiler, String name, int slot) {
        if (compiler.isDebugByteCode()) {
            Generator ga = compiler.getCurrentGenerator();
            ga.push(name);
            // As for longs, only a local may be used here, and the slot must hold an int.
            ga.loadLocal(slot);
            this.invokeStaticMethod(ByteCodeTrace.class, "showIntVariable", String.class, Integer.TYPE);
        }
    }

    /**
     * Load a static field of type fieldClass. Load the fieldName field
     * from the class referenced by theClass. This should generate the GETSTATIC Bytecode
     *
     * @param theClass   The class referenced
     * @param fieldName  The field name
     * @param fieldClass The field class
     */
    public void getStaticField(Class theClass, String fieldName, Class fieldClass) {
        this.getStatic(Type.getType(theClass), fieldName, Type.getType(fieldClass));
    }

    /**
     * Generate a static method call
     *
     * @param theClass   The class containing the static method
     * @param methodName The name of the (static) method, parameter and return types are determined by reflection
     */
    public void invokeStaticMethod(Class<?> theClass, String methodName, Class... parameterTypes) {
        try {
            // getMethod finds only public methods, including inherited ones, with exactly these
            // parameter types.
            java.lang.reflect.Method rMethod = theClass.getMethod(methodName, parameterTypes);

            // A non-static match is treated as missing, so it ends in the same AssertionError.
            if (!Modifier.isStatic(rMethod.getModifiers() & Modifier.STATIC)) {
                throw new NoSuchMethodException();
            } else {
                // The owner in the instruction is theClass, not the method's declaring class.
                this.invokeStatic(Type.getType(theClass), Method.getMethod(rMethod));
            }
        } catch (NoSuchMethodException e) {
            throw new AssertionError("Generating call on non-existent method "
                                         + methodName + " in class " + theClass.getName());
        }
    }

    /**
     * Generate a method call to an instance method: this generates INVOKEVIRTUAL, or, if the method
     * declaring class is an interface, INVOKEINTERFACE
     *
     * @param theClass   Class containing the (non-static) method call. This must not be a primitive type.
     * @param methodName The name of the (non-static) method, parameter and return types are determined by reflection
     */
    public void invokeInstanceMethod(Class<?> theClass, String methodName, Class... parameterTypes) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot invoke instance methods on a primitive type");
        }

        try {

            final java.lang.reflect.Method method = theClass.getMethod(methodName, parameterTypes);

            if (Modifier.isStatic(method.getModifiers() & Modifier.STATIC)) {
                throw new NoSuchMethodException("Method " + methodName + " is static");
            } else {
                // The choice of INVOKEINTERFACE depends on theClass, not on where the method is
                // declared. For example, Object.class with "toString" gives INVOKEVIRTUAL.
                if (theClass.isInterface()) {
                    this.invokeInterface(Type.getType(theClass), Method.getMethod(method));
                } else {
                    this.invokeVirtual(Type.getType(theClass), Method.getMethod(method));
                }
            }
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Generate a field access to a field of this class
     *
     * @param theClass  The declaring class
     * @param fieldName The field name
     */
    public void getInstanceField(Class theClass, String fieldName) {
        try {
            // Consumes the object reference on the stack. getField finds only public fields and
            // supplies the field's type.
            this.getField(Type.getType(theClass), fieldName, Type.getType(theClass.getField(fieldName).getType()));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Generates a default constructor
     *
     * @param theClass The class for which to generate the default constructor
     */
    public void invokeDefaultConstructor(Class<?> theClass) {
        // NEW leaves an uninitialized reference. DUP keeps a copy because INVOKESPECIAL consumes
        // one, so one initialized object remains. The class needs a public no-argument
        // constructor.
        this.newInstance(Type.getType(theClass));
        this.dup();
        try {
            this.invokeConstructor(Type.getType(theClass), Method.getMethod(theClass.getConstructor(EMPTY_CLASS_ARRAY)));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Empty class array
     */
    private final static Class[] EMPTY_CLASS_ARRAY = new Class[0];

    /**
     * Generate the NEW byte code instruction. This creates the Object but the caller is responsible for
     * initializing it, which (a) cannot be done before this instruction has been issues, and (b) must be done
     * before any catch handler that catches an exception thrown by the constructor.
     *
     * @param theClass The class for which the NEW instruction is to be issues
     */
    public void newInstance(Class theClass) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot instantiate a primitive type");
        }

        this.newInstance(Type.getType(theClass));
    }

    /**
     * Issue the INVOKESPECIAL instruction to invoke a constructor. The caller is responsible for
     * preparing the object and pushing it onto the stack prior to issuing this instruction.
     *
     * @param theClass       The class whose constructor is to be called
     * @param parameterTypes The parameter types of the constructo
     */
    public void invokeConstructor(Class<?> theClass, Class<?>... parameterTypes) {
        if (theClass.isPrimitive()) {
            throw new AssertionError("Cannot instantiate a primitive type");
        }
        try {
            // The constructor must be public and match parameterTypes exactly. The stack must hold
            // the uninitialized reference followed by the arguments.
            this.invokeConstructor(Type.getType(theClass),
                                   Method.getMethod(theClass.getConstructor(parameterTypes)));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Allocates a new local slot for a local variable of the specified class
     *
     * @param theClass The class to be used to find the type of slot required
     * @return An integer index representing the position of the local variable on the method local stack
     */
    public int newLocal(Class<?> theClass) {
        return this.newLocal(Type.getType(theClass));
    }


    /**
     * Loads a local variable from the supplied index onto the Stack
     *
     * @param local the local (slot) number.
     */
    @Override
    public void loadLocal(int local) {
        // Slots below firstLocal hold the parameters, so they are refused here; use loadArgOrLocal
        // for those.
        checkLocal(local);
        super.loadLocal(local);
    }

    public void loadArgOrLocal(int slot) {
        // Parameter slots go to loadArg and the rest to loadLocal, so this never trips checkLocal.
        if (slot < firstLocal) {
            loadArg(slot);
        } else {
            loadLocal(slot);
        }
    }

    /**
     * Store the value from the TOS into the locala variable with the index supplied.
     *
     * @param local the local number
     */
    @Override
    public void storeLocal(int local) {
        // Stores into parameter slots must go through storeArgOrLocal.
        checkLocal(local);
        super.storeLocal(local);
    }

    public void storeArgOrLocal(int slot) {
        if (slot < firstLocal) {
            storeArg(slot);
        } else {
            storeLocal(slot);
        }
    }

    /**
     * Find the type to which a (local) slot number is allocated
     * @param local The slot number
     * @return A {@link Type} object representing the type of the slot
     */
    @Override
    public Type getLocalType(int local) {
        checkLocal(local);
        return super.getLocalType(local);
    }

    /**
     * Checks that the value of a slot number is not less than the first local (slot) number
     *
     * @param local The slot number to be checked
     */
    private void checkLocal(int local) {
        if (local < firstLocal) {
            throw new IllegalArgumentException("local (" + local + ") is < firstLocal (" + firstLocal +")");
        }
    }

    /**
     * Visits a try-catch block.
     *
     * @param start   the beginning of the exception handler's scope (inclusive).
     * @param end     the end of the exception handler's scope (exclusive).
     * @param handler the beginning of the exception handler's code.
     * @param type    the internal name of the type of exceptions handled by the handler, or
     *                <tt>null</tt> to catch any exceptions (for "finally" blocks).
     * @throws IllegalArgumentException if one of the labels has already been visited by this visitor (by the
     *                                  {@link #visitLabel visitLabel} method).
     */
    public void visitTryCatchBlock(LabelInfo start, LabelInfo end, LabelInfo handler, String type) {
        // Marking the three labels as used makes checkLabels fail if any of them is never placed.
        start.isUsed = true;
        end.isUsed = true;
        handler.isUsed = true;
        this.visitTryCatchBlock(start.label(), end.label(), handler.label(), type);
    }

    /**
     * Concatenate n strings.
     *
     * @param n The number of strings on the stack that are to be concatenated
     */
    public void concatenateStrings(int n) {
        // Concatenates the top n strings in stack order, deepest first, and leaves one String. An
        // n of 0 pushes nothing, and an n of 1 leaves the single string as it is.
        switch (n) {
            case 0:
            case 1:
                break;
            // Example [a, b]: swap gives [b, a]; NEW gives [b, a, sb]; dupX2 gives [sb, b, a, sb];
            // swap gives [sb, b, sb, a]; the constructor takes a, leaving [sb, b]; append b gives
            // [sb]; toString gives "ab".
            case 2: {
                swap();
                newInstance(StringBuilder.class);
                dupX2();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
            }
            break;
            // Example [a, b, c]: dupX2 and pop give [c, a, b]; swap gives [c, b, a]. An empty
            // builder then appends a, b and c in turn, each brought up by a swap, giving "abc".
            case 3: {
                dupX2();
                pop();
                swap();
                newInstance(StringBuilder.class);
                dup();
                invokeConstructor(StringBuilder.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                swap();
                invokeInstanceMethod(StringBuilder.class, "append", String.class);
                invokeInstanceMethod(Object.class, "toString");
            }
            break;
            // Example with n = 4 and [a, b, c, d]: the builder starts as "d". Each pass swaps the
            // next string up and inserts it at index 0, giving "cd", then "bcd", then "abcd".
            default: {
                newInstance(StringBuilder.class);
                dupX1();
                swap();
                invokeConstructor(StringBuilder.class, String.class);
                // Each insert returns the builder, so every pass ends with the builder on top.
                for (int i = 1; i < n; i++) {
                    swap();
                    push(0);
                    swap();
                    invokeInstanceMethod(StringBuilder.class, "insert", Integer.TYPE, String.class);
                }
                invokeInstanceMethod(Object.class, "toString");
            }
            break;
        }
    }


}
