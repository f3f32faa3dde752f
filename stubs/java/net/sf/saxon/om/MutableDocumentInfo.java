// Stand-in for the engine class MutableDocumentInfo: only what this project calls.
package net.sf.saxon.om;

public interface MutableDocumentInfo extends MutableNodeInfo {

    void resetIndexes();
}
