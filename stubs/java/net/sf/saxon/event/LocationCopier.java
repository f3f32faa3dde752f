// Stand-in for the engine class LocationCopier: only what this project calls.
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

public class LocationCopier {
    private final boolean wholeDocument;
    private final String systemId;

    public LocationCopier(boolean wholeDocument, String systemId) {
        this.wholeDocument = wholeDocument;
        this.systemId = systemId;
    }

    public Object notifyElementNode(NodeInfo element) {
        return null;
    }
}
