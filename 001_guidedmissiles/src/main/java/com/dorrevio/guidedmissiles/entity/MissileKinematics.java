package com.dorrevio.guidedmissiles.entity;

import net.minecraft.util.Mth;

/**
 * Pure speed/acceleration math for missile flight.
 */
public final class MissileKinematics {
    private static final double SPEED_SCALE = 0.49D;
    private static final double ACCELERATION_SCALE = 0.49D;

    public static final double TAKEOFF_SPEED = 0.882D;
    public static final double CRUISE_SPEED = 1.5434999999999999D;
    public static final double TERMINAL_SPEED = 1.6415D;

    // Close-range launch profile.
    public static final double CLOSE_LAUNCH_SPEED = 1.1025D;
    public static final double CLOSE_CRUISE_SPEED = 1.3475D;
    public static final double CLOSE_TERMINAL_SPEED = 1.4945D;
    public static final double SKY_SPEED = 2.0825D;

    public static final double TAKEOFF_ACCELERATION = 0.0294D;
    public static final double CRUISE_ACCELERATION = 0.01568D;
    public static final double TERMINAL_ACCELERATION = 0.0196D;

    // Close-range launches use a sharper acceleration ramp.
    public static final double CLOSE_LAUNCH_ACCELERATION = 0.0392D;
    public static final double CLOSE_CRUISE_ACCELERATION = 0.02156D;
    public static final double CLOSE_TERMINAL_ACCELERATION = 0.026949999999999998D;
    public static final double SKY_ACCELERATION = 0.034300000000000004D;

    private MissileKinematics() {
    }

    /**
     * Advances one tick of speed: clamps the current speed to the floor, then adds the non-negative acceleration.
     */
    public static double nextSpeed(double currentSpeed, double floor, double acceleration) {
        // Negative acceleration is treated as zero, so the result never drops below the floor.
        // Example: current 0.5, floor 0.882, acceleration 0.0294 gives 0.9114.
        return Math.max(floor, currentSpeed) + Math.max(0.0D, acceleration);
    }

    /**
     * Speed after {@code ticks} of constant acceleration starting from the same entry rule as
     * {@link #nextSpeed(double, double, double)}: clamp current speed to the floor first, then add linear acceleration.
     */
    public static double speedAfterTicks(double currentSpeed, double floor, double acceleration, int ticks) {
        double speed = Math.max(floor, currentSpeed);
        // Acceleration at or below 1e-6 counts as zero, and zero or negative ticks return the
        // clamped speed unchanged.
        if (ticks <= 0 || acceleration <= 1.0E-6D) {
            return speed;
        }
        // Linear with no upper cap: nothing here stops at a cruise or terminal speed. Example:
        // 0.882 + 0.0294 * 10 = 1.176.
        return speed + acceleration * ticks;
    }

    /**
     * Ticks needed to cover {@code remainingDistance} when accelerating from {@code currentSpeed}.
     */
    public static int estimateAcceleratingTicks(double remainingDistance, double currentSpeed, double floor, double acceleration) {
        return estimateAcceleratingTicksAgainstMovingTarget(remainingDistance, currentSpeed, floor, acceleration, 0.0D);
    }

    /**
     * Like {@link #estimateAcceleratingTicks(double, double, double, double)}, but subtracts the target's speed
     * along the path from the missile's starting speed.
     */
    public static int estimateAcceleratingTicksAgainstMovingTarget(double remainingDistance,
                                                                   double currentSpeed,
                                                                   double floor,
                                                                   double acceleration,
                                                                   double targetAlongPathSpeed) {
        double distance = Math.max(0.0D, remainingDistance);
        if (distance <= 0.0001D) {
            return 0;
        }

        // A target moving away lowers the closing speed, which can go negative. Acceleration can
        // still make up the gap below.
        double speed = Math.max(floor, currentSpeed) - Math.max(0.0D, targetAlongPathSpeed);
        if (acceleration <= 1.0E-6D) {
            if (speed <= 0.0001D) {
                // Sentinel for "never arrives": with no acceleration and no positive closing
                // speed, the distance never shrinks.
                return 9999;
            }
            // Dividing by at least 0.1 caps the estimate for very slow closing speeds. The result
            // is at least 1 tick.
            return Math.max(1, Mth.m_14165_(distance / Math.max(0.1D, speed)));
        }

        // Solves d = n*v + a*n*(n-1)/2, which assumes tick k moves at v + k*a starting from k = 0.
        // Example: v=1, a=0.5, d=10 gives linearTerm 0.75, discriminant 10.5625, root 3.25, n=5.
        double linearTerm = speed - acceleration * 0.5D;
        double discriminant = linearTerm * linearTerm + 2.0D * acceleration * distance;
        double ticks = (-linearTerm + Math.sqrt(Math.max(0.0D, discriminant))) / acceleration;
        return Math.max(1, Mth.m_14165_(ticks));
    }
}
