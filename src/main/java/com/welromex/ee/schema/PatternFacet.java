package com.welromex.ee.schema;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * A PatternFacet represents the validation constraint from an xs:pattern declaration in a
 * simple type definition.
 */

public class PatternFacet extends Facet {

    private final Configuration config;
    /**
     * Stored tidied, so it may not be the same object that was passed to setValue.
     */
    private UnicodeString requiredValue;     // the text of the facet
    private RegularExpression regex;         // the compiled version, once it has been compiled
    private String flags = "";               // the flags, if any
    private boolean noMerge;                 // true if this is an internally-created pattern that should not be
                                             // merged

    /**
     * Create a pattern facet
     *
     * @param config Schema configuration
     */

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    public String getName() {
        return "pattern";
    }

    @Override
    public UnicodeString getValue() {
        return requiredValue;
    }

    public RegularExpression getRegularExpression() {
        return regex;
    }

    public void setValue(String value) {
        // The regex is not recompiled here; the previously compiled regex stays in use until
        // compile is called again.
        requiredValue = StringView.of(value).tidy();
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getFlags() {
        return flags;
    }

    /**
     * The regex dialect follows the configured XSD version: 11 selects XSD11, and any other value
     * selects XSD10. A compile error keeps only its message in the SchemaException. The warnings
     * list may be null, as addBranch passes it.
     */
    public void compile(List<String> warnings) throws SchemaException {
        try {
            String lang = config.getXsdVersion() == Configuration.XSD11 ? "XSD11" : "XSD10";
            regex = config.compileRegularExpression(requiredValue, flags, lang, warnings);
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }
    }

    public void setDoNotMerge(boolean dont) {
        noMerge = dont;
    }

    public boolean isDoNotMerge() {
        return noMerge;
    }

    /**
     * Each side is parenthesised so alternation cannot bind across them. For example, "a|b" plus
     * "c" becomes "(a|b)|(c)". The pattern is recompiled at once, and a compile failure becomes an
     * AssertionError. A value must already be set.
     */
    public void addBranch(UnicodeString pat) {
        try {
            setValue("(" + getValue().toString() + ")|(" + pat + ")");
            compile(null);
        } catch (SchemaException e) {
            throw new AssertionError(e); // shouldn't happen
        }
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) {
        // no constraints
    }

    /**
     * Test whether an atomic value satisfies the constraints defined by this facet
     */

    public boolean testAtomicValue(AtomicValue value) {
        // Matches against the canonical lexical form, not the original text. compile must have run
        // first, or regex is null.
        return regex.matches(value.getCanonicalLexicalRepresentation());
    }

    @Override
    public FunctionItem getFacetAsFunctionItem() {
        PatternFacet facet = this;
        return SchemaStructure.accessorFunction(arg -> {
            switch (arg.head().getStringValue()) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(facet);
                case "value":
                    return new StringValue(requiredValue);
                default:
                    return EmptySequence.INSTANCE;
            }
        });
    }

}
