package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.StringValue;

/**
 * Extension function in-scope-namespaces(node) gets the set in-scope namespaces for a node, as a map in which the values
 * are namespace URIs, and the keys are namespace prefixes. The empty prefix stands for the default namespace.
 */

public class InScopeNamespacesFn extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo element = (NodeInfo)arguments[0].head();
        NamespaceMap nsMap = element.getAllNamespaces();
        // A null namespace map gives an empty sequence rather than an empty map.
        if (nsMap == null) {
            return EmptySequence.getInstance();
        }
        DictionaryMap dict = new DictionaryMap();
        for (NamespaceBinding binding : nsMap) {
            // Each prefix becomes a key and each URI becomes a string value. The map is filled
            // here before it is returned.
            dict.initialPut(binding.getPrefix(), new StringValue(binding.getURI()));
        }
        return dict;
    }
}
