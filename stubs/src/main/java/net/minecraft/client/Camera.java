// Stand-in for Minecraft's net.minecraft.client.Camera, written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    /** getPosition(). */
    public Vec3 m_90583_() { return position; }
}
