package com.welromex.ee.stream;

/**
 * The result of the streamability analysis of an expression: its posture and its sweep.
 * Instances are immutable; the common combinations are shared constants, which the analysis
 * returns whenever the result equals one of them, so that callers may compare by identity.
 */
public final class PostureAndSweep {

    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS =
            new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
    public static final PostureAndSweep ROAMING_AND_FREE_RANGING =
            new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
    public static final PostureAndSweep CLIMBING_AND_MOTIONLESS =
            new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);

    private final Posture posture;
    private final Sweep sweep;

    /**
     * Create a posture and sweep pair
     *
     * @param posture the posture
     * @param sweep   the sweep
     */
    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    /**
     * Get the shared constant equal to a posture and sweep, or a new pair if there is none
     *
     * @param posture the posture
     * @param sweep   the sweep
     * @return the pair
     */
    static PostureAndSweep of(Posture posture, Sweep sweep) {
        if (posture == Posture.GROUNDED && sweep == Sweep.MOTIONLESS) {
            return GROUNDED_AND_MOTIONLESS;
        } else if (posture == Posture.ROAMING || sweep == Sweep.FREE_RANGING) {
            return ROAMING_AND_FREE_RANGING;
        } else if (posture == Posture.CLIMBING && sweep == Sweep.MOTIONLESS) {
            return CLIMBING_AND_MOTIONLESS;
        }
        return new PostureAndSweep(posture, sweep);
    }

    public Posture getPosture() {
        return posture;
    }

    public Sweep getSweep() {
        return sweep;
    }
}
