package com.welromex.ee.schema;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.value.EmptySequence;

/**
 * A component that can contain a valueConstraint, that is, one that can contain a default value or
 * a fixed value.
 */
public interface ComponentWithValueConstraint {

    /**
     * Get the value constraint (default or fixed) of this component
     * @return the components Value Constraint
     */
    ValueConstraint getValueConstraint();

    /**
     * Set a value constraint for this definition
     * @param constraint the value constraint
     */
    void setValueConstraint(ValueConstraint constraint);

    /**
     * Returns the object's fixed value constraint if it has one.  Otherwise returns null.
     * @return the Fixed Value Constraint
     */
    default ValueConstraint getFixedValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        // Only one value constraint is held, so at most one of the fixed and default getters
        // returns a non-null value.
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.FIXED) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * Returns the object's default value constraint if it has one.  Otherwise returns null.
     * @return the Default Value Constraint
     */
    default ValueConstraint getDefaultValueConstraint() {
        ValueConstraint vc = getValueConstraint();
        if (vc != null && vc.getVariety() == ValueConstraint.Variety.DEFAULT) {
            return vc;
        } else {
            return null;
        }
    }

    /**
     * Take the default or fixed value of this component and turn it into a function.  If there
     * is no such value then it returns an empty sequence.
     * @param att  not used; the value constraint of this component is used.
     * @return the value constraint represented as a function.
     */
    default Sequence getValueConstraintAsFunction(ComponentWithValueConstraint att) {
        // The argument is ignored; this component's own constraint is used. The result is an empty
        // sequence, not null, when there is no constraint.
        if (getValueConstraint() != null) {
            return getValueConstraint().asFunction();
        } else {
            return EmptySequence.INSTANCE;
        }
    }

    /**
     * Returns the lexical form of the object's fixed value if it has one.  Otherwise returns null.
     * @return the Fixed lexical form
     */
    default UnicodeString getFixedValueLexicalForm() {
        // Null when there is no constraint, and also when the constraint is a default rather than
        // a fixed value.
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Returns the object's fixed value if it has one.  Otherwise returns null.
     * @return the Fixed value
     */
    default AtomicSequence getFixedValue() {
        ValueConstraint vc = getFixedValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Returns the lexical form of the object's default value if it has one.  Otherwise returns null.
     * @return the Default lexical form
     */
    default UnicodeString getDefaultValueLexicalForm() {
        // Null when there is no constraint, and also when the constraint is fixed rather than a
        // default.
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getLexicalForm();
    }

    /**
     * Returns the object's default value if it has one.  Otherwise returns null.
     * @return the Default value
     */
    default AtomicSequence getDefaultValue() {
        ValueConstraint vc = getDefaultValueConstraint();
        return vc == null ? null : vc.getValue();
    }

    /**
     * Get the namespace resolver to be used for the lexical form
     * @return a namespace resolver
     */
    NamespaceResolver getNamespaceResolver();

}
