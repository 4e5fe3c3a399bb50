// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    /**
     * The range and fixed-range flag are stored but never read; vanilla exposes them through
     * getRange(volume), which this stub lacks.
     */
    private final float range;
    private final boolean fixedRange;

    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
        this.range = range;
        this.fixedRange = fixedRange;
    }

    /** createVariableRangeEvent(id). */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }

    /** createFixedRangeEvent(id, range). */
    public static SoundEvent m_262856_(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    /** getLocation(). */
    public ResourceLocation m_11660_() { return location; }

    @Override
    public String toString() { return location.toString(); }
}
