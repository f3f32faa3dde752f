package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.functions.SimpleUnaryFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This abstract class represents a user-defined schema component. It records the location
 * of the element in the schema source document that defined the component, together with
 * the fixup and validation status of the component.
 */

public abstract class SchemaStructure implements UserSchemaComponent, Location {

    private String systemId;
    private int lineNumber;
    /**
     * This holds the node path of the defining element. hasSameLocation uses it when a line number
     * is negative.
     */
    private String generatedId;
    private String schemaDocumentURI;
    private SchemaValidationStatus fixupStatus = SchemaValidationStatus.UNVALIDATED;
    private SchemaValidationStatus validationStatus = SchemaValidationStatus.UNVALIDATED;
    private EnterpriseConfiguration config;
    private int redefinitionLevel = 0;

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        // Column is never recorded, so it is always -1 unless overridden.
        return -1;
    }

    @Override
    public Location saveLocation() {
        // This returns the component itself, not a copy, so later calls to the setters change any
        // location saved from it.
        return this;
    }

    /**
     * The SchemaStructure can be linked to the system id and line number of the element that represented
     * it in the schema source document that is being compiled
     * @param locator the locator
     */

    public void setLocator(SourceLocator locator) {
        // A null locator leaves the existing location fields unchanged.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            // The node path is recorded only for a NodeInfo locator. Otherwise any earlier
            // generatedId is kept.
            if (locator instanceof NodeInfo) {
                // Save the path of the node in the document in case the line number is unreliable
                generatedId = Navigator.getPath((NodeInfo)locator);
            }
        }
    }

    /**
     * Set the system id of the schema component in the source document that caused this component to be
     * constructed
     * @param systemId the system id, for example "file:/schemas/a.xsd"
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Set the line number of the schema component in the source document that caused this component to be
     * constructed
     * @param lineNumber the line number in the source document (counting from 1). Use -1 when not available.
     */

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * If a component is redefined by a &lt;redefine&gt; element, then every component
     * in the redefined schema is given the URI of the schema document being redefined; this
     * URI is used to reference the corresponding original ("parent") component.
     *
     * @param uri the schema document URI for the new definition
     */

    public void setSchemaDocumentURI(String uri) {
        schemaDocumentURI = uri;
    }

    /**
     * Get the URI of the schema document for this component (or a chameleon equivalent)
     *
     * @return the URI of the schema document; null if this information is not available
     */

    public String getSchemaDocumentURI() {
        return schemaDocumentURI;
    }

    /**
     * If all else fails, construct an identification of this component from its position in the schema.
     * Typically this is used only if the line number is wrong.
     * @param generatedId the node path of the element in the schema source document that originated this component
     */

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public String getGeneratedId() {
        return generatedId;
    }

    /**
     * Validate the component.
     *
     * @param compiler the compiler object
     * @throws SchemaException if the component is invalid
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // no action
        return true;
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        return null;
    }

    @Override
    public SchemaValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public boolean isValidationNeeded() {
        // Only UNVALIDATED counts as needing validation; any other status means the component is
        // not validated again.
        return validationStatus == SchemaValidationStatus.UNVALIDATED;
    }

    public void setValidationStatus(SchemaValidationStatus status) {
        validationStatus = status;
    }

    public SchemaValidationStatus getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(SchemaValidationStatus status) {
        fixupStatus = status;
    }

    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set the redefinition level of the component, that is, the depth of chaining that applies
     * when the component has been redefined. Used to ensure that during cycle detection,
     * self-references at a level other than zero are ignored.
     *
     * @param level the redefinition level (0 = original component, 1 = first redefinition,...)
     */

    public void setRedefinitionLevel(int level) {
        redefinitionLevel = level;
    }

    /**
     * Get the redefinition level of the component, that is, the depth of chaining that applies
     * when the component has been redefined. Used to ensure that during cycle detection,
     * self-references at a level other than zero are ignored.
     *
     * @return the redefinition level (0 = original component, 1 = first redefinition,...)
     */

    @Override
    public int getRedefinitionLevel() {
        return redefinitionLevel;
    }

    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // no-op
    }

    /**
     * Fixup all references from this schema component to other components. By default, this is a no-op, but
     * it is overridden for components where forwards references are permitted (typically all those components
     * that carry references to other components).
     *
     * @param compiler the compiler used to compile this schema
     */

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // no action
        return true;
    }

    /**
     * Perform elaboration, where this is necessary
     *
     * @param compiler the compiler object
     * @throws SchemaException if any errors are found
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // no action by default
    }

    /**
     * The returned function maps a property name to its value; for example, "expression" yields
     * conditionText as a string. Any other key yields the empty sequence. Namespace bindings are
     * rebuilt on every call from the captured resolver.
     */
    protected static FunctionItem makeXPathExpressionPropertyRecord(
            final String conditionText,
            final NamespaceResolver nsResolver,
            final String baseURI) {

        return accessorFunction(
                arg -> {
                    String s = arg.head().getStringValue();
                    Sequence result;
                    switch (s) {
                        case "expression":
                            result = new StringValue(conditionText);
                            break;
                        case "base URI":
                            result = new AnyURIValue(baseURI);
                            break;
                        case "default namespace":
                            result = new AnyURIValue(nsResolver.getURIForPrefix("", true).toUnicodeString());
                            break;
                        case "namespace bindings":
                            List<Item> bindings = new ArrayList<>();
                            Iterator<String> prefixes = nsResolver.iteratePrefixes();
                            while (prefixes.hasNext()) {
                                String prefix = prefixes.next();
                                // Each binding captures its own prefix and answers only "prefix"
                                // and "namespace"; any other key gives the empty sequence.
                                FunctionItem binding = accessorFunction(arg1 -> {
                                    Sequence res;
                                    String s1 = arg1.head().getStringValue();
                                    switch (s1) {
                                        case "prefix":
                                            res = new StringValue(prefix);
                                            break;
                                        case "namespace":
                                            res = new AnyURIValue(nsResolver.getURIForPrefix(prefix, false).toUnicodeString());
                                            break;
                                        default:
                                            res = EmptySequence.INSTANCE;
                                            break;
                                    }
                                    return res;
                                });
                                bindings.add(binding);
                            }

                            result = SequenceExtent.makeSequenceExtent(bindings);
                            break;
                        default:
                            result = EmptySequence.INSTANCE;
                            break;
                    }
                    return result;
                });
    }

    /**
     * Different system IDs never match. When both line numbers are non-negative, lines and columns
     * are compared, and columns here are always -1. Otherwise, such as lines 12 and -1, the node
     * paths decide, and both must be non-null.
     */
    public boolean hasSameLocation(SchemaStructure other) {
        if (!UserDefinedType.isSameURI(getSystemId(), other.getSystemId())) {
            return false;
        }
        if (getLineNumber() >= 0 && other.getLineNumber() >= 0) {
            return getLineNumber() == other.getLineNumber() &&
                    getColumnNumber() == other.getColumnNumber();
        } else {
            return generatedId != null && other.generatedId != null && generatedId.equals(other.generatedId);
        }
    }

    /**
     * The accessor takes exactly one string argument and may return any sequence.
     */
    public static SimpleUnaryFunction accessorFunction(SimpleUnaryFunction.Lambda lambda) {
        return new SimpleUnaryFunction(lambda, SequenceType.SINGLE_STRING, SequenceType.ANY_SEQUENCE);
    }
}
