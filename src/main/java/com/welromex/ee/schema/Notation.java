package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Represents a notation declaration in the schema.
 */
public class Notation extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Public and system identifiers may stay null. Serialization then omits them, and the accessor
     * function returns an empty sequence for them.
     */
    private String notationSystemId;
    private StructuredQName notationName;
    private String notationPublicId;

    /**
     * Construct a Notation Declaration
     *
     * @param config The configuration.
     * @param locator source of reference
     */
    public Notation(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    /**
     * Set the name of the notation
     *
     * @param code the notation name
     */

    public void setNotationName(StructuredQName code) {
        notationName = code;
    }

    /**
     * Get the name of the notation
     *
     * @return the notation name
     */

    public StructuredQName getNotationName() {
        return notationName;
    }

    /**
     * Set the notation system ID
     *
     * @param systemId the system identifier (as given in the SystemIdentifier attribute of notation)
     */

    public void setNotationSystemId(String systemId) {
        notationSystemId = systemId;
    }

    /**
     * Set the notation public ID
     *
     * @param publicId the public identifier (as given in the public attribute of notation)
     */

    public void setNotationPublicId(String publicId) {
        notationPublicId = publicId;
    }

    /**
     * Get the notation system ID
     *
     * @return the system identifier (as given in the SystemIdentifier attribute of notation)
     */

    public String getNotationSystemId() {
        return notationSystemId;
    }

    /**
     * Get the notation public ID
     *
     * @return the public identifier (as given in the public attribute of notation)
     */

    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Both the name and the namespace come from notationName, so setNotationName must have been
     * called first.
     */
    public String getName() {
        return notationName.getLocalPart();
    }

    public NamespaceUri getTargetNamespace() {
        return notationName.getNamespaceUri();
    }

    /**
     * Validate this notation declaration
     */

    public boolean validate(SchemaCompiler compiler) {
        return true;
    }

    /**
     * A notation has nothing to resolve, so fixup marks it VALIDATED at once.
     */
    public boolean fixup(SchemaCompiler compiler) {
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Test whether this is the same declaration as another declaration
     *
     * @param other the other declaration
     * @return true if this is the same declaration
     */
    public boolean isSameDeclaration(Notation other) {
        // Distinct objects count as the same declaration when they share both the name and the
        // source location.
        return this == other ||
                (getNotationName().equals(other.getNotationName()) && hasSameLocation(other));
    }

    /**
     * No elaboration is needed for a notation.
     */
    public void elaborate(SchemaCompiler compiler) {

    }

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("notation");
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is written only for a non-empty namespace.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        if (notationPublicId != null) {
            serializer.emitAttribute("publicId", notationPublicId);
        }
        if (notationSystemId != null) {
            serializer.emitAttribute("systemId", notationSystemId);
        }

        serializer.endElement();
    }

    /**
     * One shared instance serves every "class" request.
     */
    private static final StringValue SV_NOTATION_DECLARATION = new StringValue(Latin1.of("Notation Declaration"));

    @Override
    public FunctionItem getComponentAsFunction() {
        Notation thisNotation = this;
        // Property names are matched exactly. Any other name yields an empty sequence.
        return accessorFunction(arg -> {
            Sequence val;
            switch (arg.head().getStringValue()) {
                case "class":
                    val = SV_NOTATION_DECLARATION;
                    break;
                case "implementation":
                    val = new ObjectValue<>(thisNotation);
                    break;
                case "name":
                    val = new StringValue(getName(), BuiltInAtomicType.NCNAME);
                    break;
                case "target namespace":
                    val = new AnyURIValue(getTargetNamespace().toUnicodeString());
                    break;
                case "system identifier":
                    val = getNotationSystemId() == null ? EmptySequence.INSTANCE : new AnyURIValue(getNotationSystemId());
                    break;
                case "public identifier":
                    val = getNotationPublicId() == null ? EmptySequence.INSTANCE : new AnyURIValue(getNotationPublicId());
                    break;
                default:
                    val = EmptySequence.INSTANCE;
            }
            return val;
        });
    }

}
