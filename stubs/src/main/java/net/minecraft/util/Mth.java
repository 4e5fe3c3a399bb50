// Stand-in for Minecraft's net.minecraft.util.Mth, written from the mod's calls.
package net.minecraft.util;

/**
 * The atan2 below returns Java's exact Math.atan2, while vanilla Mth.atan2 uses a table-based
 * approximation, so angles can differ slightly.
 */
public final class Mth {
    private Mth() {}

    /** clamp(double). */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(float). */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(int). */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** floor(double). */
    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** ceil(double). */
    public static int m_14165_(double value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }

    /** lerp(delta, start, end) for doubles. */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** lerp(delta, start, end) for floats. */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** atan2(y, x). */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** wrapDegrees(degrees) into [-180, 180). */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
