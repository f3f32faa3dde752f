/*
 * Supplies the FixedElement-specific steps of element compilation by overriding methods of
 * ElementCreatorCompiler: pushing the element name as a compile-time constant, emitting one
 * namespace declaration per active namespace binding, and labelling the generated code with the
 * element's display name.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;

/**
 * <b>FixedElementCompiler</b> handles the compilation of the FixedElement instruction.
 */
public class FixedElementCompiler extends ElementCreatorCompiler {

    @Override
    protected void pushNodeName(CompilerService compiler,
                                Expression expression)
            throws CannotCompileException {
        FixedElement instr = (FixedElement) expression;
        // The name is fixed when the stylesheet is compiled, so it is loaded from a static
        // constant instead of being computed at run time.
        allocateStatic(compiler, instr.getFixedElementName());
    }

    @Override
    protected void outputNamespaceNodes(CompilerService compiler,
                                        Expression expression) {
        FixedElement instr = (FixedElement) expression;
        NamespaceMap nslist = instr.getActiveNamespaces();
        Generator generator = compiler.getCurrentGenerator();
        // A null map emits no namespace calls.
        if (nslist != null) {
            for (NamespaceBinding ns : nslist) {
                // The outputter is reloaded for each binding because every namespace() call
                // consumes it along with its three arguments.
                compiler.generateGetOutputter();
                generator.push(ns.getPrefix());
                generator.push(ns.getURI());
                // Passes 0 as the properties argument of namespace().
                generator.push(0);
                generator.invokeInstanceMethod(Outputter.class, "namespace",
                        String.class, String.class, int.class);
            }
        }
    }

    @Override
    public void identifyExpression(CompilerService compiler, Expression expression, String evalMode) {
        FixedElement instr = (FixedElement) expression;
        NodeName name = instr.getFixedElementName();
        visitAnnotation(compiler, "FixedElement-" + name.getDisplayName());
    }

}
