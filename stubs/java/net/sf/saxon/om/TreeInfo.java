// Stand-in for the engine class TreeInfo: only what this project calls.
package net.sf.saxon.om;

import java.util.Iterator;

import net.sf.saxon.Configuration;

public interface TreeInfo {

    Configuration getConfiguration();

    NodeInfo getRootNode();

    long getDocumentNumber();

    NodeInfo selectID(String id, boolean getParent);

    boolean isTyped();

    Iterator<String> getUnparsedEntityNames();

    String[] getUnparsedEntity(String name);

    void setSpaceStrippingRule(SpaceStrippingRule rule);

    SpaceStrippingRule getSpaceStrippingRule();

    void setUserData(String key, Object value);

    Object getUserData(String key);

    default boolean isMutable() {
        return false;
    }
}
