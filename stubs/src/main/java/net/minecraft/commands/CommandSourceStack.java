// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Every with* method here returns this unchanged; Minecraft's return a changed copy.
 */
public class CommandSourceStack {
    /** withSuppressedOutput(). */
    public CommandSourceStack m_81324_() { return this; }
    /** withPermission(level). */
    public CommandSourceStack m_81325_(int permission) { return this; }
    /** withLevel(level). */
    public CommandSourceStack m_81327_(ServerLevel level) { return this; }
    /** withEntity(entity). */
    public CommandSourceStack m_81329_(Entity entity) { return this; }
    /** withPosition(pos). */
    public CommandSourceStack m_81348_(Vec3 pos) { return this; }
}
