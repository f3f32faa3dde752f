package com.welromex.ee.schema;

import static com.welromex.ee.schema.SchemaCompilerTest.children;
import static com.welromex.ee.schema.SchemaCompilerTest.config;
import static com.welromex.ee.schema.SchemaCompilerTest.name;
import static com.welromex.ee.schema.SchemaCompilerTest.resource;
import static com.welromex.ee.schema.SchemaCompilerTest.schema;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.xml.transform.stream.StreamSource;

import com.welromex.ee.extfn.VendorFunctionSetEE;
import com.welromex.ee.s9api.XsdCompilerEE;
import com.welromex.ee.schema.sdoc.SchemaReader;
import com.welromex.ee.update.XQueryParserExtensionEE;

import net.sf.saxon.Controller;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.AugmentedSource;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GenericTreeInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.str.StringView;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.PrecompiledSchemaSource;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class SchemaUseTest {

    private static final String REFUSED = "A license is needed to use ";

    @Test
    void schemaModelFileIsRefusedWithoutALicenceAndLoadsBehindTheCheck() throws Exception {
        // the engine's calls: loading a model file merges it through PreparedSchema.addSchema, and
        // exporting one runs SchemaModelSerializer; both are licensed
        assertTrue(assertThrows(LicenseException.class, () -> config.loadSchema(resource("box.scm")))
                           .getMessage().endsWith(REFUSED + "schema processing"));
        assertTrue(assertThrows(LicenseException.class, () -> new XsdCompilerEE(new Processor(true))
                .compile(new StreamSource(resource("inc.xsd"))).exportComponents(new XdmDestination()))
                           .getMessage().endsWith(REFUSED + "schema processing"));

        PreparedSchema loaded = new SchemaModelLoader(config).load(new StreamSource(resource("box.scm")));
        SimpleType size = loaded.getSimpleType(name("urn:s", "size"));
        assertNull(size.validateContent(StringView.of("9"), null, config.getConversionRules()));
        assertTrue(size.validateContent(StringView.of("10"), null, config.getConversionRules()).getMessage().contains("maxInclusive"));
        ElementDecl box = loaded.getElementDecl(name("urn:s", "box"));
        UserComplexType boxType = (UserComplexType) box.getType();
        assertEquals("box", boxType.getName());
        assertTrue(boxType.getCombinedAttributeGroup().getAttributeUse(name("", "label")).isRequired());
        assertEquals("incomplete", children(loaded, boxType.getStructuredQName()));
        assertEquals("ok", children(loaded, boxType.getStructuredQName(), "s:item", "s:item"));
        assertEquals("no s:item", children(loaded, boxType.getStructuredQName(), "s:item", "s:item", "s:item"));
    }

    private static Sequence property(Item component, XPathContext context, String key) throws XPathException {
        return ((FunctionItem) component).call(context, new Sequence[]{new StringValue(key)});
    }

    @Test
    void schemaAndTypeFunctionsGiveTheComponents() throws Exception {
        // unlicensed, the configuration does not offer these functions; behind that check they are
        // the enterprise vendor function set's
        assertTrue(config.getVendorFunctionSet() != VendorFunctionSetEE.getInstance());
        XPathContext context = new Controller(config).newXPathContext();
        PackageData pack = new PackageData(config);
        pack.setImportedSchema("", schema);
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setPackageData(pack);

        SystemFunction schemaFn = VendorFunctionSetEE.getInstance().makeFunction("schema", 2);
        schemaFn.setRetainedStaticContext(rsc);
        Item pct = schemaFn.call(context, new Sequence[]{new StringValue("type definition"),
                new QNameValue(name("urn:m", "pct"), BuiltInAtomicType.QNAME)}).head();
        assertEquals("pct", property(pct, context, "name").head().getStringValue());
        assertEquals("urn:m", property(pct, context, "target namespace").head().getStringValue());
        SequenceIterator facets = property(pct, context, "facets").iterate();
        assertEquals("minInclusive", property(facets.next(), context, "class").head().getStringValue());
        assertEquals("100", property(facets.next(), context, "value").head().getStringValue());
        assertNull(schemaFn.call(context, new Sequence[]{new StringValue("element declaration"),
                new QNameValue(name("urn:m", "absent"), BuiltInAtomicType.QNAME)}).head());
        assertThrows(XPathException.class, () -> schemaFn.call(context, new Sequence[]{new StringValue("thing"),
                new QNameValue(name("urn:m", "pct"), BuiltInAtomicType.QNAME)}));

        SystemFunction wholeSchema = VendorFunctionSetEE.getInstance().makeFunction("schema", 0);
        wholeSchema.setRetainedStaticContext(rsc);
        Item all = wholeSchema.call(context, new Sequence[0]).head();
        SequenceIterator elements = property(all, context, "element declarations").iterate();
        assertNotNull(elements.next());

        SystemFunction typeFn = VendorFunctionSetEE.getInstance().makeFunction("type", 1);
        Item value = schema.getSimpleType(name("urn:m", "pct")).getTypedValue(StringView.of("7"), null, config.getConversionRules()).head();
        assertEquals("pct", property(typeFn.call(context, new Sequence[]{value}).head(), context, "name").head().getStringValue());
    }

    @Test
    void importSchemaInStylesheetsAndQueriesIsJoinedAndLicensed() throws Exception {
        Compilation compilation = new Compilation();
        List<AttributeInfo> atts = List.of(
                new AttributeInfo(new NoNamespaceName("namespace"), BuiltInAtomicType.UNTYPED_ATOMIC, "urn:m", null, ReceiverOption.NONE),
                new AttributeInfo(new NoNamespaceName("schema-location"), BuiltInAtomicType.UNTYPED_ATOMIC, "main.xsd", null, ReceiverOption.NONE));
        StyleElement element = config.makeStyleNodeFactory(compilation).makeElementNode(
                new FingerprintedQName("xsl", NamespaceUri.XSLT, "import-schema"), atts::iterator, NamespaceMap.emptyMap(),
                null, new GenericTreeInfo(config), new PackageData(config));
        element.setSystemId(resource("main.xsd").replace("main.xsd", "style.xsl"));
        XSLImportSchemaEE importSchema = assertInstanceOf(XSLImportSchemaEE.class, element);
        XPathException refusal = assertThrows(XPathException.class, () -> importSchema.asSource(new SchemaCompiler(config)));
        assertEquals("XTSE1650", refusal.getErrorCodeLocalPart());
        assertTrue(refusal.getMessage().endsWith(REFUSED + "xsl:import-schema"));
        // a schema supplied with the compilation that holds the namespace is used before the check
        compilation.getCompilerInfo().getPreLoadedSchemata().put("", schema);
        assertInstanceOf(PrecompiledSchemaSource.class, importSchema.asSource(new SchemaCompiler(config)));
        // behind the check, the schema location is resolved against the stylesheet and read through
        // the wrapper that carries the required namespace; a missing file fails
        SchemaCompiler compiler = new SchemaCompiler(config);
        NamespaceUri m = NamespaceUri.of("urn:m");
        AugmentedSource source = AugmentedSource.makeAugmentedSource(SchemaReader.getSource(importSchema.getBaseURI(), "main.xsd", compiler, m));
        source.setRequiredTargetNamespace(m);
        assertNotNull(compiler.loadSources(List.of(source)).getSchemaType(name("urn:m", "pct")));
        AugmentedSource missing = AugmentedSource.makeAugmentedSource(SchemaReader.getSource(importSchema.getBaseURI(), "missing.xsd", compiler, m));
        assertThrows(SchemaException.class, () -> compiler.loadSources(List.of(missing)));

        QueryModule module = new QueryModule(config);
        XQueryParser.Import schemaImport = new XQueryParser.Import();
        schemaImport.namespaceURI = NamespaceUri.of("urn:m");
        schemaImport.locationURIs.add(resource("main.xsd"));
        refusal = assertThrows(XPathException.class, () -> new XQueryParserExtensionEE(new XQueryParser(module), false, null)
                .processSchemaImports(module, List.of(schemaImport)));
        assertEquals("XTSE1650", refusal.getErrorCodeLocalPart());
        assertTrue(refusal.getMessage().endsWith(REFUSED + "import schema"));
    }
}
