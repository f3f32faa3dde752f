package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.Latin1;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A schema component representing a named model group definition
 */

public class ModelGroupDefinition extends ModelGroup implements SerializableSchemaComponent {

    /**
     * The name must be set before getName, getTargetNamespace or isSameGroup is called, since each
     * of them dereferences it.
     */
    private StructuredQName modelGroupName;
    /**
     * This is non-null only for a group that redefines another. It triggers the restriction check
     * in validate.
     */
    private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * Create a modelGroupDefinition
     *
     * @param config the configuration
     * @param locator the location of the definition in the schema document
     */

    public ModelGroupDefinition(EnterpriseConfiguration config, SourceLocator locator) {
        setLocator(locator);
        setConfiguration(config);
    }

    public void setRedefinedModelGroupDefinition(ModelGroupDefinition mg) {
        redefinedModelGroupDefinition = mg;
    }

    /**
     * Set the name of the modelGroupDefinition
     *
     * @param name the name of the modelGroupDefinition definition
     */

    public void setModelGroupName(StructuredQName name) {
        modelGroupName = name;
    }

    /**
     * Get the name of the modelGroupDefinition
     *
     * @return the name of the modelGroupDefinition definition
     */

    public StructuredQName getModelGroupName() {
        return modelGroupName;
    }

    /**
     * Get the local name part of the name of the modelGroup definition
     *
     * @return the local name
     */

    public String getName() {
        return modelGroupName.getLocalPart();
    }

    /**
     * Get the target namespace of the model group definition
     *
     * @return the namespace URI of the name of the model group definition
     */

    public NamespaceUri getTargetNamespace() {
        return modelGroupName.getNamespaceUri();
    }

    /**
     * The group is emptiable only if every particle is; a definition with no particles counts as
     * emptiable.
     */
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ask whether the model group is pointless, which is the case when
     * it contains at most one particle
     */

    public boolean isPointless(ModelGroup mgp) {
        // A definition counts as pointless with zero or one particle, whatever the occurrence
        // bounds of that particle.
        return contentModel.isEmpty() || contentModel.size() == 1;
    }

    /**
     * Look for cycles in this model group definition
     *
     * @param references components already visited on the path from the root
     * @param compiler the schema compiler
     * @throws SchemaException if a cycle is found
     */

    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // Finding itself already on the path from the root means the group refers to itself,
        // directly or through other groups.
        if (references.contains(this)) {
            String err = "The definition of group " + Err.wrap(getModelGroupName().getDisplayName()) + " is circular";
            // The content model is emptied before throwing. Later traversals of this group then
            // find no particles and cannot follow the cycle again.
            contentModel = new ArrayList<>(20);
            throw new SchemaException(err, this);
        }
        super.lookForCycles(references, compiler);
    }

    /**
     * Check that this model group is valid
     *
     * @param compiler the schema compiler
     * @return false if checking found errors
     * @throws SchemaException
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        if (!isValidationNeeded()) {
            return true;
        }

        setValidationStatus(SchemaValidationStatus.VALIDATING);

        // A definition with no particles has no compositor, and is rejected.
        if (contentModel == null || contentModel.isEmpty()) {
            String err = "The group should contain 'all' or 'sequence' or 'choice'";
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // A redefined group must be a valid restriction of the group it redefines

        if (redefinedModelGroupDefinition != null) {
            // Both groups are wrapped in temporary element-only complex types derived from
            // xs:anyType, so the complex-type subsumption check can compare them.
            TypeReference anyTypeRef = new TypeReference(StandardNames.XS_ANY_TYPE, getConfiguration(), this);
            anyTypeRef.setTarget(AnyType.INSTANCE);

            UserComplexType self = new UserComplexType(compiler.getConfiguration(), this);
            ModelGroupParticle selfParticle = new ModelGroupParticle(compiler.getConfiguration(), null);
            selfParticle.setTarget(this);
            self.setParticle(selfParticle);
            self.setVariety(ComplexVariety.ELEMENT_ONLY);
            self.setBaseTypeReference(anyTypeRef);
            self.validate(compiler);

            UserComplexType base = new UserComplexType(compiler.getConfiguration(), redefinedModelGroupDefinition);
            ModelGroupParticle baseParticle = new ModelGroupParticle(compiler.getConfiguration(), null);
            baseParticle.setTarget(redefinedModelGroupDefinition);
            base.setParticle(baseParticle);
            base.setVariety(ComplexVariety.ELEMENT_ONLY);
            base.setBaseTypeReference(anyTypeRef);
            base.validate(compiler);

            // A null result means this group is subsumed by the one it redefines. Otherwise the
            // result is the text explaining why not.
            String problem = self.isSubsumedBy(base, compiler);
            if (problem != null) {
                compiler.error("Group " + getName() + " is not a valid restriction of the group that it redefines. " +
                                       problem, this);
                // Validation continues into super.validate, so errors in the content are also
                // reported.
                result = false;
            }
        }

        result &= super.validate(compiler);

        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * Test whether the model group is the same as another model group
     *
     * @param other the other model group
     * @return true if they are the same object, or have the same name and the same location
     */

    public boolean isSameGroup(ModelGroupDefinition other) {
        // && binds tighter than ||, so this means the same object, or the same name together with
        // the same location.
        return this == other ||
                getModelGroupName().equals(other.getModelGroupName()) && hasSameLocation(other);
    }

    /**
     	* Serialize the modelGroup definition
     	* @param serializer the output renderer
     	* @throws XPathException if a serialization error occurs
     	*/

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        String element = "modelGroupDefinition";
        serializer.startElement(element);
        serializer.emitAttribute("id", id);
        serializer.emitAttribute("name", getName());
        // The targetNamespace attribute is emitted only when the namespace is present and not
        // empty.
        if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
        }
        for (Particle contentParticle : getParticles()) {
            contentParticle.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public String getCompositorName() {
        return "modelGroupDefinition";
    }

    private static final StringValue SV_MODEL_GROUP_DEFINITION = new StringValue(Latin1.of("Model Group Definition"));

    public FunctionItem getComponentAsFunction() {
        final ModelGroupDefinition thisDefinition = this;
        // This is fetched once, outside the lambda. Keys such as "particles" and "compositor" are
        // not answered here; they are reached through "model group".
        FunctionItem modelGroupFunction = super.getComponentAsFunction();
        return accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            Sequence result;
            switch (key) {
                case "class":
                    result = SV_MODEL_GROUP_DEFINITION;
                    break;
                case "implementation":
                    result = new ObjectValue<>(thisDefinition);
                    break;
                case "name":
                    result = new StringValue(getName(), BuiltInAtomicType.NCNAME);
                    break;
                case "target namespace":
                    result = new AnyURIValue(getTargetNamespace().toUnicodeString());
                    break;
                case "model group":
                    result = modelGroupFunction;
                    break;
                default:
                    result = EmptySequence.INSTANCE;
                    break;
            }
            return result;
        });
    }
}
