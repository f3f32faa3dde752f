// Stand-in for the engine class StylesheetFunctionLibrary: only what this project calls.
package net.sf.saxon.style;

import net.sf.saxon.functions.FunctionLibrary;

public abstract class StylesheetFunctionLibrary implements FunctionLibrary {
}
