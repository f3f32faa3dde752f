/*
 * Builds, in memory, the schema for the fn namespace that describes the result trees of
 * analyze-string, json-to-xml and csv-to-xml, then compiles it. buildSchema creates one
 * SingleNamespaceSchema, and three section builders fill it with global element declarations,
 * complex and atomic types and an attribute group, using small factory helpers for declarations,
 * particles, attribute uses and wildcards. Element declarations are created before the content
 * models that point at them, and every definition must be added before the compiler runs. Each
 * instance holds its configuration and name pool, while a static counter shared by all instances
 * numbers the element declarations.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.IdentitySelector;
import com.welromex.ee.schema.MaxExclusiveFacet;
import com.welromex.ee.schema.MinExclusiveFacet;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;
import com.welromex.ee.schema.Wildcard;

import java.util.Arrays;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.NamedXNodeType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.DoubleValue;

/**
 * Each call to buildSchema creates and compiles a new schema object; nothing from one call is kept
 * in instance state.
 */
public class FnNamespaceSchema {

    private final EnterpriseConfiguration config;
    /**
     * Cached from the configuration and used to allocate fingerprints for unprefixed attribute
     * names and for the finiteNumberType name.
     */
    private final NamePool pool;

    public FnNamespaceSchema(EnterpriseConfiguration config) {
        this.config = config;
        this.pool = config.getNamePool();
    }

    /**
     * Generate a PreparedSchema object representing the schema for the fn: namespace to support
     * the built-in functions json-to-xml(), csv-to-xml(), and analyze-string()
     * @return the generated schema
     */

    public PreparedSchema buildSchema() {
        // All global names added below are made with NamespaceUri.FN.qName, so they share this
        // schema's target namespace.
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceUri.FN);
        addAnalyzeStringSchema(schema);
        addJsonToXmlSchema(schema);
        addCsvToXmlSchema(schema);

        // Compilation has to come after all three sections have been added, because it resolves
        // the type and element references they set up; makeAllAutomata is then called on the
        // compiled result.
        SchemaCompiler compiler = new SchemaCompiler(config);
        try {
            compiler.setPreparedSchema(schema);
            compiler.compile();
            compiler.makeAllAutomata();
        } catch (SchemaException e) {
            // The definitions are fixed by this code rather than by input, so a SchemaException
            // means the built-in definitions are inconsistent, and it is raised as an
            // AssertionError rather than returned to a caller.
            throw new AssertionError("Schema for FN namespace is deemed invalid", e);
        }
        return schema;
    }

    /**
     * Construct the schema definitions needed for fn:analyze-string()
     * @param schema    the schema to which the definitions are to be added
     */

    private void addAnalyzeStringSchema(SingleNamespaceSchema schema) {

        // The global declarations are created before any content model so that particles can
        // target them, including group's reference to itself; their types are attached later by
        // makeComplexTypeOfElement.
        ElementDecl analyzeStringResult = makeGlobalElementDecl(schema, "analyze-string-result");
        schema.addElementDecl(analyzeStringResult);

        ElementDecl match = makeGlobalElementDecl(schema, "match");
        schema.addElementDecl(match);

        ElementDecl nonMatch = makeGlobalElementDecl(schema, "non-match");
        // non-match is typed directly as xs:string, so it holds text only and gets no complex type
        // of its own.
        nonMatch.setTypeReference(new TypeReference(BuiltInAtomicType.STRING, config, Loc.NONE));
        schema.addElementDecl(nonMatch);

        ElementDecl group = makeGlobalElementDecl(schema, "group");
        schema.addElementDecl(group);

        ElementDecl lookaheadGroup = makeGlobalElementDecl(schema, "lookahead-group");
        schema.addElementDecl(lookaheadGroup);

        UserComplexType analyzeStringResultTypeDefn = makeComplexTypeOfElement(analyzeStringResult, "analyze-string-result-type");
        // Mixed content with a choice repeated 0..unbounded allows any number of match and
        // non-match children in any order, with text between them.
        analyzeStringResultTypeDefn.setVariety(ComplexVariety.MIXED);
        ChoiceModelGroup mg = makeChoiceModelGroup(
                makeElementParticle(match, 1, 1),
                makeElementParticle(nonMatch, 1, 1));
        analyzeStringResultTypeDefn.setParticle(makeModelGroupParticle(mg, true));
        schema.addType(analyzeStringResultTypeDefn);

        UserComplexType matchType = makeComplexTypeOfElement(match, "match-type");
        matchType.setVariety(ComplexVariety.MIXED);
        // The sequence is not repeated, so all group children must come before all lookahead-group
        // children; group, group, lookahead-group is valid, but lookahead-group followed by group
        // is not.
        SequenceModelGroup sg = makeSequenceModelGroup(
                makeElementParticle(group, 0, Particle.UNBOUNDED),
                makeElementParticle(lookaheadGroup, 0, Particle.UNBOUNDED));
        matchType.setParticle(makeModelGroupParticle(sg, false));
        schema.addType(matchType);

        UserComplexType groupType = makeComplexTypeOfElement(group, "group-type");
        groupType.setVariety(ComplexVariety.MIXED);
        // The particle targets group itself, which lets groups nest to any depth without an
        // enclosing model group.
        groupType.setParticle(makeElementParticle(group, 0, Particle.UNBOUNDED));
        AttributeUse att = makeAttributeUse("nr", BuiltInAtomicType.POSITIVE_INTEGER, Optionality.REQUIRED);
        groupType.addAttributeUse(att);
        schema.addType(groupType);

        UserComplexType lookaheadGroupType = makeComplexTypeOfElement(lookaheadGroup, "lookahead-group-type");
        // EMPTY variety means a lookahead-group carries its three required attributes and no
        // content at all.
        lookaheadGroupType.setVariety(ComplexVariety.EMPTY);
        lookaheadGroupType.addAttributeUse(makeAttributeUse("nr", BuiltInAtomicType.POSITIVE_INTEGER, Optionality.REQUIRED));
        lookaheadGroupType.addAttributeUse(makeAttributeUse("value", BuiltInAtomicType.STRING, Optionality.REQUIRED));
        lookaheadGroupType.addAttributeUse(makeAttributeUse("position", BuiltInAtomicType.POSITIVE_INTEGER, Optionality.REQUIRED));
        schema.addType(lookaheadGroupType);

    }

    /**
     * Construct the schema definitions needed for fn:json-to-xml()
     * @param schema    the schema to which the definitions are to be added
     */

    private void addJsonToXmlSchema(SingleNamespaceSchema schema) {

        // Defines global element declarations fn:map, fn:array, fn:string, fn:number, fn:boolean, fn:null.

        // fn:map has a unique key constraint

        ElementDecl mapE = makeGlobalElementDecl(schema, "map");
        // The map element gets a unique constraint: among a map's child elements, the combined
        // values of @key and @escaped-key must not repeat.
        Unique uniqueKey = new Unique();
        uniqueKey.setConstraintName(NamespaceUri.FN.qName("unique-key"));
        // The string "*" records the selector's text form, while the compiled expression and
        // pattern are built by hand below, because no XPath is parsed here.
        IdentitySelector identitySelector = new IdentitySelector("*");
        identitySelector.setNamespaceContext(NamespaceMap.emptyMap());
        identitySelector.setXPathDefaultNamespace(NamespaceUri.NULL);
        // The selector evaluates child::element() from the constrained element, and its pattern
        // matches any element whose parent is the anchor node.
        identitySelector.setSelectExpression(new AxisExpression(AxisInfo.CHILD, NodeKindType.ELEMENT));
        identitySelector.setSelection(new AncestorQualifiedPattern(new NodeTestPattern(NodeKindType.ELEMENT), AnchorPattern.getInstance(), AxisInfo.PARENT));
        uniqueKey.setSelector(identitySelector);

        IdentityField keyField = new IdentityField("@key");
        keyField.setNamespaceContext(NamespaceMap.emptyMap());
        keyField.setXPathDefaultNamespace(NamespaceUri.NULL);
        // The attribute name is in no namespace, matching the unprefixed key attribute that the
        // maps carry.
        NamedXNodeType keyAtt = new NamedXNodeType(Type.ATTRIBUTE, new StructuredQName("", "", "key"), config);
        keyField.setSelectExpression(new AxisExpression(AxisInfo.ATTRIBUTE, keyAtt));
        keyField.setSelection(new AncestorQualifiedPattern(new NodeTestPattern(keyAtt), AnchorPattern.getInstance(), AxisInfo.PARENT));
        uniqueKey.addField(keyField);

        IdentityField escapedKeyField = new IdentityField("@escaped-key");
        escapedKeyField.setNamespaceContext(NamespaceMap.emptyMap());
        escapedKeyField.setXPathDefaultNamespace(NamespaceUri.NULL);
        NamedXNodeType escapedKeyAtt = new NamedXNodeType(Type.ATTRIBUTE, new StructuredQName("", "", "escaped-key"), config);
        escapedKeyField.setSelectExpression(new AxisExpression(AxisInfo.ATTRIBUTE, escapedKeyAtt));
        escapedKeyField.setSelection(new AncestorQualifiedPattern(new NodeTestPattern(escapedKeyAtt), AnchorPattern.getInstance(), AxisInfo.PARENT));
        uniqueKey.addField(escapedKeyField);
        // The constraint is attached through a reference whose target is set directly, so no
        // lookup by the name unique-key is needed.
        IdentityConstraintReference ref = new IdentityConstraintReference();
        ref.setTarget(uniqueKey);
        mapE.addIdentityConstraint(ref);

        schema.addElementDecl(mapE);

        ElementDecl arrayE = makeGlobalElementDecl(schema, "array");
        schema.addElementDecl(arrayE);

        ElementDecl stringE = makeGlobalElementDecl(schema, "string");
        schema.addElementDecl(stringE);

        ElementDecl numberE = makeGlobalElementDecl(schema, "number");
        schema.addElementDecl(numberE);

        ElementDecl booleanE = makeGlobalElementDecl(schema, "boolean");
        schema.addElementDecl(booleanE);

        ElementDecl nullE = makeGlobalElementDecl(schema, "null");
        schema.addElementDecl(nullE);

        UserComplexType nullType = makeComplexTypeOfElement(nullE, "nullType");
        // A null element may have no content; its attribute wildcard still admits attributes
        // outside the fn namespace.
        nullType.setVariety(ComplexVariety.EMPTY);
        addAttributeWildcard(nullType);
        schema.addType(nullType);

        UserComplexType booleanType = makeSimpleContentExtensionType("booleanType", BuiltInAtomicType.BOOLEAN);
        schema.addType(booleanType);
        booleanE.setTypeReference(new TypeReference(booleanType, config, Loc.NONE));

        UserComplexType stringType = makeSimpleContentExtensionType("stringType", BuiltInAtomicType.STRING);
        // Only string adds the optional boolean escaped attribute on top of its xs:string simple
        // content.
        AttributeUse escapedUse = makeAttributeUse("escaped", BuiltInAtomicType.BOOLEAN, Optionality.OPTIONAL);
        stringType.addAttributeUse(escapedUse);
        schema.addType(stringType);
        stringE.setTypeReference(new TypeReference(stringType, config, Loc.NONE));

        UserAtomicType finiteNumberType = new UserAtomicType(config);
        // A fingerprint is allocated so that the atomic type has both a structured name and a
        // fingerprint.
        int fp = pool.allocateFingerprint(NamespaceUri.FN, "finiteNumberType");
        finiteNumberType.setTypeName(pool.getStructuredQName(fp), fp);
        finiteNumberType.setBaseTypeReference(new TypeReference(BuiltInAtomicType.DOUBLE, config, Loc.NONE));
        finiteNumberType.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        // Exclusive bounds at the two infinities reject INF and -INF; for example "1e308" passes
        // both facets, while "INF" fails maxExclusive.
        finiteNumberType.addFacet(new MinExclusiveFacet().withRequiredValue(new DoubleValue(Double.NEGATIVE_INFINITY)));
        finiteNumberType.addFacet(new MaxExclusiveFacet().withRequiredValue(new DoubleValue(Double.POSITIVE_INFINITY)));
        schema.addType(finiteNumberType);

        UserComplexType numberType = makeSimpleContentExtensionType("numberType", finiteNumberType);
        schema.addType(numberType);
        numberE.setTypeReference(new TypeReference(numberType, config, Loc.NONE));

        // An array allows any number of children, in any order, drawn from the six global
        // elements; because these are the global declarations, array members carry no key
        // attribute.
        UserComplexType arrayType = makeComplexTypeOfElement(arrayE, "arrayType");
        arrayType.setVariety(ComplexVariety.ELEMENT_ONLY);
        ChoiceModelGroup content = makeChoiceModelGroup(
                makeElementParticle(mapE, 1, 1),
                makeElementParticle(arrayE, 1, 1),
                makeElementParticle(stringE, 1, 1),
                makeElementParticle(numberE, 1, 1),
                makeElementParticle(booleanE, 1, 1),
                makeElementParticle(nullE, 1, 1));
        arrayType.setParticle(makeModelGroupParticle(content, true));
        addAttributeWildcard(arrayType);
        arrayE.setTypeReference(new TypeReference(arrayType, config, Loc.NONE));
        schema.addType(arrayType);

        // A new intermediary - keyAttributeGroup...

        AttributeUse keyU = makeAttributeUse("key", BuiltInAtomicType.STRING, Optionality.REQUIRED);
        AttributeUse escapedKeyU = makeAttributeUse("escaped-key", BuiltInAtomicType.BOOLEAN, Optionality.OPTIONAL);
        escapedKeyU.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.DEFAULT, new Twine8("false")));

        // This named group fn:key-group is referenced by all six within-map types, so the key
        // rules are declared once.
        AttributeGroupDecl keyAttributeGroup = new AttributeGroupDecl(config);
        keyAttributeGroup.setAttributeGroupName(NamespaceUri.FN.qName("key-group"));
        keyAttributeGroup.addAttributeUse(keyU);
        keyAttributeGroup.addAttributeUse(escapedKeyU);
        schema.addAttributeGroup(keyAttributeGroup);

        // mapWithinMapType
        UserComplexType mapType = makeComplexTypeOfElement(mapE, "mapType");
        mapType.setVariety(ComplexVariety.ELEMENT_ONLY);
        UserComplexType mapWithinMapType = extendWithKeyAttribute(mapType, "mapWithinMapType", keyAttributeGroup);
        schema.addType(mapWithinMapType);
        // arrayWithinMapType
        UserComplexType arrayWithinMapType = extendWithKeyAttribute(arrayType, "arrayWithinMapType", keyAttributeGroup);
        schema.addType(arrayWithinMapType);
        // stringWithinMapType
        UserComplexType stringWithinMapType = extendWithKeyAttribute(stringType, "stringWithinMapType", keyAttributeGroup);
        schema.addType(stringWithinMapType);
        // numberWithinMapType
        UserComplexType numberWithinMapType = extendWithKeyAttribute(numberType, "numberWithinMapType", keyAttributeGroup);
        schema.addType(numberWithinMapType);
        // booleanWithinMapType
        UserComplexType booleanWithinMapType = extendWithKeyAttribute(booleanType, "booleanWithinMapType", keyAttributeGroup);
        schema.addType(booleanWithinMapType);
        // nullWithinMapType
        UserComplexType nullWithinMapType = makeComplexType("nullWithinMapType");
        nullWithinMapType.setVariety(ComplexVariety.EMPTY);
        nullWithinMapType.addAttributeGroupReference(new AttributeGroupReference(config, keyAttributeGroup));
        schema.addType(nullWithinMapType);

        // Modify the map type above to pick up the constraints dependent on the element it is contained within

        mapType.setVariety(ComplexVariety.ELEMENT_ONLY);
        // unique-key-2 constrains @key alone and is attached to the local map declaration below,
        // so it applies to maps nested inside a map.
        IdentitySelector star = new IdentitySelector("*");
        star.setXPathDefaultNamespace(NamespaceUri.NULL);
        star.setNamespaceContext(NamespaceMap.emptyMap());

        IdentityField key = new IdentityField("@key");
        key.setXPathDefaultNamespace(NamespaceUri.NULL);
        key.setNamespaceContext(NamespaceMap.emptyMap());

        Unique uniqueKey2 = new Unique();
        uniqueKey2.setConstraintName(NamespaceUri.FN.qName("unique-key-2"));
        uniqueKey2.setSelector(star);
        uniqueKey2.addField(key);

        IdentityConstraintReference uniqueRef = new IdentityConstraintReference();
        uniqueRef.setTarget(uniqueKey2);

        // Local declaration typed mapWithinMapType, whose content comes from mapType, so maps can
        // nest to any depth.
        ElementParticle localMap = makeLocalElementParticle("map", mapWithinMapType, 1, 1);
        localMap.getDeclaration().addIdentityConstraint(uniqueRef);

        // Children of a map use these local declarations, each typed with a within-map variant, so
        // every child must carry key; for example <map><string key="a">x</string></map> is valid,
        // but the same string without key is not.
        ChoiceModelGroup mapContent = makeChoiceModelGroup(
                localMap,
                makeLocalElementParticle("array", arrayWithinMapType, 1, 1),
                makeLocalElementParticle("string", stringWithinMapType, 1, 1),
                makeLocalElementParticle("number", numberWithinMapType, 1, 1),
                makeLocalElementParticle("boolean", booleanWithinMapType, 1, 1),
                makeLocalElementParticle("null", nullWithinMapType, 1, 1));
        mapType.setParticle(makeModelGroupParticle(mapContent, true));
        addAttributeWildcard(mapType);
        schema.addType(mapType);
    }

    /**
     * Construct the schema definitions needed for fn:csv-to-xml()
     * @param schema    the schema to which the definitions are to be added
     */

    private void addCsvToXmlSchema(PreparedSchema schema) {

        // The type for column is xs:string simple content with the shared attribute wildcard.
        UserComplexType columnFieldType = makeSimpleContentExtensionType("columnTypeName", BuiltInAtomicType.STRING);
        schema.addType(columnFieldType);

        ElementDecl column = makeGlobalElementDecl(schema, "column");
        column.setTypeReference(new TypeReference(columnFieldType, config, Loc.NONE));
        schema.addElementDecl(column);

        // fieldType extends the column type by adding an optional column attribute declared in the
        // fn namespace, unlike makeAttributeUse, which names attributes in no namespace.
        UserComplexType fieldType = makeComplexType("fieldType");
        fieldType.setVariety(ComplexVariety.SIMPLE);
        fieldType.setBaseTypeReference(new TypeReference(columnFieldType, config, Loc.NONE));
        fieldType.setDerivationMethod(SchemaType.DERIVATION_EXTENSION);

        // column attribute
        AttributeDecl columnAtt = new AttributeDecl(config, false);
        columnAtt.setAttributeName(NamespaceUri.FN.qName("column"));
        columnAtt.setTypeReference(new TypeReference(BuiltInAtomicType.STRING, config, Loc.NONE));
        AttributeUse columnUse = new AttributeUse(config, columnAtt);
        columnUse.setUse(Optionality.OPTIONAL);

        fieldType.addAttributeUse(columnUse);
        schema.addType(fieldType);

        ElementDecl field = makeGlobalElementDecl(schema, "field");
        field.setTypeReference(new TypeReference(fieldType, config, Loc.NONE));
        schema.addElementDecl(field);

        // A columns element holds zero or more column elements and nothing else.
        UserComplexType columnsType = makeComplexType("columnsType");
        columnsType.setVariety(ComplexVariety.ELEMENT_ONLY);
        columnsType.setParticle(makeElementParticle(column, 0, Particle.UNBOUNDED));
        schema.addType(columnsType);

        ElementDecl columns = makeGlobalElementDecl(schema, "columns");
        columns.setTypeReference(new TypeReference(columnsType, config, Loc.NONE));
        schema.addElementDecl(columns);

        // Rows and fields are both 0..unbounded, so an empty row and an empty rows element are
        // both allowed.
        UserComplexType rowType = makeComplexType("rowType");
        rowType.setVariety(ComplexVariety.ELEMENT_ONLY);
        rowType.setParticle(makeElementParticle(field, 0, Particle.UNBOUNDED));
        schema.addType(rowType);

        ElementDecl row = makeGlobalElementDecl(schema, "row");
        row.setTypeReference(new TypeReference(rowType, config, Loc.NONE));
        schema.addElementDecl(row);

        UserComplexType rowsType = makeComplexType("rowsType");
        rowsType.setVariety(ComplexVariety.ELEMENT_ONLY);
        rowsType.setParticle(makeElementParticle(row, 0, Particle.UNBOUNDED));
        schema.addType(rowsType);

        ElementDecl rows = makeGlobalElementDecl(schema, "rows");
        rows.setTypeReference(new TypeReference(rowsType, config, Loc.NONE));
        schema.addElementDecl(rows);

        UserComplexType csvType = makeComplexType("csvType");
        csvType.setVariety(ComplexVariety.ELEMENT_ONLY);
        // The sequence is not repeated: at most one columns element first, then exactly one rows
        // element.
        SequenceModelGroup csvContent = makeSequenceModelGroup(
                makeElementParticle(columns, 0, 1),
                makeElementParticle(rows, 1, 1));
        csvType.setParticle(makeModelGroupParticle(csvContent, false));
        schema.addType(csvType);

        ElementDecl csv = makeGlobalElementDecl(schema, "csv");
        csv.setTypeReference(new TypeReference(csvType, config, Loc.NONE));
        schema.addElementDecl(csv);
    }

    /**
     * Creates the type and points the declaration at it; the caller still has to add the returned
     * type to the schema with addType.
     */
    private UserComplexType makeComplexTypeOfElement(ElementDecl decl, String typeName) {
        UserComplexType type = makeComplexType(typeName);
        decl.setTypeReference(new TypeReference(type, config, Loc.NONE));
        return type;
    }

    /**
     * Every complex type starts in the fn namespace with anyType as its base; derived types
     * overwrite the base reference afterwards.
     */
    private UserComplexType makeComplexType(String typeName) {
        UserComplexType type = new UserComplexType(config, NamespaceUri.FN.qName(typeName), Loc.NONE);
        type.setBaseTypeReference(new TypeReference(AnyType.getInstance(), config, Loc.NONE));
        return type;
    }

    /**
     * The atomic type is set as both the simple content type and the base, derived by extension,
     * and the attribute wildcard is added, so each such element holds one atomic value plus any
     * non-fn attributes.
     */
    private UserComplexType makeSimpleContentExtensionType(String typeName, AtomicType simpleType) {
        UserComplexType type = makeComplexType(typeName);
        type.setVariety(ComplexVariety.SIMPLE);
        type.setSimpleContentTypeReference(new TypeReference(simpleType, config, Loc.NONE));
        type.setBaseTypeReference(new TypeReference(simpleType, config, Loc.NONE));
        type.setDerivationMethod(SchemaType.DERIVATION_EXTENSION);
        addAttributeWildcard(type);
        return type;
    }

    /**
     * Builds a global declaration with a generated id and registers it with itself as its
     * substitution group head; the caller must still add it with addElementDecl.
     */
    private ElementDecl makeGlobalElementDecl(PreparedSchema schema, String name) {
        ElementDecl decl = new ElementDecl(config, true, Loc.NONE);
        decl.setElementName(NamespaceUri.FN.qName(name));
        decl.setGeneratedId(generateElementDeclId());
        schema.addSubstitutionGroupMember(decl, decl);
        return decl;
    }

    /**
     * The particle stores both the component name and the resolved declaration, so no lookup by
     * name is needed before compiling.
     */
    private ElementParticle makeElementParticle(ElementDecl decl, int min, int max) {
        ElementParticle particle = new ElementParticle(config, Loc.NONE);
        particle.setTargetComponentName(decl.getComponentName());
        particle.setTarget(decl);
        particle.setMinOccurs(min);
        particle.setMaxOccurs(max);
        return particle;
    }

    /**
     * Builds a non-global declaration that is never added to the schema or to a substitution
     * group; it is reached only through the returned particle.
     */
    private ElementParticle makeLocalElementParticle(String name, SchemaType type, int min, int max) {
        ElementDecl decl = new ElementDecl(config, false, Loc.NONE);
        decl.setElementName(NamespaceUri.FN.qName(name));
        decl.setGeneratedId(generateElementDeclId());
        decl.setTypeReference(new TypeReference(type, config, Loc.NONE));
        return makeElementParticle(decl, min, max);
    }

    /**
     * Arrays.asList gives a fixed-size list over the varargs array, so the group's contents keep
     * the order the caller passed.
     */
    private ChoiceModelGroup makeChoiceModelGroup(Particle... particles) {
        ChoiceModelGroup group = new ChoiceModelGroup();
        group.setContentModel(Arrays.asList(particles));
        return group;
    }

    private SequenceModelGroup makeSequenceModelGroup(Particle... particles) {
        SequenceModelGroup group = new SequenceModelGroup();
        group.setContentModel(Arrays.asList(particles));
        return group;
    }

    /**
     * When repeated is true the particle allows 0..unbounded occurrences; otherwise its occurrence
     * bounds are left as the constructor set them.
     */
    private ModelGroupParticle makeModelGroupParticle(ModelGroup modelGroup, boolean repeated) {
        ModelGroupParticle particle = new ModelGroupParticle(config, Loc.NONE);
        particle.setTarget(modelGroup);
        if (repeated) {
            particle.setMinOccurs(0);
            particle.setMaxOccurs(Particle.UNBOUNDED);
        }
        return particle;
    }

    private AttributeUse makeAttributeUse(String name, BuiltInAtomicType type, Optionality optionality) {
        AttributeDecl decl = new AttributeDecl(config, false);
        // Attribute names are allocated in no namespace, so "nr" and "key" are unprefixed
        // attributes.
        int fp = pool.allocateFingerprint(NamespaceUri.NULL, name);
        StructuredQName qName = pool.getStructuredQName(fp);
        decl.setAttributeName(qName, fp);
        // The reference is built from the built-in type's fingerprint and then bound directly to
        // the type object.
        TypeReference ref = new TypeReference(type.getFingerprint(), config, Loc.NONE);
        ref.setTarget(type);
        decl.setTypeReference(ref);
        AttributeUse use = new AttributeUse(config);
        use.setTargetComponentName(qName);
        use.setTarget(decl);
        use.setUse(optionality);
        return use;
    }

    /**
     * Matches attributes in any namespace except fn; with processContents skip, matched attributes
     * are not validated.
     */
    private void addAttributeWildcard(UserComplexType type) {
        Wildcard wildcard = new Wildcard(config);
        wildcard.addDisallowedNamespace(NamespaceUri.FN);
        wildcard.setProcessContents("skip");
        AttributeWildcard attributeWildcard = new AttributeWildcard(config);
        attributeWildcard.setWildcard(wildcard);
        type.setAnyAttribute(attributeWildcard);
    }

    /**
     * Derives by extension, copying the base's variety as it stands at call time and adding a
     * reference to the key attribute group.
     */
    private UserComplexType extendWithKeyAttribute(UserComplexType baseType, String name, AttributeGroupDecl keyAttributeGroup) {
        UserComplexType extendedType = makeComplexType(name);
        extendedType.setVariety(baseType.getVariety());
        extendedType.setBaseTypeReference(new TypeReference(baseType, config, Loc.NONE));
        extendedType.setDerivationMethod(SchemaType.DERIVATION_EXTENSION);
        extendedType.addAttributeGroupReference(new AttributeGroupReference(config, keyAttributeGroup));
        return extendedType;
    }

    /**
     * Static, so numbering is shared by every instance and continues across repeated buildSchema
     * calls.
     */
    private static int elementDeclarationId = 1;

    /**
     * Post-increment returns the current value before advancing: the first call yields
     * "ELEM_ID=1", the next "ELEM_ID=2".
     */
    public static String generateElementDeclId() {
        return "ELEM_ID=" + (elementDeclarationId++);
    }

}
