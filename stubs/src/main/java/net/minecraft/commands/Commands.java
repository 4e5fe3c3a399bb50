// Stand-in for Minecraft's net.minecraft.commands.Commands, written from the mod's calls.
package net.minecraft.commands;

public class Commands {
    /** performPrefixedCommand(source, command): runs no command here and answers 0. */
    public int m_230957_(CommandSourceStack source, String command) { return 0; }
}
