/*
 * Implements saxon:schema, exposing the imported schema's components as function items. With no
 * arguments it returns a function that, given a property key, lists every component of that kind;
 * with a kind string and a QName it returns the one named component, or an empty sequence when
 * there is no such component. Both paths cast the imported schema to PreparedSchema and rely on
 * each component's getComponentAsFunction.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Schema;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Implements saxon:schema(), giving access to the imported schema and its components, each
 * represented as a function.
 *
 */
public class SchemaFn extends SystemFunction {

  /**
   * Dispatches on argument count: 0 or 2 are accepted, and any other count raises an error.
   */
  @Override
  public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
    EnterpriseConfiguration config = (EnterpriseConfiguration) context.getConfiguration();
    // The schema is the one imported into the static context of the call, not one chosen at run
    // time.
    Schema schema = getRetainedStaticContext().getImportedSchema();
    if (arguments.length == 0) {
      return schemaInfo(config, schema);
    } else if (arguments.length == 2) {
      String kind = arguments[0].head().getStringValue();
      QNameValue name = (QNameValue) arguments[1].head();
      return schemaComponentInfo(config, schema, kind, name.getStructuredQName());
    } else {
      throw new XPathException(
          "Call to saxon:schema() requires either 0 or 2 arguments");
    }
  }

  private Sequence schemaInfo(EnterpriseConfiguration config, Schema schema) {
    // The lambda captures schema and is evaluated on each call, so every key produces a fresh
    // list; the key "class" yields the string "Schema", and an unrecognised key yields an empty
    // sequence.
    final CallableDelegate.Lambda schemaFunction = (context, arguments) -> {
      PreparedSchema ps = (PreparedSchema) schema;
      String key = arguments[0].head().getStringValue();
      switch (key) {
        case "class" -> {
          return StringValue.bmp("Schema");
        }
        case "type definitions" -> {
          List<Item> list = new ArrayList<>();
          for (SchemaType st : ps.getAllNamedTypes()) {
            list.add(st.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "attribute declarations" -> {
          List<Item> list = new ArrayList<>();
          for (AttributeDecl decl : ps.getAttributeDeclarations()) {
            list.add(decl.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "element declarations" -> {
          List<Item> list = new ArrayList<>();
          for (ElementDecl decl : ps.getElementDeclarations()) {
            list.add(decl.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "attribute group definitions" -> {
          List<Item> list = new ArrayList<>();
          for (AttributeGroupDecl group : ps.getAllAttributeGroups()) {
            list.add(group.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "model group definitions" -> {
          List<Item> list = new ArrayList<>();
          for (ModelGroupDefinition group : ps.getAllModelGroups()) {
            list.add(group.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "notation declarations" -> {
          List<Item> list = new ArrayList<>();
          for (Notation notation : ps.getAllNotations()) {
            list.add(notation.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
        case "identity-constraint definitions" -> {
          List<Item> list = new ArrayList<>();
          for (IdentityConstraint constraint : ps.getIdentityConstraints()) {
            list.add(constraint.getComponentAsFunction());
          }
          return SequenceExtent.makeSequenceExtent(list);
        }
      }
      return EmptySequence.INSTANCE;
    };

    // The lambda is wrapped with the component function type, so the result can be called like any
    // other component function.
    return new CallableFunction(schemaFunction, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
  }

  /**
   * Accepted kinds include singular strings such as "element declaration" and "type definition",
   * while notations and identity constraints use the plural strings that schemaInfo also uses; any
   * other kind raises an error.
   */
  private Sequence schemaComponentInfo(
      EnterpriseConfiguration config, Schema schema, String type, StructuredQName name)
      throws XPathException {
    PreparedSchema ps = (PreparedSchema) schema;

    switch (type) {
      case "attribute declaration" -> {
        AttributeDecl decl = ps.getAttributeDecl(name);
        return getComponentInfo(config, decl);
      }
      case "element declaration" -> {
        ElementDecl decl = ps.getElementDecl(name);
        return getComponentInfo(config, decl);
      }
      case "attribute group definition" -> {
        AttributeGroupDecl decl = ps.getAttributeGroup(name);
        return getComponentInfo(config, decl);
      }
      case "model group definition" -> {
        ModelGroupDefinition decl = ps.getGroup(name);
        return getComponentInfo(config, decl);
      }
      case "notation declarations" -> {
        Notation decl = ps.getNotation(name);
        return getComponentInfo(config, decl);
      }
      case "identity-constraint definitions" -> {
        IdentityConstraint decl = ps.getIdentityConstraint(name);
        return getComponentInfo(config, decl);
      }
      case "type definition" -> {
        SchemaType schemaType = ps.getSchemaType(name);
        return getComponentInfo(config, schemaType);
      }
    }

    throw new XPathException("Unknown component kind " + type);
  }

  /**
   * A lookup that found nothing arrives as null and becomes an empty sequence, so an unknown name
   * yields () rather than an error.
   */
  private Sequence getComponentInfo(EnterpriseConfiguration config, SchemaComponent component) {
    if (component == null) {
      return EmptySequence.INSTANCE;
    }
    return component.getComponentAsFunction();
  }
}
