/*
 * Maps a missile tier to blast radii and damage values, with each radius derived from a per-tier
 * break diameter.
 */
package com.dorrevio.guidedmissiles;

import net.minecraft.util.Mth;

public final class MissileBlastProfile {
	public static final int MAX_TIER = 9;

	private static final int[] BLOCK_BREAK_DIAMETERS = {8, 16, 22, 36, 64, 100, 160, 260, 320};

	private MissileBlastProfile() {
	}

	public static Profile forTier(int rawTier) {
		int tier = Mth.m_14045_(rawTier, 1, MAX_TIER);
		// Example: tier 3 gives diameter 22, so destruction 11, lethal 22 and light 66.
		double destructionRadius = BLOCK_BREAK_DIAMETERS[tier - 1] * 0.5D;
		double lethalRadius = destructionRadius * 2.0D;
		double lightRadius = lethalRadius * 3.0D;
		return new Profile(tier, destructionRadius, lethalRadius, lightRadius);
	}

	public record Profile(int tier, double destructionRadius, double lethalRadius, double lightDamageRadius) {
		public boolean instantKillTier() {
			return this.tier >= 4;
		}

		public float targetDirectDamage() {
			return 28.0F + this.tier * 20.0F;
		}

		public float shockwaveDamageAt(double distance) {
			if (distance > this.lightDamageRadius) {
				return 0.0F;
			}
			if (!this.instantKillTier() && distance <= this.lethalRadius) {
				// The ratio is 1 at the centre and 0 at the lethal edge. The divisor is kept at
				// least 1.
				double closeRatio = 1.0D - Mth.m_14008_(distance / Math.max(1.0D, this.lethalRadius), 0.0D, 1.0D);
				// Example: tier 2 at distance 0 gives 6 + 11 + 12 = 29.
				return (float) (6.0D + this.tier * 5.5D + this.tier * 6.0D * closeRatio);
			}
			// Tiers 4 and up, and everything beyond the lethal radius, take a flat 5.
			return 5.0F;
		}
	}
}
