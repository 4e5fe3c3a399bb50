// Stand-in for Minecraft's net.minecraft.world.level.ClipContext, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** Host: where the ray starts. */
    public Vec3 hostFrom() { return from; }

    /** Host: where the ray ends. */
    public Vec3 hostTo() { return to; }

    public enum Block {
        COLLIDER
    }

    public enum Fluid {
        NONE
    }
}
