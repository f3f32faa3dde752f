// Stand-in for the engine class Annotation: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public class Annotation {

    public static final StructuredQName UPDATING = new StructuredQName("", NamespaceUri.of("http://www.w3.org/2012/xquery"), "updating");

    private final StructuredQName name;

    public Annotation(StructuredQName name) {
        this.name = name;
    }

    public StructuredQName getAnnotationQName() {
        return name;
    }
}
