package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;

import java.util.List;

import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * <p>A TemplateRule represents a rule in the Rule Manager.</p>
 * <p>A TemplateRule is typically created for each xsl:template declaration
 * in an XSLT stylesheet.</p>
 * <p>A TemplateRule comprises a pattern (the match expression in the xsl:template
 * declaration), a priority, a rank (indicating its position in the sequence of declarations),
 * a template (the implementation of the rule), and properties used in streaming</p>
 */

public class TemplateRuleEE extends TemplateRule {

    private boolean declaredStreamable;
    /**
     * A non-null initializer means the body has not been compiled yet. It is cleared after the
     * first successful initialize.
     */
    private TemplateRuleInitializer initializer = null;

    /**
     * Built on first demand and cached from then on.
     */
    private ComponentInversion inversion;


    /**
     * Set whether this template is declared streamable
     *
     * @param streamable true if the template is declared streamable
     */

    @Override
    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    /**
     * Ask whether this template is declared streamable
     *
     * @return true if the template is declared streamable
     */

    @Override
    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public void setInitializer(TemplateRuleInitializer initializer) {
        this.initializer = initializer;
    }

    public TemplateRuleInitializer getInitializer() {
        return initializer;
    }

    @Override
    public void prepareInitializer(Compilation compilation, ComponentDeclaration decl) {
        // Only the first call creates an initializer; later calls keep the existing one.
        if (getInitializer() == null) {
            setInitializer(new TemplateRuleInitializer(compilation, decl, this));
        }
    }

    @Override
    public synchronized void initialize() throws XPathException {
        assert body != null || initializer != null;
        if (initializer != null) {
            initializer.init();
            // This is reached only when init returns normally. After a failure the initializer is
            // kept, and its own flag stops it from compiling again.
            initializer = null;
        }
    }

    /**
     * Ask whether this template is actually streamable, in the sense of having a streamable match pattern
     * and a streamable body.
     *
     * @param reasons a list to which the reasons for non-streamability are added; may be null
     * @return true if this is actually streamable
     */

    public boolean isActuallyStreamable(List<String> reasons) {
        // Each early check stops at the first failure, so at most one of these reasons is added.
        if (matchPattern == null) {
            if (reasons != null) {
                reasons.add("There is no match pattern");
            }
            return false;
        }
        if (!matchPattern.isMotionless()) {
            if (reasons != null) {
                reasons.add("The match pattern is not motionless");
            }
            return false;
        }
        if (body==null) {
            if (reasons != null) {
                reasons.add("The template has no body");
            }
            return false;
        }
        ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)body.getConfiguration().makeContextItemStaticInfo(matchPattern.getItemType());
        // A match type that may cover nodes gives a striding context posture. Other types, such as
        // atomic-only ones, give a grounded posture.
        if (matchPattern.getItemType().getUType().overlaps(UType.XNODE)) {
            info.setContextPostureStriding();
        } else {
            info.setContextPostureGrounded();
        }
        PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
        // The template is streamable only if its result is grounded, that is, it holds no streamed
        // nodes, and its sweep is not free-ranging.
        if (s.getPosture() == Posture.GROUNDED && s.getSweep() != Sweep.FREE_RANGING) {
            return true;
        } else {
            if (reasons != null) {
                reasons.add(s.getPosture() == Posture.GROUNDED
                        ? "The body of the template rule is free-ranging"
                        : "The result of the template rule can contain streamed nodes");
            }
            return false;
        }
    }

    /**
     * Make an inversion of the body of this template, and retain it within the TemplateRule.
     * Normally this should only be called on templates that are declared streamable.
     * This method should not be called (or should have no effect) if the body of the template
     * is non-streamable.
     *
     * @throws XPathException if inversion is not possible
     */

    public void makeInversion() throws XPathException {
        // Not synchronized; concurrent first calls may each build an inversion, and the last one
        // assigned is kept.
        if (inversion == null) {
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            inv.invert(isActuallyStreamable(null));
            inversion = inv;
        }
    }

    /**
     * Get the inversion of the body of this template, making it if necessary
     *
     * @return the inversion
     * @throws XPathException if inversion is not possible
     */
    public ComponentInversion getInversion() throws XPathException {
        if (inversion == null) {
            makeInversion();
        }
        return inversion;
    }

}
