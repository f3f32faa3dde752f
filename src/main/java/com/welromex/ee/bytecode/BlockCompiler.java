/*
 * Generates bytecode for a Block, whose result is the results of its child operands concatenated
 * in order. In push mode each child is compiled to push, one after another. In iterator mode, an
 * empty block yields the empty iterator and a single child is compiled directly. With two or more
 * children, a subclass of AbstractBlockIterator is generated once per expression and cached
 * through the compiler service. At run time that class is instantiated and initialised with the
 * child count and the current context. The generated class has a no-argument constructor and a
 * getNthChildIterator(int) method, whose table switch returns the compiled iterator for child n,
 * or null for an index out of range.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.commons.TableSwitchGenerator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.AbstractBlockIterator;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.tree.iter.EmptyIterator;

/**
 * Compiler of Block expressions
 */

public class BlockCompiler extends ToIteratorCompiler {

    /**
     * Compile code to generate a sequence valued expression in one invocation.
     *
     * @param compiler   the Compiler object holding context information
     * @param expression the expression to be generated into Java bytecode
     * @throws CannotCompileException if the expression cannot be compiled
     */

    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Children are compiled in operand order, so their output is pushed in the block's
        // sequence order.
        Operand[] children = ((Block) expression).getOperanda();
        visitAnnotation(compiler, "BlockCompiler-Push");
        for (Operand o : children) {
            compiler.compileToPush(o.getChildExpression());
        }
    }

    /**
     * Compile code delivering an iterator over the concatenated results of the block's children
     *
     * @param compiler   the CompilerService object holding context information
     * @param expression the Expression to be compiled
     * @throws CannotCompileException if there is an error during compilation to bytecode
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Operand[] children = (((Block) expression).getOperanda());
        visitAnnotation(compiler, "BlockCompiler-Itr");

        // Zero or one child needs no generated class: these two cases produce the iterator inline.
        if (children.length == 0) {
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");

        } else if (children.length == 1) {
            compiler.compileToIterator(children[0].getChildExpression());

        } else {
            visitLineNumber(compiler, ga, expression);
            // The generated class is looked up per expression, so compiling the same block again
            // reuses the class rather than generating a new one.
            Class<?> blockIterator = compiler.getCompiledClass(expression);
            if (blockIterator == null) {
                blockIterator = generateBlockIterator(compiler, expression);
                compiler.setCompiledClass(expression, blockIterator);
            }
            // allocateStatic pushes the generated Class object, and newInstance runs the
            // no-argument constructor built by makeInitMethod.
            allocateStatic(compiler, blockIterator);
            ga.invokeInstanceMethod(Class.class, "newInstance");
            // The instance is kept in a local so it can be loaded again after the init call, which
            // leaves it on the stack as the result of the expression.
            int compiledBlockVar = methodInfo.allocateLocal(AbstractBlockIterator.class);
            ga.storeLocal(compiledBlockVar);
            ga.loadLocal(compiledBlockVar);
            ga.checkClass(AbstractBlockIterator.class);
            ga.push(children.length);

            compiler.generateGetContext();
            ga.invokeInstanceMethod(AbstractBlockIterator.class, "init", int.class, XPathContext.class);
            ga.loadLocal(compiledBlockVar);
            ga.checkClass(AbstractBlockIterator.class);
        }
    }

    private Class<? extends AbstractBlockIterator> generateBlockIterator(CompilerService compiler,
                                                                         final Expression expression)
            throws CannotCompileException {
        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;
        // The unique number gives every generated block iterator class a distinct name.
        String className = "gen_CompiledBlockIterator_" + CompilerService.getUniqueNumber();

        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(expression.getLocation().getSystemId(), null);

        // class file version 49, public access
        cv.visit(49, 1, className, null,
                "net/sf/saxon/expr/instruct/AbstractBlockIterator",
                new String[0]);

        // Making this class the current one means the child compilations inside
        // makeNextIteratorMethod are emitted into it.
        compiler.pushNewClassInfo(className, AbstractBlockIterator.class, cw);
        makeInitMethod(cv);
        makeNextIteratorMethod(compiler, expression, cv);
        cv.visitEnd();
        // The class is verified before it is defined and returned; the line number in the label
        // ties any error report to the block's source location.
        verify(cw, "BlockIterator at line " + expression.getLocation().getLineNumber(), compiler.isDebugByteCode());
        return (Class<? extends AbstractBlockIterator>) compiler.makeClass(cw, className);

    }

    /**
     * Generate the getNthChildIterator() method
     */

    private void makeNextIteratorMethod(final CompilerService compiler, final Expression expression, ClassVisitor cv) throws CannotCompileException {

        final Operand[] children = ((Block) expression).getOperanda();
        Method m = Method.getMethod("net.sf.saxon.om.SequenceIterator getNthChildIterator(int)");
        visitAnnotation(compiler, "BlockCompiler - nthIterator");
        final Generator ga = new Generator(1, m, true, cv);
        compiler.getCurrentMethod();
        int contextVar = ga.newLocal(Type.getType(XPathContext.class));
        // pushNewMethodInfo makes the new generator current, so compiler.compileToIterator in each
        // switch case emits code into getNthChildIterator. popCurrentMethodInfo at the end
        // restores the enclosing method.
        compiler.pushNewMethodInfo(ga, false, contextVar, -1);
        visitLineNumber(compiler, ga, expression);
        ga.loadThis();
        // The context field inherited from AbstractBlockIterator is loaded onto the stack before
        // initNewMethod sets up the method, and contextVar was registered above as the method's
        // context local.
        ga.getField(Type.getType(AbstractBlockIterator.class), "context", Type.getType(XPathContext.class));

        compiler.initNewMethod(ga, true);
        // generateCase cannot throw the checked CannotCompileException, so the exception is
        // wrapped in IllegalStateException here and unwrapped around tableSwitch below.
        TableSwitchGenerator tabSwitch = new TableSwitchGenerator() {
            @Override
            public void generateCase(int key, Label end) {
                Expression child = ((Block) expression).getOperanda()[key].getChildExpression();
                try {
                    visitAnnotation(compiler, "BlockCompiler - operand " + key);
                    compiler.compileToIterator(child);
                    ga.goTo(end);
                } catch (CannotCompileException fail) {
                    throw new IllegalStateException(fail);
                }
            }

            @Override
            public void generateDefault() {
                visitAnnotation(compiler, "BlockCompiler - default ");
                ga.pushNull();
            }
        };

        // Keys run from 0 to n-1, one for each child. For example, a three-child block has keys 0,
        // 1 and 2, and an argument of 3 falls to the default, which returns null.
        int[] states = new int[children.length];
        for (int i = 0; i < children.length; i++) {
            states[i] = i;
        }

        // The int argument, the child index, is the switch selector. Each case leaves one iterator
        // on the stack for returnValue.
        ga.loadArg(0);
        try {
            ga.tableSwitch(states, tabSwitch);
        } catch (IllegalStateException err) {
            if (err.getCause() instanceof CannotCompileException) {
                // Only a wrapped CannotCompileException is unwrapped and rethrown as itself; any
                // other IllegalStateException propagates unchanged.
                throw (CannotCompileException) err.getCause();
            } else {
                throw err;
            }
        }
        ga.returnValue();

        try {
            // An exception from endMethod is printed instead of thrown, so generation goes on and
            // the method info is still popped.
            ga.endMethod();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("*** end method failed");
        }
        compiler.popCurrentMethodInfo();
    }

    /**
     * The constructor only calls the AbstractBlockIterator no-argument constructor. The instance
     * gets its child count and context later, through init.
     */
    private void makeInitMethod(ClassVisitor cv) {
        Method m = Method.getMethod("void <init> ()");
        final Generator ga = new Generator(1, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(AbstractBlockIterator.class), m);
        ga.returnValue();
        ga.endMethod();
    }

}
