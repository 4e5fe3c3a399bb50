// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry, written from the mod's calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
