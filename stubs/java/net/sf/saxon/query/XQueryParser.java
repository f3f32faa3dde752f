// Stand-in for the engine class XQueryParser: only what this project calls.
package net.sf.saxon.query;

import java.util.ArrayList;
import java.util.List;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.trans.XPathException;

public class XQueryParser extends XPathParser {

    public static class Import {
        public NamespaceUri namespaceURI;
        public List<String> locationURIs = new ArrayList<>();
        public int offset;
    }

    public XQueryParser(StaticContext env) {
        super(env);
    }

    /**
     * This always throws here, whereas Saxon parses the function declaration.
     */
    public void parseFunctionDeclaration(AnnotationList annotations) throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }
}
