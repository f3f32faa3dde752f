// Stand-in for the engine class UnionType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

public interface UnionType extends SimpleType {

    Iterable<? extends ItemType> getAlternatives();

    boolean containsListType() throws MissingComponentException;

    SequenceType getResultTypeOfCast();

    ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules);
}
