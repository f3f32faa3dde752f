// Stand-in for the engine class ComplexType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.z.IntHashSet;

public interface ComplexType extends SchemaType {

    boolean isAbstract();

    boolean isSimpleContent();

    SimpleType getSimpleContentType();

    boolean isMixedContent();

    boolean isEmptiable() throws SchemaException;

    void gatherAllPermittedDescendants(Schema schema, IntHashSet descendants) throws SchemaException;

    int getDescendantElementCardinality(Schema schema, int elementFingerprint) throws SchemaException;
}
