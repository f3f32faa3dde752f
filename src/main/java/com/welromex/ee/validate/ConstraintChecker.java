package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.jiter.ConcatenatingIterator;
import net.sf.saxon.type.SchemaType;

/**
 * A ConstraintChecker checks the constraints (bindings defined using xs:key, xs:keyref,
 * xs:unique) on the subtree rooted at an element.
 */

public class ConstraintChecker extends WatchManager {

    /**
     * The ValidationContext, containing the schema information needed for validation, and
     * callback functions used to handle errors
     */

    private ValidationContext validationContext;



    /**
     * The element level at which an element marked to skip validation was started; -1 if
     * there is no such element open.
     */

    private int skipValidationLevel = -1;

    /**
     * List of watches that are set in advance of the construction of each new node. This is used
     * particularly with xs:keyref.
     */

    private final List<Watch> prearrangedWatches = new ArrayList<Watch>(4);

    /**
     * Create a ConstraintChecker
     * @param pipe the pipeline configuration
     */

    public ConstraintChecker(PipelineConfiguration pipe) {
        super(pipe);
    }

    /**
     * Set the ValidationContext
     * @param vc the ValidationContext
     */

    public void setValidationContext(ValidationContext vc) {
        this.validationContext = vc;
    }

    /**
     * Get the ValidationContext
     * @return the ValidationContext
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Set the pipeline configuration
     * @param pipe the pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // Evaluating the constraints needs an XPath context. If the pipeline has no Controller, a
        // schema-aware one is created and stored in the pipeline so that later calls reuse it.
        super.setPipelineConfiguration(pipe);
        Controller controller = pipe.getController();
        if (controller==null) {
            Configuration config = getPipelineConfiguration().getConfiguration();
            controller = new Controller(config);
            controller.getExecutable().setSchemaAware(true);
            getPipelineConfiguration().setController(controller);
        }
        XPathContextMajor context = controller.newXPathContext();
        setXPathContext(context);
    }

    /**
     * Set the element declaration for an element in the batch
     * @param decl the element declaration
     * @throws XPathException if connecting watches to the watch manager fails
     */

    public void setElementDeclaration(ElementDecl decl) throws XPathException {

        // First set up all watches that need to be set in advance

        for (IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            // Keyref watches are queued first, so that the key and unique loop below can find
            // keyrefs declared on this same element.
            IdentityConstraint constraint = icr.getTarget();
            if (constraint instanceof KeyRef) {
                RefSelectorWatch watch = new RefSelectorWatch(this, (KeyRef) constraint);
                prearrangedWatches.add(watch);
            }
        }

        for (IdentityConstraintReference icr : decl.getIdentityConstraints()) {
            IdentityConstraint constraint = icr.getTarget();
            // Each key or unique watch is linked to every keyref that refers to it by name. This
            // covers keyrefs already active in the watch list and keyrefs just queued for this
            // element.
            if (constraint instanceof Unique || constraint instanceof Key) {
                KeySelectorWatch watch = new KeySelectorWatch(this, constraint);
                prearrangedWatches.add(watch);
                // link it to any active KeyRef constraints on this element
                Iterator<Watch> watches = new ConcatenatingIterator<Watch>(watchList.iterator(),
                                                                                  () -> prearrangedWatches.iterator());
                while (watches.hasNext()) {
                    Watch ref = watches.next();
                    if (ref instanceof RefSelectorWatch) {
                        StructuredQName reffp = ((KeyRef) ((RefSelectorWatch) ref).getIdentityConstraint()).getTargetComponentName();
                        if (reffp.equals(constraint.getConstraintName())) {
                            watch.addKeyRef((RefSelectorWatch) ref);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add the watches that were prearranged through a call on setElementDeclaration().
     * This results in subsequent elements being added to the watches
     * @throws XPathException if the watch manager rejects the watch
     */

    @Override
    protected void addPrearrangedWatches() throws XPathException {
        // Queued watches are added once and then discarded, so each call to
        // setElementDeclaration() affects only the element that follows it.
        for (Watch prearrangedWatch : prearrangedWatches) {
            addWatch(prearrangedWatch, true);
        }
        prearrangedWatches.clear();
    }

    /**
     * Receive notification of the start of an element
     * @param elementName   the name of the element
     * @param typeCode      the type annotation of the element
     * @param attributes    the attributes of the element
     * @param namespaces    the in-scope namespaces
     * @param location      an object providing information about the module, line, and column where the node originated
     * @param properties    bit-significant properties of the element node
     * @throws XPathException if an error occurs
     */

    @Override
    public void startElement(NodeName elementName, SchemaType typeCode, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
    throws XPathException {
        // 0x400000: the element is marked to skip validation
        if ((properties & 0x400000) != 0) {
            // This records the stack depth of the element marked to skip validation. endElement()
            // clears it when the stack returns to that depth.
            skipValidationLevel = elementStackTop;
        }
        super.startElement(elementName, typeCode, attributes, namespaces, location, properties);
    }

    /**
     * Notify the end of an element
     * @throws XPathException if an error occurs
     */
    @Override
    public void endElement() throws XPathException {
        super.endElement();
        // The comparison is made after super.endElement() has processed the end tag.
        if (elementStackTop == skipValidationLevel) {
            skipValidationLevel = -1;
        }
    }

    /**
     * Ask whether we are within an element whose contents are not validated
     * @return true if we are within an element marked to skip validation
     */

    @Override
    protected boolean isSkipValidation() {
        return skipValidationLevel >= 0;
    }


}
