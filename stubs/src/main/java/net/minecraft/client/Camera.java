// Stand-in for Minecraft's net.minecraft.client.Camera, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Placed each frame at the camera entity's eyes, looking along its rotation. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();
    private Entity entity;

    /** getPosition(). */
    public Vec3 m_90583_() { return position; }

    public Entity hostEntity() { return entity; }

    public Quaternionf hostRotation() { return rotation; }

    /** Host: setup(entity, partialTick). */
    public void hostSetup(Entity entity, float partialTick) {
        this.entity = entity;
        if (entity == null) return;
        Vec3 pos = entity.m_20318_(partialTick);
        position = new Vec3(pos.f_82479_, pos.f_82480_ + (entity.m_20188_() - entity.m_20186_()), pos.f_82481_);
        rotation.rotationYXZ((float) Math.toRadians(-entity.m_146908_()), (float) Math.toRadians(entity.m_146909_()), 0.0F);
    }
}
