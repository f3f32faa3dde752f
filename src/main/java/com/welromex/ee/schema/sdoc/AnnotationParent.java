package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;

import java.util.Arrays;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * An element in a schema document whose only permitted content is an optional xs:annotation
 * element, for example xs:include, xs:import, xs:anyAttribute or xs:assert.
 */

public abstract class AnnotationParent extends SchemaElement {

    /**
     * Validate the element: check that there is at most one child, an xs:annotation
     *
     * @param compiler the schema compiler
     * @throws SchemaException if validation fails in a way that prevents further processing
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        for (NodeInfo child : children()) {
            if (child.getFingerprint() == 578) { // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Validate the element: check that every child is one of the given elements
     *
     * @param allowed the fingerprints of the elements allowed as children
     */

    protected void allowChildren(int... allowed) {
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (Arrays.stream(allowed).noneMatch(a -> a == fp)) {
                illegalElement(child);
            }
        }
    }
}
