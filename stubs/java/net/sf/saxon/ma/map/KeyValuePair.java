// Stand-in for the engine class KeyValuePair: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.value.AtomicValue;

public record KeyValuePair(AtomicValue key, GroundedValue value) {
}
