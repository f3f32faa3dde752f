// Stand-in for the engine class AttributeInfo: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SimpleType;

public class AttributeInfo {

    private final NodeName nodeName;
    private final SimpleType type;
    private final String value;
    private final Location location;
    private final int properties;

    public AttributeInfo(NodeName nodeName, SimpleType type, String value, Location location, int properties) {
        this.nodeName = nodeName;
        this.type = type;
        this.value = value;
        this.location = location;
        this.properties = properties;
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    public String getValue() {
        return value;
    }

    public SimpleType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public int getProperties() {
        return properties;
    }
}
