package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.trans.XPathException;

/**
 * An attribute wildcard (xs:anyAttribute) of a complex type or attribute group: a wildcard that
 * attributes not otherwise declared may match.
 */

public class AttributeWildcard extends SchemaStructure {

    private Wildcard wildcard;

    /**
     * Create an attribute wildcard
     *
     * @param config the configuration
     */

    public AttributeWildcard(EnterpriseConfiguration config) {
        wildcard = new Wildcard(config);
        setConfiguration(config);
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    /**
     * Write the attribute wildcard to the exported schema component model, as a reference to the
     * wildcard, which is written as a component in its own right
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeWildcard");
        serializer.emitAttribute("ref", serializer.getId(wildcard, false));
        serializer.endElement();
    }
}
