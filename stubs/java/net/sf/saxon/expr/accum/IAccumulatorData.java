// Stand-in for the engine class IAccumulatorData: only what this project calls.
package net.sf.saxon.expr.accum;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface IAccumulatorData {

    Sequence getValue(NodeInfo node, boolean postDescent) throws XPathException;
}
