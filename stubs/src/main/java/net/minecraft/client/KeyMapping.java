// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written from the mod's calls.
package net.minecraft.client;

/** A key binding held down by the host's keyboard or mouse (key codes are GLFW's; mouse buttons are -1 - button). */
public class KeyMapping {
    private final int key;
    private int clickCount;

    /**
     * Takes only a key code; vanilla's constructor also takes a name and a category.
     */
    public KeyMapping(int key) { this.key = key; }

    public int hostKey() { return key; }

    /** isDown(). */
    public boolean m_90857_() { return Minecraft.m_91087_().hostIsKeyDown(key); }

    /** Host: one press of the key, taken once by the next tick's key handling. */
    public void hostClick() { clickCount++; }

    /** Host: consumeClick(). */
    public boolean hostConsumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void hostRelease() { clickCount = 0; }
}
