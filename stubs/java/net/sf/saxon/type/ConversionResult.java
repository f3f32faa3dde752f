// Stand-in for the engine class ConversionResult: only what this project calls.
package net.sf.saxon.type;

public interface ConversionResult {
}
