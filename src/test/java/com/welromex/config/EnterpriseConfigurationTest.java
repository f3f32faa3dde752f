/*
 * Tests the configuration made by a licensed-edition Processor: its class and edition code, the
 * licence errors raised when schema export or stylesheet export is attempted with no licence file,
 * and how several configuration features are set, read back and refused. Each test mutates the
 * shared config field freely because JUnit creates a fresh test instance, and so a fresh
 * Processor, for every test method.
 */
package com.welromex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Source;

import com.welromex.ee.schema.PreparedSchema;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.trans.LicenseException;

import org.junit.jupiter.api.Test;

class EnterpriseConfigurationTest {

    /**
     * True asks for the licensed edition; the first test checks that this yields an
     * EnterpriseConfiguration.
     */
    private final Processor processor = new Processor(true);
    private final Configuration config = processor.getUnderlyingConfiguration();

    /** A schema URI resolver that the configuration can also create by class name. */
    public static class Resolver implements SchemaURIResolver {
        Configuration boundTo;

        public void setConfiguration(Configuration config) {
            boundTo = config;
        }

        public Source[] resolve(String targetNamespace, String baseURI, String[] locations) {
            // Resolves nothing; only the binding matters to these tests.
            return new Source[0];
        }
    }

    @Test
    void engineStartsTheEnterpriseEditionAndItsLicenceRefuses() {
        assertEquals(EnterpriseConfiguration.class, config.getClass());
        assertEquals("EE", config.getEditionCode());
        // schema export: the engine's built-in XML-namespace schema, exported through SchemaModelSerializer
        PreparedSchema xml = (PreparedSchema) config.getSchemaForBuiltInNamespace(NamespaceUri.XML);
        // Exporting the built-in XML-namespace schema goes through schema processing, which needs
        // a licence, so it fails before writing anything to the destination.
        LicenseException e = assertThrows(LicenseException.class,
                () -> xml.exportComponents(new XdmDestination().getReceiver(config.makePipelineConfiguration(), null)));
        assertEquals("No license file found. A license is needed to use schema processing", e.getMessage());
        // a second search, after the first failed, still finds none
        e = assertThrows(LicenseException.class,
                () -> config.newExpressionExporter("XML", new ByteArrayOutputStream(), null));
        assertEquals("No license file found. A license is needed to use stylesheet export", e.getMessage());
    }

    @Test
    void occurrenceLimits() {
        // The default is two comma-separated numbers; a valid new pair replaces it as given.
        assertEquals("100,250", config.getConfigurationProperty(Feature.OCCURRENCE_LIMITS));
        config.setConfigurationProperty(Feature.OCCURRENCE_LIMITS, "20,30");
        assertEquals("20,30", config.getConfigurationProperty(Feature.OCCURRENCE_LIMITS));
        // The last argument labels each failure with the value that was refused, for example "5,"
        // with its second number missing.
        for (String refused : new String[]{"5,5", "0,10", "7", "5,"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> config.setConfigurationProperty(Feature.OCCURRENCE_LIMITS, refused), refused);
        }
        // Refused values leave the previously accepted "20,30" in place.
        assertEquals("20,30", config.getConfigurationProperty(Feature.OCCURRENCE_LIMITS));
    }

    @Test
    void streamability() {
        // unlicensed, streamability analysis is off until it is set
        assertEquals("off", config.getConfigurationProperty(Feature.STREAMABILITY));
        config.setConfigurationProperty(Feature.STREAMABILITY, "standard");
        assertEquals("standard", config.getConfigurationProperty(Feature.STREAMABILITY));
        config.setConfigurationProperty(Feature.STREAMABILITY, "off");
        assertEquals("off", config.getConfigurationProperty(Feature.STREAMABILITY));
        // A retired value gets its own message, distinct from the message for a value that was
        // never recognised, as the next check shows.
        assertEquals("The value STREAMABILITY = 'extended' is no longer recognized",
                assertThrows(IllegalArgumentException.class,
                        () -> config.setConfigurationProperty(Feature.STREAMABILITY, "extended")).getMessage());
        assertEquals("Unrecognized value STREAMABILITY = 'fast': must be 'off' or 'standard'",
                assertThrows(IllegalArgumentException.class,
                        () -> config.setConfigurationProperty(Feature.STREAMABILITY, "fast")).getMessage());
    }

    @Test
    void numericFeaturesAreKeptApart() {
        // Four different numbers are used so that if two features shared one slot, one read-back
        // would show the other's value.
        config.setConfigurationProperty(Feature.THRESHOLD_FOR_COMPILING_TYPES, 7);
        config.setConfigurationProperty(Feature.THRESHOLD_FOR_FUNCTION_INLINING, 8);
        config.setConfigurationProperty(Feature.RESULT_DOCUMENT_THREADS, 9);
        config.setConfigurationProperty(Feature.MAX_COMPILED_CLASSES, 10);
        assertEquals(7, config.getConfigurationProperty(Feature.THRESHOLD_FOR_COMPILING_TYPES));
        assertEquals(8, config.getConfigurationProperty(Feature.THRESHOLD_FOR_FUNCTION_INLINING));
        assertEquals(9, config.getConfigurationProperty(Feature.RESULT_DOCUMENT_THREADS));
        assertEquals(10, config.getConfigurationProperty(Feature.MAX_COMPILED_CLASSES));
    }

    @Test
    void schemaUriResolverByInstanceAndByClassName() {
        // Before any change, the class-name feature reports the default resolver class.
        assertEquals("com.welromex.ee.config.StandardSchemaResolver",
                config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS));
        Resolver resolver = new Resolver();
        // Setting an instance both stores it, returned as the same object, and calls its
        // setConfiguration with this configuration.
        config.setConfigurationProperty(Feature.SCHEMA_URI_RESOLVER, resolver);
        assertSame(resolver, config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER));
        assertSame(config, resolver.boundTo);
        // Setting the same feature by its URI string with a plain string value is refused because
        // the value is not a resolver.
        assertThrows(IllegalArgumentException.class,
                () -> config.setConfigurationProperty("http://saxon.sf.net/feature/schema-uri-resolver", "not a resolver"));

        // Setting a class name makes the configuration create a Resolver itself and bind it, as
        // the following reads show.
        config.setConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS, Resolver.class.getName());
        assertEquals(Resolver.class.getName(), config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS));
        Resolver made = (Resolver) config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER);
        assertSame(config, made.boundTo);
        // A class that is not a schema URI resolver is refused.
        assertThrows(IllegalArgumentException.class,
                () -> config.setConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS, "java.lang.String"));
    }
}
