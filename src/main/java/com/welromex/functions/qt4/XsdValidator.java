package com.welromex.functions.qt4;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.value.SequenceType;

/**
 * The fn:xsd-validator function: returns a function that validates a document, element or attribute node
 * against a schema built from the supplied options. The validation itself needs a schema processor and is
 * supplied by the schema-aware subclass; this class holds what the function's results look like.
 */
public abstract class XsdValidator extends SystemFunction {

    /**
     * Shape of the map returned by the validating function: whether the node is valid, the typed copy of
     * the node if one was requested, and the details of the errors if they were requested
     */
    protected static final Shape validateResult = new Shape(
            new Twine8("valid"), new Twine8("typed-node"), new Twine8("error-details"));

    /**
     * Type of the validating function: function(node()?) as map(*)
     */
    protected static final FunctionItemType RETURN_TYPE = new SpecificFunctionType(
            SequenceType.makeSequenceType(AnyXNodeType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE),
            SequenceType.makeSequenceType(MapType.ANY_MAP_TYPE, StaticProperty.EXACTLY_ONE));
}
