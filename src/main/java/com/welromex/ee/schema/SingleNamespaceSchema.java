package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.NamespaceUri;

/**
 * Represents a compiled schema, that is, a schema that has been successfully compiled.
 * The schema will have a single target namespace
 */

public class SingleNamespaceSchema extends PreparedSchema {

    private NamespaceUri targetNamespace;

    /**
     * Construct a SingleNamespaceSchema object, a representation of a schema ready for use to validate instance documents
     *
     * @param config the configuration
     * @param targetNamespace the target namespace
     */

    public SingleNamespaceSchema(EnterpriseConfiguration config, NamespaceUri targetNamespace) {
        super(config);
        this.targetNamespace = targetNamespace;
    }

    /**
     * The target namespace can change after construction, and later calls to getTargetNamespaceMap
     * reflect the new value.
     */
    public void setTargetNamespace(NamespaceUri targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public NamespaceUri getTargetNamespace() {
        return targetNamespace;
    }

    @Override
    public Map<NamespaceUri, List<String>> getTargetNamespaceMap() {
        HashMap<NamespaceUri, List<String>> map = new HashMap<>();
        // A new map is built on each call, with exactly one entry: the current target namespace
        // mapped to an empty list. Changes the caller makes to it do not affect the schema.
        map.put(getTargetNamespace(), new ArrayList<String>());
        return map;
    }

}
