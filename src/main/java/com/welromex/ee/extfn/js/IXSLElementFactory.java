package com.welromex.ee.extfn.js;

import com.welromex.xsltextn.ExtensionElementCreator;

/**
 * A factory for the extension instructions in the interactive XSLT namespace. Of these, only
 * ixsl:schedule-action is compiled here; any other name gives null and so is not recognised.
 */
public abstract class IXSLElementFactory {

    public static final ExtensionElementCreator FACTORY = localname -> switch (localname) {
        case "schedule-action" -> new IXSLScheduleAction();
        default -> null;
    };
}
