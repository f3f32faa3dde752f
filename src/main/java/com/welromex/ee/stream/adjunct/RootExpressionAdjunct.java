/*
 * Describes how an expression yielding the document node of the context node behaves under
 * streaming. It matches document nodes as a pattern, derives posture and sweep from the context
 * item's posture and type, and refuses run-time streaming with SXST0060.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.ItemTypePattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * StreamingAdjunct for an expression that returns the document node of the context node.
 */
public class RootExpressionAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // As a streaming pattern it matches any document node.
        return new ItemTypePattern(NodeKindType.DOCUMENT);
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Posture contextItemPosture = contextInfo.getContextItemPosture();
        // A grounded context gives a grounded, motionless result, whatever the item type.
        if (contextItemPosture == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Only a context whose type is exactly document takes this branch; any other type,
        // including a union of document and element, is treated as climbing.
        if (contextInfo.getItemType().getUType().equals(UType.DOCUMENT)) {
            // If we're on a document node then "root" returns it. This is equivalent to a filter on "."
            return new PostureAndSweep(contextItemPosture, Sweep.MOTIONLESS);
        } else {
            // The reason list may be null, so the message is added only when a list was supplied;
            // the result is climbing and motionless either way.
            if (reasons != null) {
                reasons.add("Expression " + getExpression().toShortString() + " is free-ranging");
            }
            return PostureAndSweep.CLIMBING_AND_MOTIONLESS;
        }
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Every call throws, so any plan that reaches watch creation for this expression fails
        // with SXST0060 at the expression's location.
        throw new XPathException("Streaming is not supported for expression " + getExpression().toShortString())
                .withErrorCode("SXST0060")
                .withLocation(getExpression().getLocation());
    }
}
