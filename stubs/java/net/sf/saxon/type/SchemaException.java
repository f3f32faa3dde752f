// Stand-in for the engine class SchemaException: only what this project calls.
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;

public class SchemaException extends XPathException {
    public SchemaException(String message) {
        super(message);
    }

    public SchemaException(Throwable cause) {
        super(cause);
    }

    public SchemaException(String message, SourceLocator locator) {
        super(message);
    }
}
