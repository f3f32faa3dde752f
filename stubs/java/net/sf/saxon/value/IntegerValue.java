// Stand-in for the engine class IntegerValue: only what this project calls.
package net.sf.saxon.value;

public abstract class IntegerValue extends NumericValue {
}
