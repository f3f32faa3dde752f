package com.welromex.xsltextn.style;

import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * A factory for extension instructions in the extension namespace, professional edition version
 */
public abstract class SaxonElementFactory {

    /**
     * Unrecognised names give null, so the element is treated as an unknown extension instruction.
     */
    public static final ExtensionElementCreator FACTORY = localname -> switch (localname) {
        case "assign" -> new SaxonAssign();
        case "deep-update" -> new SaxonDeepUpdate();
        case "do" -> new SaxonDo();
        case "doctype" -> new SaxonDoctype();
        case "entity-ref" -> new SaxonEntityRef();
        case "import-query" -> new SaxonImportQuery();
        case "while" -> new SaxonWhile();
        default -> null;
    };
}
