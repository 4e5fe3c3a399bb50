// Stand-in for Minecraft's net.minecraft.util.RandomSource, written from the mod's calls.
package net.minecraft.util;

public interface RandomSource {
    /** nextDouble() in [0,1). */
    double m_188500_();

    /** nextFloat() in [0,1). */
    float m_188501_();

    /** nextInt(bound). */
    int m_188503_(int bound);

    /** nextLong(). */
    long m_188505_();
}
