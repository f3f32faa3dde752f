package com.welromex.ee.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A schema component defined by the user in a schema, as distinct from a built-in component. Such a
 * component goes through the stages of schema compilation: its references to other components are
 * fixed up, it is checked for circular definitions, it is validated against the constraints on
 * schemas, and it is elaborated into the form used for validating instances.
 */

public interface UserSchemaComponent extends SchemaComponent {

    /**
     * Resolve the references from this component to other components
     *
     * @param compiler the schema compiler
     * @return true if all references were resolved
     * @throws SchemaException if a reference is invalid
     */

    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check the component against the constraints on schemas, reporting errors to the compiler
     *
     * @param compiler the schema compiler
     * @return true if the component is valid
     * @throws SchemaException if an error is found that prevents further checking
     */

    boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check for circular definitions
     *
     * @param references the components already visited on the path from the root
     * @param compiler   the schema compiler
     * @throws SchemaException if a circularity is found
     */

    void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException;

    /**
     * Complete the component once it has been validated
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found
     */

    void elaborate(SchemaCompiler compiler) throws SchemaException;
}
