// Stand-in for the engine class KeyManager: only what this project calls.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.expr.Component;

public class KeyManager {

    private final Map<TreeInfo, Object> documentIndexes = new HashMap<>();

    public void clearDocumentIndexes(TreeInfo doc) {
        documentIndexes.remove(doc);
    }

    /**
     * Writes nothing here; Saxon exports each key definition.
     */
    public void exportKeys(ExpressionPresenter out, Map<Component, Integer> componentIdMap) throws XPathException {
    }
}
