// Stand-in for the engine class DecimalValue: only what this project calls.
package net.sf.saxon.value;

public abstract class DecimalValue extends NumericValue {
}
