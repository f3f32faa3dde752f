package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;


/**
 * An attribute use: the appearance of an attribute declaration in a complex type or attribute group,
 * saying whether the attribute is required, optional or prohibited there, and possibly giving it a
 * default or fixed value that takes precedence over that of the declaration.
 */

public class AttributeUse extends SimpleComponentReference implements ComponentWithValueConstraint {

    private Optionality use = Optionality.OPTIONAL;
    private ValueConstraint valueConstraint;
    private NamespaceResolver namespaceResolver;
    private int inheritable = -1;

    /**
     * Create an attribute use. The declaration is supplied later, by reference or directly.
     *
     * @param config the configuration
     */

    public AttributeUse(EnterpriseConfiguration config) {
        super(SymbolSpace.ATTRIBUTE, null, config);
    }

    /**
     * Create an attribute use for a given attribute declaration
     *
     * @param config      the configuration
     * @param declaration the attribute declaration
     */

    public AttributeUse(EnterpriseConfiguration config, AttributeDecl declaration) {
        this(config);
        setTargetComponentName(declaration.getComponentName());
        setTarget(declaration);
    }

    /**
     * Say whether the attribute is required, optional or prohibited
     *
     * @param use REQUIRED, OPTIONAL or PROHIBITED
     */

    public void setUse(Optionality use) {
        this.use = use;
    }

    public boolean isRequired() {
        return use == Optionality.REQUIRED;
    }

    public boolean isProhibited() {
        return use == Optionality.PROHIBITED;
    }

    /**
     * Get the number of times the attribute may appear
     *
     * @return exactly one if required, zero if prohibited, otherwise zero or one, as StaticProperty
     * cardinality bits
     */

    public int getCardinality() {
        if (use == Optionality.REQUIRED) {
            return StaticProperty.EXACTLY_ONE;
        } else if (use == Optionality.PROHIBITED) {
            return StaticProperty.ALLOWS_ZERO;
        } else {
            return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
    }

    /**
     * Get the attribute declaration
     *
     * @return the declaration to which this use refers
     * @throws MissingComponentException if the reference to the declaration is unresolved
     */

    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return (AttributeDecl) getTarget();
    }

    /**
     * Say whether the attribute is inheritable in this use
     *
     * @param inheritable 1 if it is, 0 if it is not; any other value means that the inheritable
     *                    property of the declaration applies
     */

    public void setInheritable(int inheritable) {
        this.inheritable = inheritable;
    }

    /**
     * Ask whether the attribute is inheritable in this use
     *
     * @return the value given for this use, or failing that, that of the declaration
     */

    public boolean isInheritable() {
        if (inheritable == 0 || inheritable == 1) {
            return inheritable == 1;
        }
        return target instanceof AttributeDecl && ((AttributeDecl) target).isInheritable();
    }

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    @Override
    public void setValueConstraint(ValueConstraint constraint) {
        valueConstraint = constraint;
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the value constraint that applies: that of this use if it has one, otherwise that of the
     * declaration
     */

    private ValueConstraint getEffectiveValueConstraint() {
        if (valueConstraint != null) {
            return valueConstraint;
        }
        return target instanceof AttributeDecl ? ((AttributeDecl) target).getValueConstraint() : null;
    }

    /**
     * Get the default value of the attribute, from this use or from the declaration
     *
     * @return the lexical form of the default value, or null if there is none
     */

    public UnicodeString getUnderlyingDefaultValue() {
        ValueConstraint vc = getEffectiveValueConstraint();
        return vc != null && vc.getVariety() == ValueConstraint.Variety.DEFAULT ? vc.getLexicalForm() : null;
    }

    /**
     * Get the fixed value of the attribute, from this use or from the declaration
     *
     * @return the fixed value, or null if there is none
     */

    public AtomicSequence getUnderlyingFixedValue() {
        ValueConstraint vc = getEffectiveValueConstraint();
        return vc != null && vc.getVariety() == ValueConstraint.Variety.FIXED ? vc.getValue() : null;
    }

    /**
     * Resolve the reference to the attribute declaration, and fix up the declaration
     *
     * @param compiler the schema compiler
     * @return true if the declaration was found and fixed up
     * @throws SchemaException if an error is found
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        AttributeDecl decl = (AttributeDecl) PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setFixupStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return decl.fixup(compiler);
    }

    /**
     * Validate the attribute use: its declaration must be valid, its value constraint must be valid
     * for the type, and it must not contradict a fixed value of the declaration
     *
     * @param compiler the schema compiler
     * @return true if the attribute use is valid
     * @throws SchemaException if an error is found that prevents further checking
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        AttributeDecl decl = (AttributeDecl) PreparedSchema.validateReference(this, compiler, false);
        if (decl == null) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        boolean result = decl.validate(compiler);
        if (result && valueConstraint != null) {
            ValueConstraint declFixed = decl.getFixedValueConstraint();
            if (declFixed != null && (valueConstraint.getVariety() != ValueConstraint.Variety.FIXED ||
                    !declFixed.getLexicalForm().toString().equals(valueConstraint.getLexicalForm().toString()))) {
                compiler.error("The attribute " + Err.wrap(decl.getDisplayName(), Err.ATTRIBUTE) +
                        " has a fixed value in its declaration, so any value given in an attribute use must be the same fixed value", this);
                result = false;
            } else {
                result = valueConstraint.makeTypedValue(compiler, decl.getSimpleType(),
                        namespaceResolver != null ? namespaceResolver : decl.getNamespaceResolver(), this);
            }
        }
        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * Write the attribute use to the exported schema component model, as a child of the element
     * representing its complex type or attribute group
     *
     * @param serializer the serializer
     * @throws XPathException if serialization fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeUse");
        serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
        serializer.emitAttribute("required", isRequired() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
        if (valueConstraint != null) {
            valueConstraint.serialize(serializer);
        }
        serializer.endElement();
    }

    private static final StringValue SV_ATTRIBUTE_USE = new StringValue("Attribute Use");

    @Override
    public FunctionItem getComponentAsFunction() {
        AttributeUse thisUse = this;
        return accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return SV_ATTRIBUTE_USE;
                case "implementation":
                    return new ObjectValue<>(thisUse);
                case "required":
                    return BooleanValue.get(isRequired());
                case "attribute declaration":
                    return getAttributeDeclaration().getComponentAsFunction();
                case "value constraint":
                    return getValueConstraintAsFunction(thisUse);
                case "inheritable":
                    return BooleanValue.get(isInheritable());
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }
}
