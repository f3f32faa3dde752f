package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;

/**
 * KeyRef represents an instance of a <keyref> appearing in a schema
 * document.
 * The class contains methods to ensure the validity of the keyref (using <code>validate</code>),
 * and methods for simple property accessors.
 */

public class KeyRef extends IdentityConstraint implements ComponentReference {

    private StructuredQName targetQName;
    private IdentityConstraint target;
    private boolean dangling = false;

    /**
     * Default constructor
     */

    public KeyRef() {
    }

    /**
     * Create a KeyRef referencing a particular key or unique
     *
     * @param config   the configuration
     * @param refer the constraint being referenced
     */

    public KeyRef(EnterpriseConfiguration config, StructuredQName refer) {
        // Only the name of the target is recorded here. The target itself is found later by
        // tryToResolve.
        setConfiguration(config);
        setTargetComponentName(refer);
    }

    /**
     * Get the kind of KeyRef, for use in messages and elsewhere
     * @return "keyref"
     */

    public String getConstraintCategory() {
        return "keyref";
    }

    /**
     * Get the name of the key or unique being referenced
     * @return the name of the Key or Unique
     */

    public StructuredQName getTargetComponentName() {
        return targetQName;
    }

    /**
     * Set the name of the Key or Unique being referenced
     * @param target the fully-qualified name of the Key or Unique
     */

    public void setTargetComponentName(StructuredQName target) {
        targetQName = target;
    }

    /**
     * Set the Key or Unique being referenced
     * @param key the Key or Unique being referenced
     */

    public void setTargetKey(IdentityConstraint key) {
        target = key;
    }

    /**
     * Try to resolve the reference to a key or unique
     * @param compiler the schema compiler
     * @param fatal   not used by this implementation
     */
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) {
        // Unless the reference is dangling, every call repeats the lookup and overwrites any
        // target given through setTargetKey. One failed lookup makes the reference permanently
        // dangling.
        if (!dangling) {
             target = compiler.getPreparedSchema().getIdentityConstraint(getTargetComponentName());
            if (target == null) {
                dangling = true;
            }
        }
    }

    /**
     * Ask whether the reference has been resolved
     *
     * @return true if the resolution of the reference has been attempted and succeeded
     */
    public boolean isResolved() {
        return target != null;
    }

    /**
     * Determine whether the reference is dangling, that is, we have tried to resolve it and it is
     * intrinsically unresolvable
     *
     * @return true if the reference is known to be dangling
     */

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Get the target of the reference. The caller should have checked first that the
     * reference has been resolved.
     *
     * @return the target of the component reference
     * @throws net.sf.saxon.type.MissingComponentException if the target is unresolved
     */

    public SchemaComponent getTarget() throws MissingComponentException {
        if (target == null) {
            throw new MissingComponentExceptionImpl(this);
        }
        return target;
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
     * Check Identity Constraint is valid with respect to XSD rules
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the Identity Constraint is not valid
     * @return false if validation fails; true if it succeeds
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Only the first call does any work. The VALIDATING status is set before the reference is
        // resolved, so the component is marked as in progress while its target is looked up.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            IdentityConstraint key = (IdentityConstraint)PreparedSchema.validateReference(this, compiler, false);
            if (key == null) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            if (key instanceof KeyRef) {
                compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                                        " refers to a key reference, not to a key or unique constraint", this);
                // Clearing the target makes isResolved() report false after a keyref is rejected
                // as a target.
                target = null;
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            key.fixup(compiler);        // ensure the target is fixed up before we continue!
        }
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Check keyref is valid with respect to XSD rules
     *
     * @throws net.sf.saxon.type.SchemaException if the keyref is not valid
     * @param compiler the schema compiler
     * @return false if the keyref is not valid; true if it is valid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The base checks do not stop the keyref checks, so errors from both are reported in one
        // pass.
        boolean result = super.validate(compiler);
        tryToResolve(compiler, false);
        if (target == null) {
            compiler.error("Identity constraint " + Err.wrap(getTargetComponentName().getDisplayName()) +
                                     " is referenced, but has not been declared", this);
            result = false;
        } else if (target instanceof KeyRef) {
            compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                                    " refers to a key reference, not to a key or unique constraint", this);
            result = false;
        } else if (getFields().size() != target.getFields().size()) {
            compiler.error("The key reference " + Err.wrap(getTargetComponentName().getDisplayName()) +
                                     " has a different number of fields from the identity constraint that it references", this);
            result = false;
        }
        return result;
    }


}
