package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * A factory for the extension instructions still supported in the namespace of the earliest releases:
 * the names that have a current equivalent are given the same implementation.
 */
public abstract class Saxon6ElementFactory {

    public static final ExtensionElementCreator FACTORY = localname -> switch (localname) {
        case "assign" -> new SaxonAssign();
        case "doctype" -> new SaxonDoctype();
        case "entity-ref" -> new SaxonEntityRef();
        case "while" -> new SaxonWhile();
        default -> null;
    };
}
