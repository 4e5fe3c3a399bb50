// Stand-in for Minecraft's net.minecraft.ChatFormatting, written from the mod's calls.
package net.minecraft;

/**
 * Six constants only, with none of vanilla's codes or colours.
 */
public enum ChatFormatting {
    GOLD,
    GRAY,
    DARK_GRAY,
    AQUA,
    RED,
    BOLD
}
