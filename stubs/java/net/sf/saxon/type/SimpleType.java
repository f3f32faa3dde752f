// Stand-in for the engine class SimpleType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.Whitespace;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.str.UnicodeString;

public interface SimpleType extends SchemaType {

    ValidationFailure validateContent(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules);

    SchemaType getBuiltInBaseType();

    boolean isNamespaceSensitive();

    AtomicSequence getTypedValue(UnicodeString value, NamespaceResolver resolver, ConversionRules rules)
            throws ValidationException;

    default boolean isBuiltInType() {
        return false;
    }

    default boolean isListType() {
        return false;
    }

    default boolean isUnionType() {
        return false;
    }

    /**
     * Defaults to collapse in this stub; in Saxon xs:string, for one, preserves whitespace.
     */
    default int getWhitespaceAction() {
        return Whitespace.COLLAPSE;
    }
}
