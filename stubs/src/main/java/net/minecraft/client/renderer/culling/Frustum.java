// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum, written from the mod's calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view: everything within the far plane around the camera counts as visible (no angular culling). */
public class Frustum {
    private final double camX;
    private final double camY;
    private final double camZ;
    private final double farDistance;

    public Frustum(double camX, double camY, double camZ, double farDistance) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        this.farDistance = farDistance;
    }

    /** Host: isVisible(box). */
    public boolean hostIsVisible(AABB box) {
        double dx = Math.max(0, Math.max(box.f_82288_ - camX, camX - box.f_82291_));
        double dy = Math.max(0, Math.max(box.f_82289_ - camY, camY - box.f_82292_));
        double dz = Math.max(0, Math.max(box.f_82290_ - camZ, camZ - box.f_82293_));
        return dx * dx + dy * dy + dz * dz <= farDistance * farDistance;
    }
}
