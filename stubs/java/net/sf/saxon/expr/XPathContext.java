// Stand-in for the engine class XPathContext: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;

public interface XPathContext {

    Configuration getConfiguration();
}
