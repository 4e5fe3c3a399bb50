// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher. */
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.entityRenderDispatcher;
    }

    /** shouldRender(entity, frustum, camX, camY, camZ): within its render distance and in view. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        if (!entity.m_6000_(camX, camY, camZ)) return false;
        AABB box = entity.m_20191_().m_82400_(0.5);
        return frustum.hostIsVisible(box);
    }

    /** render(entity, yaw, partialTick, poseStack, buffers, packedLight): the base draws no name tag here. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {}

    /** getTextureLocation(entity). */
    public abstract ResourceLocation m_5478_(T entity);
}
