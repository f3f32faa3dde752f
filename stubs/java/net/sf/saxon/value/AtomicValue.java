// Stand-in for the engine class AtomicValue: only what this project calls.
package net.sf.saxon.value;

import net.sf.saxon.om.Item;

public abstract class AtomicValue implements Item {

    public abstract String getStringValue();
}
