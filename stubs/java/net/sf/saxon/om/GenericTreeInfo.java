// Stand-in for the engine class GenericTreeInfo: only what this project calls.
package net.sf.saxon.om;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import java.util.Map;
import net.sf.saxon.Configuration;

public class GenericTreeInfo implements TreeInfo {

    private Configuration config;
    protected NodeInfo root;
    private String systemId;
    private long documentNumber;

    public GenericTreeInfo(Configuration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setRootNode(NodeInfo root) {
        this.root = root;
    }

    @Override
    public NodeInfo getRootNode() {
        return root;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setDocumentNumber(long documentNumber) {
        this.documentNumber = documentNumber;
    }

    /**
     * The number stays 0 until setDocumentNumber is called, so trees that never set one all share
     * it; the engine's class instead allocates a fresh number from the configuration the first
     * time it is asked.
     */
    public long getDocumentNumber() {
        return documentNumber;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public boolean isTyped() {
        return false;
    }

    public NodeInfo selectID(String id, boolean getParent) {
        return null;
    }

    public Iterator<String> getUnparsedEntityNames() {
        return Collections.emptyIterator();
    }

    public String[] getUnparsedEntity(String name) {
        return null;
    }

    private SpaceStrippingRule spaceStrippingRule = NoElementsSpaceStrippingRule.getInstance();
    private final Map<String, Object> userData = new HashMap<>();

    @Override
    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        spaceStrippingRule = rule;
    }

    @Override
    public SpaceStrippingRule getSpaceStrippingRule() {
        return spaceStrippingRule;
    }

    @Override
    public void setUserData(String key, Object value) {
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    @Override
    public Object getUserData(String key) {
        return userData.get(key);
    }
}
