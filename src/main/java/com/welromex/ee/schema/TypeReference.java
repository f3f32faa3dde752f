package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * A TypeReference represents an occurrence of a reference to a schema type, by name,
 * It can be a forwards reference to a type that has not yet been seen in the schema document.
 * There is one TypeReference held for each occurrence of a type reference (thus, two references
 * to the same type have two TypeReference objects.)
 */

public class TypeReference extends SchemaStructure implements ComponentReference {

    private final StructuredQName qName;
    private final int fingerprint;
    private boolean dangling;
    private SchemaType target;

    /**
     * Constructor
     *
     * @param fingerprint The fingerprint of the name of the the target type
     * @param config      The configuration
     * @param locator     Information about the location of the original reference in the source
     */

    public TypeReference(int fingerprint, EnterpriseConfiguration config, SourceLocator locator) {
        this.fingerprint = fingerprint;
        qName = config.getNamePool().getStructuredQName(fingerprint);
        if (locator != null) {
            setLocator(locator);
        }
        // Fingerprints below 1024 are taken as built-in types and bound at once. tryToResolve
        // therefore never looks them up in the prepared schema.
        if (fingerprint < 1024) {
            setTarget(BuiltInType.getSchemaType(fingerprint));
        }
        setConfiguration(config);
    }

    /**
     * Constructor
     *
     * @param type    The referenced type
     * @param config  The configuration
     * @param locator Information about the location of the original reference in the source
     */

    public TypeReference(SchemaType type, EnterpriseConfiguration config, SourceLocator locator) {
        // Built from a type that is already known, so the reference starts resolved and never
        // dangling.
        this.fingerprint = type.getFingerprint();
        this.qName = type.getStructuredQName();
        this.target = type;
        this.dangling = false;
        if (locator != null) {
            setLocator(locator);
        }
        setConfiguration(config);
    }


    /**
     * Ask whether the target of this reference has been set
     */

    public boolean isResolved() {
        return target != null;
    }


    /**
     * Set the actual target component of this reference
     *
     * @param target The target component
     */

    public void setTarget(SchemaType target) {
        this.target = target;
    }

    /**
     * Determine the fingerprint of the target component
     *
     * @return the target fingerprint
     */

    public int getTargetFingerprint() {
        return fingerprint;
    }

    public StructuredQName getTargetComponentName() {
        return qName;
    }

    /**
     * Ask if the reference is a dangling reference (one that we expected to be able to resolve
     * but failed)
     *
     * @return true if the reference is dangling
     */

    public boolean isDangling() {
        return dangling;
    }

    /**
     * Determine the symbol space of the target component
     *
     * @return the space in which the target of the reference is to be found
     */

    public int getSymbolSpace() {
        // Every type reference reports the same symbol space, whatever its target.
        return SymbolSpace.TYPE;
    }

    /**
     * Ask whether the reference is to an anonymous type
     *
     * @return true if the reference is to an anonymous type
     */

    public boolean isAnonymousType() {
        // The fingerprint test excludes built-in types, whose fingerprints are below 1024.
        return getTargetFingerprint() > 1023 && getTargetComponentName().hasURI(NamespaceUri.ANONYMOUS);
    }

    /**
     * Get the referenced component. Returns null if the reference has not been resolved
     */

    public SchemaComponent getTarget() {
        // Once a simple type definition has a working type, that type replaces it in the stored
        // target, so later calls return the working type directly. Until then the definition
        // itself is returned.
        if (target instanceof SimpleTypeDefinition) {
            UserSimpleType ust = ((SimpleTypeDefinition)target).getWorkingType();
            if (ust != null) {
                target = ust;
            }
        }
        return target;
    }


    /**
     * Try to resolve the reference against the types of the prepared schema. If the target
     * is not found, the reference is marked as dangling.
     *
     * @param compiler The schema compiler
     * @param fatal    If true, errors are to be reported for missing definitions
     * @throws SchemaException if an error is encountered and if this TypeReference is set up
     *                         not to allow dangling references
     */

    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // Once a reference is marked dangling, further calls do nothing, so an unknown type is
        // reported only once per reference.
        if (!dangling) {
            if (target == null) {
                target = compiler.getPreparedSchema().getType(qName);
            }
            if (target == null) {
                // Dangling references may be allowed, and the call may be non-fatal. In that case
                // the error type is substituted after a warning, so the target becomes non-null.
                // Otherwise an error is reported and the target stays null.
                if (compiler.isAllowDanglingReferences() && !fatal) {
                    dangling = true;
                    compiler.warning(
                            "Unknown type " + qName.getEQName() + " (substituting xs:error)",
                            "SXSD1008", this);
                    target = ErrorType.getInstance();
                } else {
                    dangling = true;
                    compiler.error("Unknown type " + qName.getEQName(),
                            this);
                }
            }
        }
    }

}
