// Stand-in for Minecraft's net.minecraft.util.RandomSource, written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextDouble() in [0,1). */
    double m_188500_();

    /** nextFloat() in [0,1). */
    float m_188501_();

    /** nextInt(bound). */
    int m_188503_(int bound);

    /** nextLong(). */
    long m_188505_();

    /** Host: a source backed by java.util.Random with the given seed. */
    static RandomSource hostCreate(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public double m_188500_() { return random.nextDouble(); }

            @Override
            public float m_188501_() { return random.nextFloat(); }

            @Override
            public int m_188503_(int bound) { return random.nextInt(bound); }

            @Override
            public long m_188505_() { return random.nextLong(); }
        };
    }

    /** Host: a randomly seeded source. */
    static RandomSource hostCreate() { return hostCreate(new Random().nextLong()); }
}
