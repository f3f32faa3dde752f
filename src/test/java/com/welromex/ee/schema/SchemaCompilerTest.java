package com.welromex.ee.schema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.State;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

import org.junit.jupiter.api.Test;

class SchemaCompilerTest {

    static final EnterpriseConfiguration config =
            (EnterpriseConfiguration) new Processor(true).getUnderlyingConfiguration();
    static final PreparedSchema schema = compile();

    static String resource(String name) {
        return SchemaCompilerTest.class.getResource(name).toString();
    }

    // the engine's call, which runs SchemaReader and SchemaCompiler on the document and the two it refers to
    private static PreparedSchema compile() {
        try {
            return (PreparedSchema) config.loadSchema(resource("main.xsd"));
        } catch (SchemaException e) {
            throw new IllegalStateException(e);
        }
    }

    static StructuredQName name(String uri, String local) {
        return new StructuredQName("", NamespaceUri.of(uri), local);
    }

    private static String check(String type, String value) {
        ValidationFailure failure = ((SimpleType) schema.getSchemaType(name("urn:m", type)))
                .validateContent(StringView.of(value), null, config.getConversionRules());
        return failure == null ? "ok" : failure.getMessage();
    }

    /** Run a sequence of child element names (in urn:m, or "o:x" in urn:o, "s:x" in urn:s...) through a type's state machine */
    static String children(PreparedSchema schema, StructuredQName type, String... names) throws ValidationException {
        UserComplexType complexType = (UserComplexType) schema.getSchemaType(type);
        State state = schema.getCompiledComplexType(complexType).getInitialState();
        for (String n : names) {
            String uri = n.indexOf(':') < 0 ? "urn:m" : "urn:" + n.charAt(0);
            Edge edge = state.getTransition(config.getNamePool().allocateFingerprint(
                    NamespaceUri.of(uri), n.substring(n.indexOf(':') + 1)), complexType, schema);
            if (edge == null) {
                return "no " + n;
            }
            state = edge.makeTransition(state);
        }
        return state.isFinalState() ? "ok" : "incomplete";
    }

    @Test
    void simpleTypesCheckValuesAgainstTheirFacets() {
        String[][] cases = {
                {"color", "red", "ok"}, {"color", "blue", "enumeration"},
                {"code", "AB1", "ok"}, {"code", "ab1", "pattern"},
                {"name", "  ab   c ", "ok"}, {"name", "a", "minLength"}, {"name", "abcde", "maxLength"},
                {"pct", "100", "ok"}, {"pct", "101", "maxInclusive"}, {"pct", "-1", "minInclusive"}, {"pct", "x", "not a valid"},
                {"small", "9", "ok"}, {"small", "10", "maxExclusive"}, {"small", "-1", "minInclusive"},
                {"temp", "9.5", "ok"}, {"temp", "10", "maxExclusive"}, {"temp", "-10", "minExclusive"},
                {"temp", "1.25", "fractionDigits"}, {"temp", "0.0001", "totalDigits"},
                {"pcts", "1 2 100", "ok"}, {"pcts", "1 200", "maxInclusive"},
                {"rising", "1 5 9", "ok"}, {"rising", "5 1", "order"}, {"rising", "1 1", "distinct"},
                {"pctOrColor", "5", "ok"}, {"pctOrColor", "green", "ok"}, {"pctOrColor", "blue", "union"}};
        for (String[] c : cases) {
            String result = check(c[0], c[1]);
            assertTrue(c[2].equals("ok") ? result.equals("ok") : result.contains(c[2]), c[0] + " " + c[1] + ": " + result);
        }
        UserSimpleType temp = (UserSimpleType) schema.getSchemaType(name("urn:m", "temp"));
        assertEquals("3", temp.getFacet(TotalDigitsFacet.class).getValue().toString());
        assertEquals(2, ((SimpleType) schema.getSchemaType(name("urn:m", "name"))).getWhitespaceAction());
        // a union member that is itself a union gives its own members, once
        assertEquals(3, ((UserUnionType) schema.getSchemaType(name("urn:m", "nested"))).getPlainMemberTypes().size());
    }

    @Test
    void contentModelsAcceptAndRejectChildSequences() throws Exception {
        String[][] cases = {
                {"base", "ok", "a"}, {"base", "ok", "a", "b", "b", "b"}, {"base", "no b", "a", "b", "b", "b", "b"},
                {"base", "no b", "b"}, {"base", "incomplete"},
                {"ext", "ok", "a", "c"}, {"ext", "ok", "a", "b", "d"}, {"ext", "incomplete", "a"}, {"ext", "no d", "a", "c", "d"},
                {"restr", "ok", "a", "b", "b"}, {"restr", "incomplete", "a"}, {"restr", "no b", "a", "b", "b", "b"},
                {"para", "ok"}, {"para", "ok", "em", "em", "em"}, {"note", "ok", "em"},
                {"open", "ok", "a", "o:z", "q:w"}, {"open", "no z", "a", "z"}, {"price", "no a", "a"}};
        for (String[] c : cases) {
            String[] names = java.util.Arrays.copyOfRange(c, 2, c.length);
            assertEquals(c[1], children(schema, name("urn:m", c[0]), names), String.join(" ", c));
        }
        UserComplexType base = (UserComplexType) schema.getSchemaType(name("urn:m", "base"));
        assertEquals(2, base.getCombinedAttributeGroup().getAttributeUses().size());
        assertTrue(base.getCombinedAttributeGroup().getAttributeUse(name("", "lang")).isRequired());
        assertTrue(((ComplexType) schema.getSchemaType(name("urn:m", "note"))).isMixedContent());
        ComplexType price = (ComplexType) schema.getSchemaType(name("urn:m", "price"));
        assertTrue(price.isSimpleContent());
        assertTrue(price.getSimpleContentType().validateContent(StringView.of("10"), null, config.getConversionRules())
                           .getMessage().contains("maxExclusive"));
        UserComplexType open = (UserComplexType) schema.getSchemaType(name("urn:m", "open"));
        CompiledComplexType compiled = schema.getCompiledComplexType(open);
        assertNotNull(compiled.getAttributeUseType(name("urn:o", "z"), schema));
        assertNull(compiled.getAttributeUseType(name("urn:q", "z"), schema));
        // extending a wildcard that allows no namespace by another gives one that still allows none
        UserComplexType closed = (UserComplexType) schema.getSchemaType(name("urn:m", "closedExt"));
        assertNull(schema.getCompiledComplexType(closed).getAttributeUseType(name("urn:o", "z"), schema));
        // xs:all has no state machine: its group records each element's occurrence limits
        UserComplexType all = (UserComplexType) schema.getSchemaType(name("urn:m", "all"));
        AllModelGroup group = (AllModelGroup) ((ModelGroupParticle) all.getParticle()).getGroup();
        assertArrayEquals(new int[]{1, 0}, group.getMinima());
        assertArrayEquals(new int[]{1, 1}, group.getMaxima());
        // the built-in fn schema, whose map and array types hold maps and arrays
        PreparedSchema fn = (PreparedSchema) config.getSchemaForBuiltInNamespace(NamespaceUri.FN);
        assertNotNull(fn.getSchemaType(name(NamespaceUri.FN.toString(), "mapType")));
    }

    @Test
    void addSchemaSourceKeepsItsSchemaBehindTheLicenceCheck() throws Exception {
        EnterpriseConfiguration fresh = new EnterpriseConfiguration();
        String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o' xmlns='urn:o'"
                + " elementFormDefault='qualified'>"
                + "<xs:element name='part' type='partType'/><xs:complexType name='partType'><xs:sequence>"
                + "<xs:element name='part' type='partType' minOccurs='0' maxOccurs='unbounded'/></xs:sequence>"
                + "<xs:attribute name='id' type='xs:string'/></xs:complexType></xs:schema>";
        // the compiled schema is merged into the configuration's, which is licensed
        assertTrue(assertThrows(LicenseException.class, () -> fresh.addSchemaSource(new StreamSource(new StringReader(xsd)), null))
                           .getMessage().endsWith("A license is needed to use schema processing"));
        assertFalse(fresh.isSchemaAvailable(NamespaceUri.of("urn:o")));
        // behind the check the merge copies the compiled schema into the one used when none is named
        PreparedSchema recursive = fresh.newSchemaCompiler().loadSources(List.of(new StreamSource(new StringReader(xsd))));
        recursive.copyTo((PreparedSchema) fresh.emptySchema(), fresh.newSchemaCompiler());
        Receiver validator = fresh.addValidatorToPipeline(new ParseOptions().withSchemaValidationMode(Validation.STRICT),
                "file:/p.xml", new Sink(fresh.makePipelineConfiguration()));
        Sender.send(new StreamSource(new StringReader("<part xmlns='urn:o' id='1'><part id='2'><part/></part></part>")), validator, null);
    }

    @Test
    void componentsComeFromIncludedAndImportedDocuments() throws Exception {
        assertNotNull(schema.getSchemaType(name("urn:m", "incType")));
        ElementDecl thing = schema.getElementDecl(name("urn:o", "thing"));
        assertEquals("string", thing.getType().getName());
        assertEquals("ok", children(schema, schema.getElementDecl(name("urn:m", "root")).getType().getStructuredQName(),
                                    "o:thing", "inc"));
        assertEquals(2, schema.getAttributeGroup(name("urn:m", "common")).getAttributeUses().size());
        assertNotNull(schema.getGroup(name("urn:m", "ab")));
        assertTrue(schema.includesTargetNamespace(NamespaceUri.of("urn:o")));
    }

    @Test
    void schemaErrorsAreReportedWithTheirLocationAndCompilingFails() {
        String[][] cases = {
                {"<xs:element name='e' type='nope'/>", "Unknown type Q{}nope", "2"},
                {"<xs:simpleType name='s'><xs:restriction base='xs:int'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>",
                        "The maxLength facet is not applicable", "2"},
                {"<xs:simpleType name='s'><xs:restriction base='xs:int'><xs:minInclusive value='abc'/></xs:restriction></xs:simpleType>",
                        "The value \"abc\" of the minInclusive facet is not valid for the type xs:int", "2"},
                {"<xs:simpleType name='s'><xs:restriction base='xs:string'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>\n"
                        + "<xs:simpleType name='t'><xs:restriction base='s'><xs:maxLength value='5'/></xs:restriction></xs:simpleType>",
                        "not a valid restriction of the maxLength facet of the base type", "3"},
                {"<xs:complexType name='t'/><xs:complexType name='t'/>", "There is more than one complex type named t", "1"},
                {"<xs:complexType name='a'><xs:complexContent><xs:extension base='b'/></xs:complexContent></xs:complexType>\n"
                        + "<xs:complexType name='b'><xs:complexContent><xs:extension base='a'/></xs:complexContent></xs:complexType>",
                        "The definition of the complex type a is circular", "2"},
                {"<xs:complexType name='b'><xs:all><xs:element name='x'/></xs:all></xs:complexType>\n<xs:complexType name='r'>"
                        + "<xs:complexContent><xs:restriction base='b'><xs:sequence maxOccurs='unbounded'><xs:element name='x'/>"
                        + "</xs:sequence></xs:restriction></xs:complexContent></xs:complexType>", "greater maxOccurs", "3"},
                {"<xs:element name='a' type='xs:string'/><xs:element name='b' type='xs:int'/>\n<xs:element name='e' substitutionGroup='a b'/>",
                        "cannot be in the substitution group of b", "3"},
                {"<xs:element name='h'/><xs:element name='m' type='xs:int' substitutionGroup='h'/>\n<xs:complexType name='t'><xs:sequence>"
                        + "<xs:element ref='h'/><xs:element name='m'/></xs:sequence></xs:complexType>", "also as a member of the substitution group", "3"}};
        for (String[] c : cases) {
            List<XmlProcessingError> errors = new ArrayList<>();
            String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" + c[0] + "\n</xs:schema>";
            assertThrows(SchemaException.class,
                    () -> config.addSchemaSource(new StreamSource(new StringReader(xsd), "file:/bad.xsd"), errors::add));
            XmlProcessingError first = errors.get(0);
            assertTrue(first.getMessage().contains(c[1]), first.getMessage());
            assertEquals("file:/bad.xsd", first.getLocation().getSystemId());
            assertEquals(Integer.parseInt(c[2]), first.getLocation().getLineNumber(), c[1]);
        }
        // an earlier error is not blamed on a document that is included or imported afterwards
        List<XmlProcessingError> errors = new ArrayList<>();
        String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:m'>"
                + "<xs:include schemaLocation='inc.xsd'/><xs:import namespace='urn:o' schemaLocation='other.xsd'/>"
                + "<xs:element name='e' bogus='1'/></xs:schema>";
        assertThrows(SchemaException.class, () -> config.addSchemaSource(
                new StreamSource(new StringReader(xsd), resource("main.xsd").replace("main.xsd", "bad.xsd")), errors::add));
        assertEquals(1, errors.size(), errors.get(errors.size() - 1).getMessage());
    }
}
