// Stand-in for the engine class FunctionItemType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.SequenceType;

public interface FunctionItemType extends ItemType {

    SequenceType getResultType();

    SequenceType[] getArgumentTypes();
}
