/*
 * Generates JVM bytecode through ASM for an expression that evaluates a select expression and then
 * an action expression once for each of its items. It can emit that code either as an iterator or
 * in push mode. In iterator mode, a context-free SlashExpression whose step is an axis becomes a
 * MappingIterator driven by a generated axis-mapping class. Every other case becomes a
 * ContextMappingIterator, which is fed by a new minor context whose current iterator is a
 * FocusTrackingIterator over the select result. Each mapping class is generated, verified, loaded
 * and instantiated at compile time, and then loaded by the calling code as a static constant. Push
 * mode instead emits an inline loop that advances the focus iterator and pushes the action for
 * each item.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledAxisMappingFunction;
import com.welromex.ee.bytecode.map.CompiledContextMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.AxisIterator;

public class SlashExpressionCompiler extends ToIteratorCompiler {
    @Override
    @SuppressWarnings({"unchecked"})
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        // A ForEach with a separator expression is refused here, before any bytecode is emitted,
        // so the current method receives no partial code for it.
        if (expression instanceof ForEach && ((ForEach)expression).getSeparatorExpression() != null) {
            throw new CannotCompileException("Separator attribute", true);
        }

        // The casts assume that every expression routed to this compiler is a
        // ContextSwitchingExpression.
        Expression start = ((ContextSwitchingExpression)expression).getSelectExpression();
        Expression step = ((ContextSwitchingExpression)expression).getActionExpression();
        Generator generator = compiler.getCurrentGenerator();

        visitAnnotation(compiler, "SlashExpressionCompiler-Iterator");
        visitLineNumber(compiler, generator, expression);

        // All three tests must hold for the fast path, because MappingIterator hands each item
        // straight to the axis function and the step then never sees a context object.
        if (expression instanceof SlashExpression && ((SlashExpression)expression).isContextFree() && step instanceof AxisExpression) {

            // use MappingIterator with a compiled axis mapping function for a
            // context-free path whose step is an axis expression.
            // This avoids allocating a "minor" context.

            generator.newInstance(MappingIterator.class);
            // The dup keeps a second reference to the uninitialised MappingIterator, so one copy
            // is consumed by invokeConstructor and the other remains as the result; the start
            // iterator and the function are then pushed in constructor-argument order.
            generator.dup();
            compiler.compileToIterator(start);
            // The mapping class is built and instantiated now, while compiling, and allocateStatic
            // emits code that loads that one instance as the second constructor argument.
            CompiledAxisMappingFunction axisFunction = generateAxisMappingFunction(compiler, (AxisExpression)step);
            allocateStatic(compiler, axisFunction);
            generator.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);

        } else {

            // General case: create a minor context whose current iterator tracks the
            // select expression, and map each item with a compiled context mapping function.

            generator.newInstance(ContextMappingIterator.class);
            // The function is pushed before the context, matching the
            // ContextMappingIterator(ContextMappingFunction, XPathContext) constructor order.
            generator.dup();
            CompiledContextMappingFunction contextMapFunc = generateMappingFunction(compiler, ((ContextSwitchingExpression)expression).getActionExpression());
            allocateStatic(compiler, contextMapFunc);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
            generator.dup();
            // Wrapping the start iterator in a FocusTrackingIterator lets the minor context expose
            // the current item and its position to the mapped step.
            generator.newInstance(FocusTrackingIterator.class);
            generator.dup();
            compiler.compileToIterator(start);
            generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);
            generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);
            generator.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);

        }
    }

    /**
     * Builds a subclass of CompiledContextMappingFunction whose map(XPathContext) method holds the
     * step compiled as an iterator. The method then returns a fresh instance of that subclass.
     * Because the step's code goes into a separate class and method, the stack of the method that
     * called this is left as it was.
     */
    public static CompiledContextMappingFunction generateMappingFunction(CompilerService compiler, Expression step) throws CannotCompileException {
        compiler.checkMaxClassesLimit();

        ClassWriter classWriter = new ClassWriter(compiler.getFlags());
        ClassVisitor classVisitor = classWriter;
        // The unique-number suffix gives each generated class a distinct name, so several paths in
        // one compilation never collide.
        String className = "gen_SlashContextMappingFunction_" + CompilerService.getUniqueNumber();
        // Later visits go through the possibly wrapped classVisitor, while the underlying
        // classWriter is what gets verified and turned into a class.
        classVisitor = compiler.makeAnnotatedTraceClassVisitor(classVisitor, className);
        classVisitor.visitSource(step.getLocation().getSystemId(), null);
        classVisitor.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className,
                null,
                "com/welromex/ee/bytecode/map/CompiledContextMappingFunction",
                new String[]{});

        compiler.pushNewClassInfo(className, CompiledContextMappingFunction.class, classWriter);

        // Generate the 'init' method...

        Method m = Method.getMethod("void <init> ()");
        // The public no-argument constructor only calls the superclass constructor; the reflective
        // newInstance call at the end depends on it.
        Generator g = new Generator(Opcodes.ACC_PUBLIC, m, false, classVisitor);
        g.loadThis();
        g.invokeConstructor(Type.getType(CompiledContextMappingFunction.class), m);
        g.returnValue();
        g.endMethod();

        // Generate the 'map' method...

        m = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.expr.XPathContext)");
        visitAnnotation(compiler, "SlashExpressionCompiler - map");
        g = new Generator(Opcodes.ACC_PUBLIC, m, true, classVisitor);
        // This makes map the current method, so compileToIterator(step) emits into g, and
        // popCurrentMethodInfo afterwards restores the caller's method.
        compiler.pushNewMethodInfo(g, true, 0, -1);

        // Now compile the code to process each item...
        visitLineNumber(compiler, g, step);
        // The iterator that the step leaves on the stack is what map returns.
        compiler.compileToIterator(step);
        g.returnValue();
        g.endMethod();

        // Wrap up.
        compiler.popCurrentMethodInfo();
        classVisitor.visitEnd();
        // The description passed to verify names the step's line number, which identifies the
        // generated class if verification reports a problem.
        verify(classWriter, "Step expression at line " + step.getLocation().getLineNumber(), compiler.isDebugByteCode());
        Class compiledClass = compiler.makeClass(classWriter, className);
        try {
            // Any reflective failure is printed and rethrown as a CannotCompileException tied to
            // the step.
            return (CompiledContextMappingFunction)compiledClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CannotCompileException(step, e.getMessage());
        }
    }

    /**
     * Same scheme as generateMappingFunction, but map(Item) returns an AxisIterator computed
     * directly from the item, so no XPathContext is involved.
     */
    private static CompiledAxisMappingFunction generateAxisMappingFunction(CompilerService compiler, AxisExpression step)
            throws CannotCompileException {
        compiler.checkMaxClassesLimit();

        ClassWriter classWriter = new ClassWriter(compiler.getFlags());
        ClassVisitor classVisitor = classWriter;
        String className = "gen_AxisMappingFunction_" + CompilerService.getUniqueNumber();
        classVisitor = compiler.makeAnnotatedTraceClassVisitor(classVisitor, className);
        classVisitor.visitSource(step.getLocation().getSystemId(), null);

        classVisitor.visit(
                Opcodes.V1_5,
                Opcodes.ACC_PUBLIC,
                className,
                null,
                "com/welromex/ee/bytecode/map/CompiledAxisMappingFunction",
                new String[]{});

        compiler.pushNewClassInfo(className, CompiledAxisMappingFunction.class, classWriter);

        // Generate the 'init' method...

        Method m = Method.getMethod("void <init> ()");
        Generator g = new Generator(Opcodes.ACC_PUBLIC, m, false, classVisitor);
        g.loadThis();
        g.invokeConstructor(Type.getType(CompiledAxisMappingFunction.class), m);
        g.returnValue();
        g.endMethod();

        // Generate the 'map' method...

        m = Method.getMethod("net.sf.saxon.tree.iter.AxisIterator map(net.sf.saxon.om.Item)");
        visitAnnotation(compiler, "SlashExpressionCompiler - axisMap");
        g = new Generator(Opcodes.ACC_PUBLIC, m, true, classVisitor);
        compiler.pushNewMethodInfo(g, false, 0, -1);

        // Now compile the code to process each item...
        visitLineNumber(compiler, g, step);
        // The Item argument of map is the node from which the axis is iterated; checkClass casts
        // the result to match the declared AxisIterator return type.
        g.loadArg(0);
        AxisExpressionCompiler.iterate(compiler, step.getAxis(), step.getNodeTest());
        g.checkClass(AxisIterator.class);
        g.returnValue();
        g.endMethod();

        // Wrap up.
        compiler.popCurrentMethodInfo();
        classVisitor.visitEnd();
        verify(classWriter, "Step expression at line " + step.getLocation().getLineNumber(), compiler.isDebugByteCode());
        Class compiledClass = compiler.makeClass(classWriter, className);
        try {
            return (CompiledAxisMappingFunction)compiledClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CannotCompileException(step, e.getMessage());
        }
    }

    /**
     * Emits an inline loop in the current method instead of building an iterator object.
     */
    @Override
    public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
        if (expression instanceof ForEach && ((ForEach)expression).getSeparatorExpression() != null) {
            throw new CannotCompileException("Separator attribute", true);
        }

        Expression select = ((ContextSwitchingExpression)expression).getSelectExpression();
        Expression action = ((ContextSwitchingExpression)expression).getActionExpression();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "SlashExpressionCompiler-Push");
        visitLineNumber(compiler, generator, expression);

        // The code below modifies the minor context so we have to use newMinorContext
        compiler.generateGetContext();
        generator.invokeInstanceMethod(XPathContext.class, "newMinorContext");
        // The minor context is kept in a local because both setCurrentIterator and the action's
        // context lookups need it after the stack has been consumed.
        int minorContextVar = methodInfo.allocateLocal(XPathContext.class);
        visitAnnotation(compiler, "SlashExpressionCompiler - newMinorContext");
        generator.storeLocal(minorContextVar);

        // Make the action expression refer to this new context

        generator.loadLocal(minorContextVar);
        generator.newInstance(FocusTrackingIterator.class);

        generator.dup();
        compiler.compileToIterator(select);
        generator.invokeConstructor(FocusTrackingIterator.class, SequenceIterator.class);

        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        // The dup shares a single focus iterator: one copy goes into iterVar for the loop's next()
        // calls, and the other is set on the context. Advancing the loop therefore also moves the
        // context item that the action sees.
        generator.dup();
        generator.storeLocal(iterVar);
        generator.invokeInstanceMethod(XPathContext.class, "setCurrentIterator", FocusIterator.class);

        // Set the new context visible for the contained instructions
        methodInfo.pushContextVariableInfo(minorContextVar, false);

        // Generate a loop to process all the items

        LabelInfo forEachDone = methodInfo.newLabel("forEachDone");
        // ifNull consumes the item returned by next(), so a null result ends the loop and a
        // non-null item is dropped. The action reads that item from the minor context instead.
        LabelInfo loop = methodInfo.placeNewLabel("forEachLoop");
        generator.loadLocal(iterVar);
        generator.showObjectVariable(compiler, "forEachSelectIterator", iterVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.ifNull(forEachDone.label());

        visitAnnotation(compiler, "SlashExpressionCompiler - compileAction");
        // The action is compiled while the minor context is the pushed context variable, so its
        // context references resolve to minorContextVar.
        compiler.compileToPush(action);

        generator.goTo(loop);
        methodInfo.placeLabel(forEachDone);

        // The context info is popped and both locals are released only after forEachDone, once no
        // emitted code still refers to them.
        methodInfo.popContextVariableInfo();
        methodInfo.releaseLocal(minorContextVar);
        methodInfo.releaseLocal(iterVar);
    }


}
