package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.qname.AnyQNameTest;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.str.StringTool;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NamedXNodeType;
import net.sf.saxon.type.gnode.XNodeType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Abstract superclass of key, keyref, and unique constraints
 */
public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    private IdentitySelector selector = null;
    private List<IdentityField> fields = null;
    private StructuredQName constraintName;
    private boolean ordered;

    /**
     * Get the kind of constraint. for use in messages and elsewhere when outputting the constraint
     * as a string.
     * @return <code>key</code>, <code>keyref</code>, or
     * <code>unique</code>
     */

    public abstract String getConstraintCategory();

    /**
     * Create an IdentityConstraint
     */

    protected IdentityConstraint() {
        // Fields are kept in the order they are added. That order is used when the constraint is
        // serialized and when field counts are compared against a referenced key.
        fields = new ArrayList<IdentityField>(3);
    }

    /**
     * Add a field to the identity constraint
     * @param field the field to be added
     */

    public void addField(IdentityField field) {
        // Null arguments are ignored, so the list never contains null.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get the fields of the identity constraint
     *
     * @return a List of IdentityField, possibly empty if none have been defined
     */

    public List<IdentityField> getFields() {
        // Returns the live internal list, so changes made by the caller affect this constraint.
        return fields;
    }

    /**
     * Get the name of the Key
     * @return The name of the Key
     */

    public String getName() {
        // Requires setConstraintName to have been called. Otherwise constraintName is null and
        // this throws.
        return constraintName.getLocalPart();
    }

    /**
     * Get the target Namespace of the identity constraint
     * @return the target namespace of the identity constraint
     */

    public NamespaceUri getTargetNamespace() {
        return constraintName.getNamespaceUri();
    }

    /**
     * Get the Selector of the Key
     * @return The Selector for the Key
     */

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the Selector of the Key
     * @param selector The Selector for the Key
     */

    public void setSelector(IdentitySelector selector) {
        this.selector = selector;
    }

    /**
     * Set the name of the constraint
     *
     * @param nc the QName of the constraint
     */

    public void setConstraintName(StructuredQName nc) {
        constraintName = nc;
    }

    /**
     * Get the name of the constraint
     *
     * @return the QName of the constraint
     */

    public StructuredQName getConstraintName() {
        return constraintName;
    }

    /**
     * Set ordered: true if this identity-constraint is defined to be ordered using the EDC ordered="true" extension
     *
     * @param ordered true if ordered="true"
     */

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Test whether this identity-constraint is defined to be ordered (using the EDC extension)
     * @return true if ordered="true", false otherwise
     */

    public boolean isOrdered() {
        return ordered;
    }
    
    /**
     * Mark this Identity Constraint as fixed up
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if the Identity Constraint is not valid
     * @return true
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }
    /**
     * Check Identity Constraint is valid with respect to XSD rules
     *
     * @throws net.sf.saxon.type.SchemaException if the Identity Constraint is not valid
     * @param compiler the schema compiler
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The checks run in order and only the first failure is reported. Errors go to the
        // compiler and the method returns false rather than throwing.
        String err = null;
        if (!NameChecker.isValidNCName(StringTool.codePoints(getName()))) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err =  "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Elaborate this Identity Constraint for execution
     * @param compiler the schema compiler
     */

    public void elaborate(SchemaCompiler compiler) {
        // do nothing
    }

    /**
     * Type-check this identity-constraint
     * @param compiler the schema compiler
     * @param contextType the context type against which this constraint must be checked
     * @throws net.sf.saxon.trans.XPathException if the identity constraint is not valid
     */

    public void typeCheck(SchemaCompiler compiler, SchemaType contextType) throws XPathException {

        EnterpriseConfiguration config = compiler.getConfiguration();

        IndependentContext env = new IndependentContext(config);
        env.setWarningHandler((message, code, loc) -> compiler.warning(message, code, this));
        env.setSchemaAware(true);

        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        visitor.setSchemaForTypeChecking(compiler.getPreparedSchema());

        // The context for the selector is an element of any name whose content is described by
        // contextType.
        ItemType contextItemType = new NamedXNodeType(
                Type.ELEMENT, AnyQNameTest.getInstance(), contextType, false, config);

        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(contextItemType, Optionality.OPTIONAL);

        // The selector must be type-checked first, because its inferred item type becomes the
        // context item type for every field.
        selector.setSelectExpression(selector.getSelectExpression().typeCheck(visitor, cit));

        ItemType selectorType = selector.getSelectExpression().getItemType();
        // The fields can only be checked when the selector yields nodes of a known content type
        if (selectorType instanceof XNodeType && ((XNodeType)selectorType).getContentType() != AnyType.INSTANCE) {
            ContextItemStaticInfo sit = config.makeContextItemStaticInfo(selectorType);
            for (IdentityField field : fields) {
                field.setSelectExpression(field.getSelectExpression().typeCheck(visitor, sit));
                final int card = field.getCardinality(visitor, sit);
                // Problems with cardinality are only warnings, because they make an instance
                // document invalid rather than the schema. Selecting zero nodes matters only for a
                // key, since keyref and unique allow absent fields.
                if (Cardinality.allowsMany(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                            ") may select multiple nodes, which would make the instance document invalid", "SXSD1004", field);
                } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                            ") may select no nodes, which would make the instance document invalid", "SXSD1004", field);
                }
                XNodeType fieldType = (XNodeType)field.getSelectExpression().getItemType();
                ItemType atomizedType = fieldType.getAtomizedItemType();
                // A null atomized type means the field cannot yield a value. In that case it gets
                // a warning, and no base type is recorded for it.
                if (atomizedType == null) {
                    compiler.warning("The node selected by the field expression cannot be atomized", "SXSD1005", field);
                }
                SchemaType contentType = fieldType.getContentType();
                if (contentType != AnyType.INSTANCE &&
                        !contentType.isSimpleType() && !(contentType.isComplexType() && ((ComplexType)contentType).isSimpleContent())) {
                    compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content", "SXSD1005", field);
                }
                boolean listValued = contentType.isSimpleType() && ((SimpleType)contentType).isListType();
                if (atomizedType != null && atomizedType.isAtomicType() && atomizedType != BuiltInAtomicType.ANY_ATOMIC) {
                    // The recorded base type is later written as the field's "type" attribute
                    // during serialization. A "*" suffix is added when the content type is a list
                    // type.
                    field.setBuiltInBaseType((BuiltInAtomicType)((AtomicType)atomizedType).getBuiltInBaseType(), listValued);
                }
            }
        }

    }

    /**
     * Test whether two identity constraints are the same object
     * @param other the other identity constraint
     * @return true if the objects are the same
     */

    public boolean isSameDeclaration(IdentityConstraint other) {
        // Two separately built objects count as the same declaration when both the name and the
        // location match.
        return this == other || (
                getConstraintName().equals(other.getConstraintName()) && hasSameLocation(other));
    }

    /**
     * Serialize this schema object to an XML Schema representation
     * @param out the serializer
     */

    @Override
    public void serialize(SchemaModelSerializer out) throws XPathException {
        // The constraint is marked as serialized before any output is written.
        out.setIsSerialized(this);
        String kind = getConstraintCategory(); // "key", "keyref", "unique"
        out.startElement(kind);
        out.emitAttribute("id", out.getId(this, false));
        out.emitAttribute("name", getName());
        // The targetNamespace attribute is omitted when there is no namespace.
        if (getTargetNamespace() != null && !NamespaceUri.NULL.equals(getTargetNamespace())) {
            out.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        // A keyref records its target by the serializer's id for that component, not by the
        // target's name.
        if (this instanceof KeyRef) {
            IdentityConstraint target = (IdentityConstraint)((KeyRef)this).getTarget();
            out.emitAttribute("key", out.getId(target, false));
        }
        out.startElement("selector");
        out.emitNamespaceContext(selector.getNamespaceContext());
        out.emitAttribute("xpath", selector.getXPath());
        out.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace().toString());
        out.endElement();
        for (IdentityField f : fields) {
            out.startElement("field");
            out.emitNamespaceContext(f.getNamespaceContext());
            out.emitAttribute("xpath", f.getXPath());
            out.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace().toString());
            BuiltInAtomicType baseType = f.getBuiltInBaseType();
            if (baseType != null) {
                out.emitAttribute("type", "#" + baseType.getName() + (f.isListValued() ? "*" : ""));
            }
            out.endElement();
        }
        out.endElement();
    }

    //################# REFLEXIVE INTERFACE ####################

    private static final StringValue SV_IDENTITY_CONSTRAINT_DEFINITION = new StringValue(Latin1.of("Identity-Constraint Definition"));

    /**
     * Get this component as a function item. The properties of the component can be retrieved
     * using the function <code>fn:component-property($property-name)</code>
     *
     * @return this component represented as a function item
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        IdentityConstraint thisConstraint = this;
        // Keys that are not recognised give the empty sequence. "referenced key" is non-empty only
        // for a keyref.
        return accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            switch (key) {
                case "class":
                    return SV_IDENTITY_CONSTRAINT_DEFINITION;
                case "implementation":
                    return new ObjectValue<IdentityConstraint>(thisConstraint);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "identity-constraint category":
                    String kind = getConstraintCategory(); // "key", "keyref", "unique"
                    return new StringValue(kind);
                case "selector":
                    IdentitySelector selector = getSelector();
                    return SchemaStructure.makeXPathExpressionPropertyRecord(selector.getXPath(), selector.getNamespaceContext(), selector.getSchemaDocumentURI());
                case "fields":
                    List<Item> list = new ArrayList<Item>();
                    for (IdentityField field : getFields()) {
                        list.add(SchemaStructure.makeXPathExpressionPropertyRecord(field.getXPath(), field.getNamespaceContext(), field.getSchemaDocumentURI()));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                case "referenced key":
                    if (this instanceof KeyRef)
                        return ((KeyRef)this).getTarget().getComponentAsFunction();
                    else
                        return EmptySequence.INSTANCE;
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }


}
