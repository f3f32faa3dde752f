// Stand-in for the engine class ConversionResult: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

public interface ConversionResult {

    AtomicValue asAtomic() throws ValidationException;
}
