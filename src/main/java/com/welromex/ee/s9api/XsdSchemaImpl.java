package com.welromex.ee.s9api;

import com.welromex.ee.schema.PreparedSchema;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XsdSchema;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaException;

/**
 * Pairs a PreparedSchema with the processor that built it; both references are fixed at
 * construction.
 */
public class XsdSchemaImpl extends XsdSchema  {

    private final Processor processor;
    private final PreparedSchema schema;

    /**
     * Package-private: instances come from XsdCompilerEE or from combine below.
     */
    XsdSchemaImpl(Processor processor, PreparedSchema schema) {
        this.processor = processor;
        this.schema = schema;
    }

    /**
     * Create a schema validator that uses the components in this schema
     *
     * @return a newly created schema validator; the returned validator can be modified
     *         as required before use.
     */

    @Override
    public SchemaValidator newValidator() {
        return new SchemaValidatorImpl(processor, this);
    }

    /**
     * Get an {@link ItemTypeFactory} for constructing item types that incorporate user-defined
     * types defined in this schema.
     *
     * @return a newly created ItemTypeFactory
     */

    @Override
    public ItemTypeFactory newItemTypeFactory() {
        return new ItemTypeFactory(processor, this);
    }

    /**
      * Combine one XsdSchema with another to form a single combined schema
      * @param theNextSchema one of the schemas to be combined
      * @return the combined schema
     * @throws net.sf.saxon.s9api.SaxonApiException if the schemas are mutually inconsistent or otherwise invalid
     */

    @Override
    public XsdSchema combine(XsdSchema theNextSchema) throws SaxonApiException {
        try {
            // The other schema must wrap a PreparedSchema, or the cast throws ClassCastException.
            // The result is a new wrapper; this one keeps its own schema.
            return new XsdSchemaImpl(
                    processor,
                    PreparedSchema.merge(
                            this.schema, (PreparedSchema) theNextSchema.getUnderlyingSchema()));
        } catch (SchemaException e) {
            throw new SaxonApiException(e);
        }
    }

    /**
     * @return the underlying PreparedSchema object
     */

    @Override
    public Schema getUnderlyingSchema() {
        // Returns the wrapped object itself, not a copy.
        return schema;
    }

    /**
     * Export the schema components to a file designated by a Destination object. The exported representation
     * is known as an SCM file, and contains a serialization of the schema component model.
     *
     * @param destination the destination of the exported file
     * @throws net.sf.saxon.s9api.SaxonApiException
     *          if export to a file fails for any reason
     */

    @Override
    public void exportComponents(Destination destination) throws SaxonApiException {
        try {
            // The configuration comes from the schema itself, not from the processor.
            Configuration config = schema.getConfiguration();
            // Checked before the destination's receiver is requested, so a refused export writes
            // nothing. This SaxonApiException is not an XPathException, so it leaves the method
            // unchanged.
            if (config.getConfigurationProperty(Feature.ALLOW_UNRESOLVED_SCHEMA_COMPONENTS)) {
                throw new SaxonApiException(
                        "Exporting to an SCM file is not possible when unresolved references to " +
                                "schema components have been permitted");
            }

            Receiver out = destination.getReceiver(
                    config.makePipelineConfiguration(), config.obtainDefaultSerializationProperties());
            schema.exportComponents(out);
        } catch (XPathException e) {
            throw new SaxonApiException(e);
        }
    }
}
