// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written from the mod's calls.
package net.minecraft.client;

public class KeyMapping {
    private boolean down;

    /** isDown(). */
    public boolean m_90857_() { return down; }
}
