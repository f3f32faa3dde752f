/*
 * Models a conditional type alternative: a compiled XPath test with its source text, plus a
 * reference to the type chosen when the test holds. The static context (namespace resolver, base
 * URI, default element namespace, parameters) and the type reference are supplied through setters
 * after construction. They must be set before fixup, getSchemaType, serialize or the "type
 * definition" property is used, since these read them directly. fixup resolves the type reference
 * and then fixes up a user-defined target in turn.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.Map;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * This class represents an alternative type declared in the component model for an element declaration
 */
public class TypeAlternative
        extends SchemaStructure
        implements SchemaComponent {

    private final XPathExpression condition;
    /**
     * The source text of the test; it may be null, which serialize writes out as "true()".
     */
    private final String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private NamespaceUri defaultNamespace;
    /**
     * Parameters the condition may refer to, keyed by name; stored and returned as given.
     */
    private Map<StructuredQName, XPathVariable> declaredParams;

    private TypeReference typeReference;

    public TypeAlternative(EnterpriseConfiguration config, XPathExpression condition, String text) {
        setConfiguration(config);
        this.condition = condition;
        this.conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public String getConditionText() {
        return conditionText;
    }

    public void setDefaultElementNamespace(NamespaceUri namespace) {
        defaultNamespace = namespace;
    }

    public NamespaceUri getDefaultElementNamespace() {
        return defaultNamespace;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public void setParameters(Map<StructuredQName, XPathVariable> parameters) {
        this.declaredParams = parameters;
    }

    public Map<StructuredQName, XPathVariable> getParameters() {
        return declaredParams;
    }

    /**
     * The cast assumes the reference targets a type; getTarget may first swap a
     * SimpleTypeDefinition for its working type.
     */
    public SchemaType getSchemaType() throws MissingComponentException {
        return (SchemaType)typeReference.getTarget();
    }

    /**
     * A false result with status INVALID means the reference could not be resolved. A built-in
     * target counts as already fixed up. A user-defined target returns its own fixup result.
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        SchemaType type = (SchemaType)PreparedSchema.validateReference(typeReference, compiler, false);
        if (type == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        } else {
            return (!(type instanceof UserSchemaComponent)) || ((UserSchemaComponent)type).fixup(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternativeType");
        serializer.emitNamespaceContext(getNamespaceContext());
        // A missing test text is written as "true()", so the alternative reads as always selected.
        serializer.emitAttribute("test", conditionText == null ? "true()" : conditionText);
        serializer.emitAttribute("type", serializer.getTypeLink((SchemaType)typeReference.getTarget()));
        // Calls toString on the default namespace, so setDefaultElementNamespace must have been
        // called first.
        serializer.emitAttribute("defaultNamespace", getDefaultElementNamespace().toString());
        serializer.emitAttribute("xml:base", getBaseURI());
        serializer.endElement();
    }

    private static final StringValue SV_TYPE_ALTERNATIVE = new StringValue(Latin1.of("Type Alternative"));

    @Override
    public FunctionItem getComponentAsFunction() {
        TypeAlternative thisTypeAlternative = this;
        return accessorFunction(
                arg -> {
                    // The property name is the string value of the first item of the argument; for
                    // example, "test" selects the condition record.
                    String key = arg.head().getStringValue();
                    Sequence sequence;
                    switch (key) {
                        case "class":
                            sequence = SV_TYPE_ALTERNATIVE;
                            break;
                        case "implementation":
                            sequence = new ObjectValue<>(thisTypeAlternative);
                            break;
                        case "test":
                            // The record is built from the stored text and static context, not
                            // from the compiled expression.
                            sequence = SchemaStructure.makeXPathExpressionPropertyRecord(
                                    conditionText, namespaceContext, baseURI);
                            break;
                        case "type definition":
                            // The target is read on each call, so this reflects the type as
                            // resolved at that moment.
                            sequence = getTypeReference().getTarget().getComponentAsFunction();
                            break;
                        default:
                            // Any unrecognised property name yields an empty sequence rather than
                            // an error.
                            sequence = EmptySequence.INSTANCE;
                            break;
                    }
                    return sequence;
                });
    }
}
