// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** camera. */
    public Camera f_114358_;

    /** cameraOrientation(). */
    public Quaternionf m_253208_() { return new Quaternionf(); }
}
