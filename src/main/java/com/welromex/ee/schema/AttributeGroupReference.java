package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.MissingComponentException;

/**
 * A reference, by name, to an attribute group definition, from a complex type or another attribute
 * group.
 */

public class AttributeGroupReference extends SimpleComponentReference {

    /**
     * Create a reference to a named attribute group, to be resolved later
     *
     * @param config the configuration
     * @param name   the name of the attribute group
     */

    public AttributeGroupReference(EnterpriseConfiguration config, StructuredQName name) {
        super(SymbolSpace.ATTRIBUTE_GROUP, name, config);
    }

    /**
     * Create a reference to a known attribute group
     *
     * @param config the configuration
     * @param group  the attribute group
     */

    public AttributeGroupReference(EnterpriseConfiguration config, AttributeGroupDecl group) {
        this(config, group.getAttributeGroupName());
        setTarget(group);
    }

    /**
     * Look up the attribute group in the schema being compiled
     *
     * @param compiler the schema compiler
     * @param fatal    not used
     */

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) {
        if (target == null) {
            target = compiler.getPreparedSchema().getAttributeGroup(getTargetComponentName());
        }
    }

    /**
     * Get the referenced attribute group
     *
     * @return the attribute group
     * @throws MissingComponentException if the reference has not been resolved
     */

    public AttributeGroupDecl getAttributeGroup() throws MissingComponentException {
        return (AttributeGroupDecl) getTarget();
    }
}
