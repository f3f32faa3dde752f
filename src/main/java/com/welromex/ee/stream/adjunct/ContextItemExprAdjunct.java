package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.UType;

/**
 * This class is responsible for streaming a bare context item expression "."
 */
public class ContextItemExprAdjunct extends StreamingAdjunct {

    /**
     * Convert the expression to a Pattern
     *
     * @param config the Configuration
     * @return the anchor pattern
     */

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // A bare "." maps to the shared anchor pattern instance.
        return AnchorPattern.getInstance();
    }

    /**
     * Compute the streamability of the expression attached to this adjunct
     *
     * @param contextInfo context information for the streamability analysis
     * @param reasons     output parameter to receive a list of reasons for non-streamability
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // If the context item can never be a node (for example, an integer), "." is grounded and
        // motionless.
        if (!contextInfo.getItemType().getUType().overlaps(UType.XNODE)) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        // Otherwise "." keeps the context posture; reading it never advances the stream, so the
        // sweep is motionless.
        return new PostureAndSweep(contextInfo.getContextItemPosture(), Sweep.MOTIONLESS);
    }

}
