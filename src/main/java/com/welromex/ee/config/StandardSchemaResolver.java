package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.trans.XPathException;

/**
 * The schema URI resolver used when no other is supplied: each schemaLocation hint is made
 * absolute against the base URI and handed to the resource resolver, if there is one (its own, or
 * else the configuration's); failing that, the schema document is read from the absolute URI.
 */
public class StandardSchemaResolver implements SchemaURIResolver {

    private Configuration config;
    private ResourceResolver resourceResolver;

    /**
     * Create a resolver
     *
     * @param config the configuration
     */

    public StandardSchemaResolver(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Set the configuration this resolver serves
     *
     * @param config the configuration
     */

    @Override
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Set the resource resolver that is asked for each schema document before it is read from its URI
     *
     * @param resolver the resource resolver, or null to use the configuration's
     */

    public void setResourceResolver(ResourceResolver resolver) {
        this.resourceResolver = resolver;
    }

    /**
     * Resolve the location hints of a schema import or include
     *
     * @param targetNamespace the namespace of the schema wanted; not used, as only the hints lead to a document
     * @param baseURI         the base URI of the referring document, or null
     * @param locations       the schemaLocation hints; none gives no sources
     * @return one source for each hint
     * @throws XPathException if a hint is not a valid URI, or the resource resolver fails
     */

    @Override
    public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
        Source[] sources = new Source[locations.length];
        for (int i = 0; i < locations.length; i++) {
            String absolute = makeAbsolute(baseURI, locations[i]);
            ResourceResolver resolver = resourceResolver != null ? resourceResolver : config.getResourceResolver();
            Source source = null;
            if (resolver != null) {
                ResourceRequest request = new ResourceRequest();
                request.uri = absolute;
                source = resolver.resolve(request);
            }
            sources[i] = source != null ? source : new StreamSource(absolute);
        }
        return sources;
    }

    private static String makeAbsolute(String baseURI, String location) throws XPathException {
        try {
            URI relative = new URI(location.trim());
            if (baseURI == null || relative.isAbsolute()) {
                return relative.toString();
            }
            return new URI(baseURI).resolve(relative).toString();
        } catch (URISyntaxException e) {
            throw new XPathException("Invalid schema location " + location + ": " + e.getMessage());
        }
    }
}
