// Stand-in for the engine class KeyManager: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;
import net.sf.saxon.om.TreeInfo;

public class KeyManager {

    private final Map<TreeInfo, Object> documentIndexes = new HashMap<>();

    public void clearDocumentIndexes(TreeInfo doc) {
        documentIndexes.remove(doc);
    }
}
