package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.sort.CustomMap;
import net.sf.saxon.expr.sort.SimpleTypeIdentityComparison;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.str.TwineBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * The combined enumeration facet of a type: a value is valid if it equals one of the listed typed
 * values.
 */
public class EnumerationFacetSet extends Facet {

    /**
     * Each key is also its own value, so a lookup returns the stored instance that matches the
     * value passed in.
     */
    private final CustomMap<AtomicSequence, AtomicSequence> typedValues = new CustomMap<>(SimpleTypeIdentityComparison.getInstance());
    private final List<String> stringValues = new ArrayList<>(20);

    public String getName() {
        return "enumeration";
    }

    public List<String> getStringValues() {
        return stringValues;
    }

    public void addEnumerationValue(AtomicSequence val, String stringValue) {
        // A duplicate typed value replaces its map entry, but its string is still appended to the
        // list, so the two counts can differ.
        typedValues.put(val, val);
        stringValues.add(stringValue);
    }

    @Override
    public UnicodeString getValue() {
        // The strings are joined with ", ". For example, "a" and "b" give "a, b".
        TwineBuilder tb = TwineBuilder.make(128);
        boolean first = true;
        for (String s : stringValues) {
            if (first) {
                first = false;
            } else {
                tb = tb.append(',').append(' ');
            }
            tb = tb.append(s);
        }
        return tb.toUnicodeString();
    }

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) {
        // nothing to check
    }

    public boolean testAtomicValue(AtomicValue value) {
        // Atomic and list values are both looked up with the same identity comparison.
        return typedValues.containsKey(value);
    }

    public boolean testListValue(AtomicSequence value) {
        return typedValues.containsKey(value);
    }

    /**
     * Look up an enumeration value, to see if we have a shared instance of a string that matches the supplied value
     * @param value the value to be looked up
     * @return the supplied value, if there is no shared instance; otherwise the instance from this enumeration
     */

    public String getSharedInstance(String value) {
        // This is a linear scan, so its cost grows with the number of enumeration values.
        for (String s : stringValues) {
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    /**
     * Look up an enumeration value, to see if we have a shared instance of a value that matches the supplied value
     *
     * @param value the value to be looked up
     * @return the instance from this enumeration that matches the supplied value, or null if there is none
     */
    public AtomicSequence getSharedInstance(AtomicSequence value) {
        return typedValues.get(value);
    }


    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (AtomicSequence v : typedValues.values()) {
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            // A namespace is declared for each QName item, so that the lexical value written below
            // can be resolved when it is read back.
            for (AtomicValue av : v) {
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)av).getPrefix();
                    NamespaceUri uri = ((QualifiedNameValue)av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getUnicodeStringValue().toString());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

    /**
     * Get the value of the facet as a function item
     *
     * @return a function item corresponding to the facet
     */
    @Override
    public FunctionItem getFacetAsFunctionItem() {
        EnumerationFacetSet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            String key = arg.head().getStringValue();
            return switch (key) {
                case "class" -> new StringValue(getName());
                case "implementation" -> new ObjectValue<>(facet);
                case "value" -> {
                    // The "value" entry gives the lexical strings in the order they were added,
                    // including any duplicates.
                    List<AtomicValue> list = new ArrayList<>();
                    for (String s : stringValues) {
                        list.add(new StringValue(s));
                    }
                    yield new AtomicArray(list);
                }
                case "typed-value" -> {
                    // The "typed-value" entry has one member for each distinct typed value.
                    List<GroundedValue> members = new ArrayList<>(typedValues.values());
                    yield new SimpleArrayItem(members);
                }
                default -> EmptySequence.INSTANCE;
            };
        });
    }
}
