/*
 * Turns an xs:sequence, xs:choice or xs:all element into a model group of that kind, plus a
 * particle whose target is that group and which carries the element's occurrence limits.
 * prepareAttributes creates both objects, so it must run before validate and postValidate, which
 * use the model group. validate checks the kinds and order of the children against the compositor
 * kind and the XSD language version. postValidate then collects the particles the children built
 * for themselves and adds them to the group in document order, so each child must already have
 * prepared its own particle.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:sequence, xs:choice or xs:all element in a schema document. It builds a model group of
 * the corresponding kind, holding the particles defined by its children, and a particle that
 * refers to that model group.
 */

public class XSDCompositor extends SchemaElement {

    /**
     * Created in prepareAttributes, and filled with the children's particles in postValidate.
     */
    private ModelGroup modelGroup;
    /**
     * The particle a parent content model sees; its target is modelGroup.
     */
    private ModelGroupParticle particle;

    @Override
    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        // within a named model group definition, the occurrence limits are not allowed
        if (getParent() instanceof XSDGroup) {
            // Inside a named group only id is accepted, so any minOccurs or maxOccurs here is
            // reported by allowAttributes.
            String[] allowed = {"id"};
            allowAttributes(atts, allowed);
        } else {
            String[] allowed = {"id", "maxOccurs", "minOccurs"};
            allowAttributes(atts, allowed);
        }
        processId();

        // Any local name other than "all" or "choice", including "sequence", falls to the default
        // and yields a sequence group.
        switch (getLocalPart()) {
            case "all":
                modelGroup = new AllModelGroup();
                break;
            case "choice":
                modelGroup = new ChoiceModelGroup();
                break;
            default:
                modelGroup = new SequenceModelGroup();
                break;
        }
        modelGroup.setConfiguration(config);
        modelGroup.setLocator(this);

        particle = new ModelGroupParticle(config, this);
        particle.setTarget(modelGroup);
        String min = atts.getValue(NamespaceUri.NULL, "minOccurs");
        String max = atts.getValue(NamespaceUri.NULL, "maxOccurs");
        // An absent attribute means 1, so a bare compositor occurs exactly once.
        int minOccurs = min == null ? 1 : parseOccurrence("minOccurs", min);
        int maxOccurs = max == null ? 1 : parseOccurrence("maxOccurs", max);
        // A negative result from parseOccurrence leaves the particle's default in place rather
        // than storing it.
        if (minOccurs >= 0) {
            particle.setMinOccurs(minOccurs);
        }
        if (maxOccurs >= -1) {
            particle.setMaxOccurs(maxOccurs);
            // The unbounded case is excluded because it has no numeric upper limit; for example
            // minOccurs="3" maxOccurs="2" is reported.
            if (maxOccurs != Particle.UNBOUNDED && minOccurs > maxOccurs) {
                error("The value of @minOccurs must not exceed the value of @maxOccurs");
            }
        }
        // Checked on the parsed values, so minOccurs="2", or maxOccurs="unbounded", on xs:all is
        // reported even when min and max are otherwise consistent.
        if (modelGroup instanceof AllModelGroup && (maxOccurs > 1 || maxOccurs == Particle.UNBOUNDED || minOccurs > 1)) {
            error("An xs:all group must have minOccurs and maxOccurs of 0 or 1");
        }
    }

    /**
     * Get the particle that refers to the model group defined by this element
     *
     * @return the particle
     */

    public ModelGroupParticle getParticle() {
        return particle;
    }

    /**
     * Validate the element: an optional annotation, followed by the particles allowed by the
     * compositor
     *
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean isAll = modelGroup instanceof AllModelGroup;
        // Turns false after the first child of any kind, so an annotation anywhere but first is
        // reported.
        boolean first = true;
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            switch (fp) {
                case 578: // xs:annotation
                    if (!first) {
                        mustBeFirstElement("annotation");
                    }
                    break;
                case 591: // xs:element
                    // Only under XSD 1.0, and only for an explicit maxOccurs: after trimming, any
                    // value other than "0" or "1", such as "unbounded" or "2", is reported against
                    // the child element itself.
                    if (isAll && compiler.getLanguageVersion() == Configuration.XSD10) {
                        String max = child.getAttributeValue(NamespaceUri.NULL, "maxOccurs");
                        if (max != null && !max.trim().equals("0") && !max.trim().equals("1")) {
                            ((SchemaElement) child).error("In XSD 1.0, an element within xs:all must have maxOccurs of 0 or 1");
                        }
                    }
                    break;
                case 579: // xs:any
                case 596: // xs:group
                    // Here the error is reported against this compositor, not the offending child,
                    // and XSD 1.1 allows both kinds.
                    if (isAll && compiler.getLanguageVersion() == Configuration.XSD10) {
                        error("In XSD 1.0, xs:all may contain only xs:element children");
                    }
                    break;
                case 586: // xs:choice
                case 619: // xs:sequence
                    // Nested compositors are accepted inside sequence and choice, but never inside
                    // xs:all in either version.
                    if (isAll) {
                        illegalElement(child);
                    }
                    break;
                default:
                    illegalElement(child);
            }
            first = false;
        }
    }

    /**
     * Add the particles defined by the children to the model group
     *
     * @param compiler the schema compiler
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children that yield no particle, such as xs:annotation, leave p null and are skipped, so
        // the group's particle order follows document order.
        for (NodeInfo child : children()) {
            Particle p = null;
            if (child instanceof XSDElement) {
                p = ((XSDElement) child).getParticle();
            } else if (child instanceof XSDGroup) {
                p = ((XSDGroup) child).getParticle();
            } else if (child instanceof XSDCompositor) {
                p = ((XSDCompositor) child).getParticle();
            } else if (child instanceof XSDAny) {
                p = ((XSDAny) child).getParticle();
            }
            if (p != null) {
                modelGroup.addParticle(p);
            }
        }
    }
}
