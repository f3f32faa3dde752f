package com.welromex.ee.schema;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A reference from one schema component to another, by name. During schema compilation a reference
 * may be made before the referenced component has been built; it is resolved later, and a reference
 * that cannot be resolved is "dangling".
 */

public interface ComponentReference extends Location {

    /**
     * Get the name of the referenced component
     *
     * @return the name of the target component
     */

    StructuredQName getTargetComponentName();

    /**
     * Get the symbol space of the referenced component (see {@link SymbolSpace})
     *
     * @return the symbol space
     */

    int getSymbolSpace();

    /**
     * Get the referenced component
     *
     * @return the target component
     * @throws MissingComponentException if the reference has not been resolved
     */

    SchemaComponent getTarget() throws MissingComponentException;

    /**
     * Try to resolve the reference
     *
     * @param compiler the schema compiler
     * @param fatal    true if failure to resolve the reference is an error in any case
     * @throws SchemaException if the reference cannot be resolved and this is an error
     */

    void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException;

    /**
     * Ask whether the reference has been resolved
     *
     * @return true if the target is known
     */

    boolean isResolved();

    /**
     * Ask whether an attempt to resolve the reference has failed
     *
     * @return true if the reference cannot be resolved
     */

    boolean isDangling();
}
