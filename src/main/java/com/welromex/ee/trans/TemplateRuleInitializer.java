/*
 * Compiles one template rule on first use instead of up front. TemplateRuleEE.prepareInitializer
 * creates this object, and TemplateRuleEE.initialize calls init and then drops it. On the first
 * call, init compiles the source template and type-checks the body against the rule's context item
 * type and declared result type. It then optimizes the body, allocates binding and local-variable
 * slots, and, for a mode declared streamable, checks streamability. The firstTime flag limits this
 * work to one run, whether it succeeds or fails.
 */
package com.welromex.ee.trans;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.rules.RuleManager;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * Helper class to perform just-in-time compilation of template rules.
 */

public class TemplateRuleInitializer {

    private final Compilation compilation;
    private final XSLTemplate xslTemplate;
    private final ComponentDeclaration decl;
    /**
     * Only the mode name is kept; the Mode object is looked up again at init time through the rule
     * manager.
     */
    private final StructuredQName modeName;
    private final TemplateRuleEE templateRule;
    /**
     * Cleared after success and after failure, so any later call to init returns at once without
     * rethrowing.
     */
    private boolean firstTime = true;

    TemplateRuleInitializer(Compilation comp, ComponentDeclaration decl, TemplateRuleEE templateRule) {
        compilation = comp;
        this.decl = decl;
        this.templateRule = templateRule;
        modeName = templateRule.getMode().getModeName();
        // The cast requires the declaration's source element to be an XSLTemplate; anything else
        // fails here with ClassCastException.
        this.xslTemplate = ((XSLTemplate) decl.getSourceElement());
    }

    /**
     * Synchronized on this initializer, so two threads reaching the rule at once cannot run the
     * compilation twice.
     */
    public synchronized void init() throws XPathException {
        if (firstTime) {
            try {
                xslTemplate.jitCompile(compilation, decl);
                Configuration config = compilation.getConfiguration();
                ExpressionVisitor visitor = new ExpressionVisitor(config);
                visitor.setStaticContext(xslTemplate.getStaticContext());
                ContextItemStaticInfo cisi = new ContextItemStaticInfo(
                        xslTemplate.getContextItemTypeForTemplateRule(templateRule));
                RuleManager mgr = compilation.getPrincipalStylesheetModule().getRuleManager();
                Mode m = mgr.obtainMode(modeName, false);
                // Streaming-oriented optimization is switched on only when the rule's mode is
                // declared streamable.
                visitor.setOptimizeForStreaming(m.isDeclaredStreamable());
                Expression body = templateRule.getBody().typeCheck(visitor, cisi);
                // Type checking uses the default posture, but the optimization at the body-setting
                // step sees the context as striding.
                cisi.setContextPostureStriding();
                TypeHierarchy th = config.getTypeHierarchy();
                // The static check is skipped when the required type is item()*, because every
                // body result already conforms.
                if (!SequenceType.ANY_SEQUENCE.isSameType(templateRule.getRequiredType(), th)) {
                    TypeChecker tc = config.getTypeChecker(false);
                    Supplier<RoleDiagnostic> roleSupplier = () -> new RoleDiagnostic(7, xslTemplate.getDiagnosticId(), 0);
                    body = tc.staticTypeCheck(body, templateRule.getRequiredType(), roleSupplier, visitor);
                }
                templateRule.setBody(ExpressionTool.optimizeComponentBody(body, compilation, visitor, cisi, false));
                SimpleMode.allocateBindingSlotsRecursive(xslTemplate.getPackageData(), m, templateRule.getBody(), m.getDeclaringComponent().getComponentBindings());
                if (compilation.getCompilerInfo().getCodeInjector() != null) {
                    compilation.getCompilerInfo().getCodeInjector().process(templateRule);
                }
                // New slots are numbered after the variables already recorded in the rule's stack
                // frame map.
                ExpressionTool.allocateSlots(templateRule.getBody(), templateRule.getStackFrameMap().getNumberOfVariables(), templateRule.getStackFrameMap());
                if (m.isDeclaredStreamable()) {
                    // Check for streamability
                    List<String> reasons = new ArrayList<>();
                    if (!templateRule.isActuallyStreamable(reasons)) {
                        StringBuilder message = new StringBuilder("Template rule is not streamable");
                        for (String reason : reasons) {
                            // Each reason goes on its own bulleted line beneath the heading, and
                            // the whole message is reported as XTSE3430.
                            message.append("\n  * ").append(reason);
                        }
                        throw new XPathException(message.toString(), "XTSE3430", templateRule);
                    }
                    // An inversion is built only for bodies whose sweep is consuming, after
                    // streamability has been confirmed.
                    if (Streamability.getSweep(templateRule.getBody()) == Sweep.CONSUMING) {
                        templateRule.makeInversion();
                    }
                }
            } catch (XPathException e) {
                // The body is replaced with an ErrorExpression wrapping the failure, so a partly
                // processed body is never left in place.
                templateRule.setBody(new ErrorExpression(new XmlProcessingException(e)));
                firstTime = false;
                throw e;
            }

            firstTime = false;

        }
    }
}
