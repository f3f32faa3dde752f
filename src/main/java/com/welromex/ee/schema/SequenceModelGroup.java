package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * An xs:sequence model group: its particles must be matched in order.
 */

public class SequenceModelGroup extends ModelGroup {

    @Override
    public String getCompositorName() {
        return "sequence";
    }

    /**
     * A sequence is emptiable if every one of its particles is emptiable
     *
     * @return true if the sequence matches empty content
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (!p.isEmptiable()) {
                return false;
            }
        }
        return true;
    }
}
