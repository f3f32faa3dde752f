package com.welromex.xsltextn;

import net.sf.saxon.style.StyleElement;

/**
 * Creates the style element for an extension instruction in one namespace, given its local name.
 * The configuration holds one creator for each namespace of built-in extension instructions.
 */
@FunctionalInterface
public interface ExtensionElementCreator {

    /**
     * Create the style element for an extension instruction
     *
     * @param localname the local name of the instruction
     * @return a new style element, or null if the name is not recognised
     */
    StyleElement createExtensionElement(String localname);
}
