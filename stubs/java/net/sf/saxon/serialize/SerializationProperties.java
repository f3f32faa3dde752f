// Stand-in for the engine class SerializationProperties: only what this project calls.
package net.sf.saxon.serialize;

import java.util.Properties;

public class SerializationProperties {

    private final Properties properties;

    public SerializationProperties() {
        this(new Properties());
    }

    public SerializationProperties(Properties properties) {
        this.properties = properties;
    }
}
