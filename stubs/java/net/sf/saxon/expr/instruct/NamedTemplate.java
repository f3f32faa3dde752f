// Stand-in for the engine class NamedTemplate: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * The context item is fixed as optional and of any type, not read from xsl:context-item.
 */
public class NamedTemplate extends Actor {

    private final Optionality contextItemOptionality = Optionality.OPTIONAL;
    private final ItemType requiredContextItemType = AnyItemType.getInstance();

    public Optionality getContextItemOptionality() {
        return contextItemOptionality;
    }

    public ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }
}
