package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * Builds, in code, the schema for the XML namespace: the attributes xml:lang, xml:space, xml:base
 * and xml:id, and the attribute group xml:specialAttrs that contains them, as defined by the W3C
 * schema document for the namespace.
 */

public class XMLNamespaceSchema {

    private XMLNamespaceSchema() {
    }

    /**
     * Generate the schema for the XML namespace
     *
     * @param config the configuration
     * @return the compiled schema
     */

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        NamePool pool = config.getNamePool();
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, NamespaceUri.XML);

        // xml:lang is either a language code or the empty string
        UserAtomicType empty = makeRestriction(config, anonymousName("emptyStringType"), BuiltInAtomicType.STRING);
        addEnumeration(empty, "");
        schema.addType(empty);
        UserUnionType langType = new UserUnionType(config);
        StructuredQName langTypeName = anonymousName("langType");
        langType.setTypeName(langTypeName, fingerprint(pool, langTypeName));
        langType.setBaseTypeReference(makeReference(config, AnySimpleType.INSTANCE));
        langType.setDerivationMethod(SchemaType.DERIVATION_UNION);
        List<TypeReference> members = new ArrayList<>();
        members.add(makeReference(config, BuiltInAtomicType.LANGUAGE));
        members.add(makeReference(config, empty));
        langType.setMemberTypeReferences(members);
        schema.addType(langType);

        // xml:space is "default" or "preserve"
        UserAtomicType spaceType = makeRestriction(config, anonymousName("spaceType"), BuiltInAtomicType.NCNAME);
        addEnumeration(spaceType, "default");
        addEnumeration(spaceType, "preserve");
        schema.addType(spaceType);

        AttributeGroupDecl specialAttrs = new AttributeGroupDecl(config);
        specialAttrs.setAttributeGroupName(NamespaceUri.XML.qName("specialAttrs"));
        specialAttrs.addAttributeUse(makeAttributeUse(config, makeAttribute(config, schema, NamespaceUri.XML, "base", BuiltInAtomicType.ANY_URI)));
        specialAttrs.addAttributeUse(makeAttributeUse(config, makeAttribute(config, schema, NamespaceUri.XML, "lang", langType)));
        specialAttrs.addAttributeUse(makeAttributeUse(config, makeAttribute(config, schema, NamespaceUri.XML, "space", spaceType)));
        specialAttrs.addAttributeUse(makeAttributeUse(config, makeAttribute(config, schema, NamespaceUri.XML, "id", BuiltInAtomicType.ID)));
        schema.addAttributeGroup(specialAttrs);

        compile(config, schema, "XML");
        return schema;
    }

    /**
     * Compile a schema built in code
     *
     * @param config the configuration
     * @param schema the schema
     * @param name   the name of the namespace, for diagnostics
     */

    static void compile(EnterpriseConfiguration config, PreparedSchema schema, String name) {
        SchemaCompiler compiler = new SchemaCompiler(config);
        try {
            compiler.setPreparedSchema(schema);
            compiler.compile();
        } catch (SchemaException e) {
            // the schema is built from fixed definitions, so an error here is an internal error
            throw new AssertionError("Schema for " + name + " namespace is deemed invalid", e);
        }
    }

    /**
     * Make a global attribute declaration and add it to the schema
     */

    static AttributeDecl makeAttribute(EnterpriseConfiguration config, PreparedSchema schema, NamespaceUri uri,
                                       String local, SimpleType type) {
        AttributeDecl decl = new AttributeDecl(config, true);
        StructuredQName name = uri.qName(local);
        decl.setAttributeName(name, fingerprint(config.getNamePool(), name));
        decl.setTypeReference(makeReference(config, type));
        schema.addAttributeDecl(decl);
        return decl;
    }

    /**
     * Make a reference to an already known type
     */

    static TypeReference makeReference(EnterpriseConfiguration config, SchemaType type) {
        TypeReference ref = new TypeReference(type.getFingerprint(), config, Loc.NONE);
        ref.setTarget(type);
        return ref;
    }

    private static AttributeUse makeAttributeUse(EnterpriseConfiguration config, AttributeDecl decl) {
        AttributeUse use = new AttributeUse(config);
        use.setTargetComponentName(decl.getComponentName());
        use.setTarget(decl);
        use.setUse(Optionality.OPTIONAL);
        return use;
    }

    private static UserAtomicType makeRestriction(EnterpriseConfiguration config, StructuredQName name, SimpleType base) {
        UserAtomicType type = new UserAtomicType(config);
        type.setTypeName(name, fingerprint(config.getNamePool(), name));
        type.setBaseTypeReference(makeReference(config, base));
        type.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        return type;
    }

    private static void addEnumeration(UserSimpleType type, String value) {
        EnumerationFacet facet = new EnumerationFacet();
        facet.setValue(value);
        type.addFacet(facet);
    }

    private static StructuredQName anonymousName(String local) {
        return new StructuredQName("", NamespaceUri.ANONYMOUS, "xml_" + local);
    }

    private static int fingerprint(NamePool pool, StructuredQName name) {
        return pool.allocateFingerprint(name.getNamespaceUri(), name.getLocalPart());
    }
}
