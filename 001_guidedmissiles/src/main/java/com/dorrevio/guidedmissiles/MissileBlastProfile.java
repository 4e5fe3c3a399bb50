/*
 * Turns a missile tier into blast radii and damage values. Every radius is a fixed multiple of a
 * per-tier block-break diameter.
 */
package com.dorrevio.guidedmissiles;

import net.minecraft.util.Mth;

public final class MissileBlastProfile {
    private static final int[] BLOCK_BREAK_DIAMETERS = new int[]{8, 11, 18, 32, 50, 80, 130, 160};

    private MissileBlastProfile() {
    }

    public static Profile forTier(int rawTier) {
        int tier = Mth.m_14045_(rawTier, 1, 8);
        // Tier 3: diameter 18 gives a destruction radius of 9, a lethal radius of 18 and a
        // light-damage radius of 54.
        double breakRadius = BLOCK_BREAK_DIAMETERS[tier - 1] / 2.0D;
        double killRadius = breakRadius * 2.0D;
        double lightDamageRadius = killRadius * 3.0D;
        return new Profile(tier, breakRadius, killRadius, lightDamageRadius);
    }

    public record Profile(int tier, double destructionRadius, double lethalRadius, double lightDamageRadius) {
        public boolean instantKillTier() {
            return tier >= 4;
        }

        public float targetDirectDamage() {
            // Tier 1 deals 48 and tier 8 deals 188.
            return 28.0F + tier * 20.0F;
        }

        public float shockwaveDamageAt(double distance) {
            if (distance > lightDamageRadius) {
                return 0.0F;
            }

            // Tiers 4 and up skip the falloff and deal a flat 5 anywhere within the light radius.
            if (!instantKillTier() && distance <= lethalRadius) {
                double inside = 1.0D - Mth.m_14008_(distance / Math.max(1.0D, lethalRadius), 0.0D, 1.0D);
                // Tier 2 at distance 0 has inside 1, giving 6 + 11 + 12 = 29; at the lethal edge
                // inside is 0, giving 17.
                return (float) (6.0D + tier * 5.5D + tier * 6.0D * inside);
            }

            return 5.0F;
        }
    }
}
