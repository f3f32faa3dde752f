package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;

/**
 * A reference to an identity constraint. It is allowed to reference any kind of identity constraint.
 */
public class IdentityConstraintReference extends SchemaStructure implements ComponentReference {

    private StructuredQName targetQName;
    private boolean dangling;
    private IdentityConstraint target;
    private int expectedKind;

    /**
     * Create an identity constraint reference
     */
    public IdentityConstraintReference() {

    }

    /**
     * Create an identity constraint reference
     * @param targetQName    the QName of the identity constraint to be referenced
     * @param kind           code for the expected kind of the target component: key, keyref or unique
     * @param config         the configuration
     * @param locator        location of the component reference in a schema document
     */

    public IdentityConstraintReference(StructuredQName targetQName, int kind, EnterpriseConfiguration config, SourceLocator locator) {
        // The locator is optional. A null locator leaves the inherited location unchanged.
        setConfiguration(config);
        this.targetQName = targetQName;
        expectedKind = kind;
        if (locator != null) {
            setLocator(locator);
        }
    }

    /**
     * Get the kind of target component that is expected: key, keyref or unique
     *
     * @return the expected kind of component
     */

    public int getExpectedKindOfConstraint() {
        return expectedKind;
    }

    /**
     * Ask whether the target has been resolved
     *
     * @return true if the target has been found
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Ask whether there is a problem with resolving the target, for example if the target
     * cannot be found
     *
     * @return true if it is known that the target cannot be resolved
     */

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Set the target of the reference. This method also sets the expected kind of constraint.
     *
     * @param target the identity constraint to which there is a reference
     */

    public void setTarget(IdentityConstraint target) {
        // The expected kind is recomputed from the target's class and overrides whatever was
        // passed to the constructor. A target of any other class leaves it unchanged.
        this.target = target;
        this.targetQName = target.getConstraintName();
        if (target instanceof Key) {
            expectedKind = 599;
        } else if (target instanceof Unique) {
            expectedKind = 625;
        } else if (target instanceof KeyRef) {
            expectedKind = 600;
        }
    }

    /**
     * Get the name of the target
     * @return the name of the target component, if known. If the target component is known, the
     *         name may still be null if it is an anonymous component.
     */

    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    /**
     * Get the symbol space of the component
     *
     * @return a constant identifying the symbol space of identity constraints
     */

    public int getSymbolSpace() {
        return SymbolSpace.IDENTITY_CONSTRAINT;
    }

    /**
     * Get the identity constraint to which there is a reference. An exception is thrown if
     * the target has not been established by the time this method is called.
     *
     * @return the target of the reference, if known
     */

    public IdentityConstraint getTarget() throws MissingComponentException {
        // Callers that cannot guarantee resolution should test isResolved first.
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
    }

    /**
     * Try to resolve the target of the reference. If the target cannot be found,
     * the reference is marked as dangling.
     *
     * @param compiler the schema compiler
     * @param fatal    not used by this implementation
     */

    public void tryToResolve(SchemaCompiler compiler, boolean fatal) {
        // Once a reference is marked dangling it is never looked up again. A target that was
        // already set is kept and is not replaced by a lookup.
        if (!dangling) {
            if (target == null) {
                target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            }
            if (target == null) {
                dangling = true;
            }
        }
    }

}
