/*
 * Tests two schema-validation entry points against a small order schema allowing at most two
 * integer items. The first calls the saxon validate function, found through the static context's
 * package data, on valid and invalid nodes and reads the valid flag, the node and the error list
 * from the returned map. The second builds a validator function from an option-declaring entry,
 * passing the schema as a node, and reads the typed node and error details from its result map.
 */
package com.welromex.ee.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.junit.jupiter.api.Test;

class ValidationFunctionsTest {

    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='order'><xs:complexType><xs:sequence>"
            + "<xs:element name='item' type='xs:integer' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

    private final Processor processor = new Processor(true);
    /**
     * The cast holds because a licensed-edition Processor yields an EnterpriseConfiguration.
     */
    private final EnterpriseConfiguration config = (EnterpriseConfiguration) processor.getUnderlyingConfiguration();
    private final XPathContext context = new Controller(config).newXPathContext();

    private NodeInfo parse(String xml) throws Exception {
        // Each parse gives a document node with base URI file:/doc.xml; callers take its child to
        // get an element.
        return processor.newDocumentBuilder().build(new StreamSource(new StringReader(xml), "file:/doc.xml")).getUnderlyingNode();
    }

    /**
     * Takes the head of the sequence as a map and looks up a string key; text then takes the first
     * item's string value.
     */
    private static GroundedValue get(Sequence map, String key) {
        return ((MapItem) map.head()).get(new StringValue(key));
    }

    private static String text(Sequence map, String key) {
        return get(map, key).head().getStringValue();
    }

    @Test
    void saxonValidateChecksANodeAgainstTheImportedSchema() throws Exception {
        // The configuration's own vendor functions are not the EE set, so the test obtains the
        // validate function from VendorFunctionSetEE directly.
        assertFalse(config.getVendorFunctionSet() instanceof VendorFunctionSetEE);
        // behind the licence check, as the EE function set makes it
        SystemFunction fn = VendorFunctionSetEE.getInstance().makeFunction("validate", 1);
        PackageData pack = new PackageData(config);
        PreparedSchema schema = config.newSchemaCompiler().loadSources(List.of(new StreamSource(new StringReader(XSD), "file:/o.xsd")));
        // The schema has no target namespace, so it is imported under the empty namespace, where
        // the validate function finds it through the package data.
        pack.setImportedSchema("", schema);
        RetainedStaticContext rsc = new RetainedStaticContext();
        rsc.setPackageData(pack);
        fn.setRetainedStaticContext(rsc);

        Sequence ok = fn.call(context, new Sequence[]{parse("<order><item>1</item></order>")});
        assertEquals(BooleanValue.TRUE, get(ok, "valid"));
        assertEquals(Type.DOCUMENT, ((NodeInfo) get(ok, "node")).getNodeKind());
        DictionaryMap noTree = new DictionaryMap();
        // With buildTree false the result map still has a node entry, but it is empty.
        noTree.initialPut("buildTree", BooleanValue.FALSE);
        assertNull(get(fn.call(context, new Sequence[]{parse("<order><item>1</item></order>"), noTree}), "node").head());

        NodeInfo element = parse("<order><item>x</item><item>2</item><item>3</item></order>").children().iterator().next();
        // Validation starts at the order element rather than at a document node.
        Sequence bad = fn.call(context, new Sequence[]{element});
        assertEquals(BooleanValue.FALSE, get(bad, "valid"));
        List<String> messages = new ArrayList<>();
        for (Item error : get(bad, "errors").asIterable()) {
            messages.add(text(error, "message") + " at " + text(error, "path"));
        }
        // Validation carries on after the first error: "x" is not an integer in the first item,
        // and the third item exceeds the limit of two.
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains("\"x\" is not a valid xs:integer at /Q{}order[1]/Q{}item[1]"), messages.toString());
        assertTrue(messages.get(1).matches(".*this many times.* at /Q\\{}order\\[1]/Q\\{}item\\[3]"), messages.toString());
    }

    @Test
    void xsdValidatorBuildsAValidatingFunction() throws Exception {
        BuiltInFunctionSet.Entry details = new BuiltInFunctionSet.Entry();
        // Declares the allowed options, their types and defaults, as a built-in function entry
        // would; a null default makes the option have no default value.
        details.optionDetails = new OptionsParameter(40);
        details.optionDetails.addAllowedOption("use-imported-schema", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        details.optionDetails.addAllowedOption("schema", SequenceType.ANY_SEQUENCE, EmptySequence.getInstance());
        details.optionDetails.addAllowedOption("schema-location", SequenceType.ANY_SEQUENCE, EmptySequence.getInstance());
        details.optionDetails.addAllowedOption("validation-mode", SequenceType.ANY_SEQUENCE, null);
        details.optionDetails.addAllowedOption("type", SequenceType.ANY_SEQUENCE, null);
        details.optionDetails.addAllowedOption("return-typed-node", SequenceType.SINGLE_BOOLEAN, BooleanValue.TRUE);
        details.optionDetails.addAllowedOption("return-error-details", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        SystemFunction fn = config.getXsdValidatorFunction(details, 1);
        DictionaryMap options = new DictionaryMap();
        // The schema is passed as its parsed xs:schema element instead of a location.
        options.initialPut("schema", parse(XSD).children().iterator().next());
        options.initialPut("return-error-details", BooleanValue.TRUE);
        // Calling the built function with the options returns another function, the validator.
        FunctionItem validator = (FunctionItem) fn.call(context, new Sequence[]{options});

        Sequence ok = validator.call(context, new Sequence[]{parse("<order><item>1</item></order>")});
        assertEquals(BooleanValue.TRUE, get(ok, "valid"));
        // return-typed-node defaults to true, so the result carries the validated document as a
        // typed node.
        assertEquals(Type.DOCUMENT, ((NodeInfo) get(ok, "typed-node")).getNodeKind());

        Sequence bad = validator.call(context, new Sequence[]{parse("<order/>")});
        assertEquals(BooleanValue.FALSE, get(bad, "valid"));
        // error-details is present because return-error-details was set to true.
        MapItem error = (MapItem) get(bad, "error-details").head();
        // An empty order lacks its required first item, so the message names the item that was
        // expected.
        assertTrue(text(error, "message").contains("Expected <Q{}item>"), text(error, "message"));
    }
}
