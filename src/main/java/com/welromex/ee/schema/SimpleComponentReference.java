package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A ComponentReference is a reference to a schema component such as a simple type definition,
 * complex type definition, model group, etc. This class can be used to reference any such object,
 * but is intended primarily for references that may appear in the process of compiling the schema,
 * before all the components have been built.
 */

public class SimpleComponentReference extends SchemaStructure
        implements ComponentReference {

    private StructuredQName targetComponentName = null;
    /**
     * A value of -1 means no fingerprint has been allocated yet. The fingerprint is allocated from
     * the name pool on the first call and then cached, so a later name change does not update it.
     */
    private int targetFingerprint = -1;
    private boolean dangling = false;
    protected SchemaComponent target;
    protected int symbolSpace;

    protected SimpleComponentReference() {

    }

    /**
     * Create a new component reference. If the target component has already been compiled, the
     * actual component can be passed using the setTarget() method.
     *
     * @param symbolSpace  the symbol space of the component to which this is a reference
     * @param name         the name of the referenced component
     * @param config       the configuration
     */

    public SimpleComponentReference(int symbolSpace, StructuredQName name, EnterpriseConfiguration config) {
        setConfiguration(config);
        this.symbolSpace = symbolSpace;
        setTargetComponentName(name);
    }

    @Override
    public boolean isResolved() {
        // A dangling reference is never resolved, since dangling is only set while target is null.
        return target != null;
    }

    public void setTargetComponentName(StructuredQName name) {
        targetComponentName = name;
    }

    @Override
    public StructuredQName getTargetComponentName() {
        return targetComponentName;
    }

    public int getTargetFingerprint() {
        if (targetFingerprint == -1) {
            targetFingerprint = getConfiguration().getNamePool().allocateFingerprint(targetComponentName.getNamespaceUri(), targetComponentName.getLocalPart());
        }
        return targetFingerprint;
    }

    @Override
    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the target of the reference
     *
     * @return the referenced component
     */
    @Override
    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target of the reference. Used when a reference proves to be already resolved
     * when it is first encountered
     *
     * @param target the component to which the reference points.
     */

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    /**
     * Attempt to resolve the forwards reference. If this is not possible (unknown component), then
     * the reference is marked as dangling.
     * @param compiler the schema compiler
     * @param fatal not used by this implementation
     */

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal)
            throws SchemaException {
        // Once a reference is dangling, it is never retried, even if the component is added to the
        // schema later. A failed lookup leaves target null, and that marks the reference dangling.
        if (!dangling) {
            if (target == null) {
                tryToResolve(compiler.getPreparedSchema());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

    private void tryToResolve(PreparedSchema schema) {
        // Only the two symbol spaces below are handled; any other value throws
        // IllegalStateException whenever resolution is attempted.
        switch (symbolSpace) {
            case SymbolSpace.ELEMENT:
                target = schema.getElementDecl(getTargetComponentName());
                return;
            case SymbolSpace.ATTRIBUTE:
                target = schema.getAttributeDecl(getTargetComponentName());
                return;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean isDangling() {
        return dangling;
    }

}
