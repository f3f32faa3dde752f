// Stand-in for the engine class AttributeLocation: only what this project calls.
package net.sf.saxon.tree;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;

public class AttributeLocation implements Location {
    private final StructuredQName elementName;
    private final StructuredQName attributeName;
    private final Location location;

    public AttributeLocation(StructuredQName elementName, StructuredQName attributeName, Location location) {
        this.elementName = elementName;
        this.attributeName = attributeName;
        this.location = location == null ? null : location.saveLocation();
    }

    public AttributeLocation(NodeInfo element, StructuredQName attributeName) {
        this(element.getQName(), attributeName, element);
    }

    @Override
    public String getSystemId() {
        return location == null ? null : location.getSystemId();
    }

    @Override
    public String getPublicId() {
        return location == null ? null : location.getPublicId();
    }

    @Override
    public int getLineNumber() {
        return location == null ? -1 : location.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return location == null ? -1 : location.getColumnNumber();
    }

    @Override
    public Location saveLocation() {
        return this;
    }
}
