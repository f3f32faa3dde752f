package com.welromex.ee.schema;

import net.sf.saxon.type.MissingComponentException;

/**
 * An xs:choice model group: exactly one of its particles must be matched.
 */

public class ChoiceModelGroup extends ModelGroup {

    @Override
    public String getCompositorName() {
        return "choice";
    }

    /**
     * A choice is emptiable if any one of its particles is emptiable. A choice with no particles
     * matches nothing, not even empty content.
     *
     * @return true if the choice matches empty content
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (p.isEmptiable()) {
                return true;
            }
        }
        return false;
    }
}
