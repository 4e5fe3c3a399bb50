/*
 * Draws each missile as a flare built from nine overlapping textured quads, and keeps missiles
 * within a fixed distance drawable even when the parent's check would drop them. m_7392_ derives a
 * scale from tick time, speed, terminal phase and camera distance, applies it with the
 * dispatcher's m_253208_ rotation to the pose, then passes each quad's rotation, size and packed
 * colour to renderQuad, which rotates the corners and writes four vertices. The push at the start
 * and the pop before calling super must stay paired.
 */
package com.dorrevio.guidedmissiles.client.render;

import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class MissileRenderer extends EntityRenderer<MissileEntity> {
    private static final ResourceLocation FLARE_TEXTURE =
            new ResourceLocation("guidedmissiles", "textures/particle/glint.png");
    /**
     * Squared once at class load so m_5523_ can compare it directly against the squared value from
     * m_20275_ without a square root; 1536 squared is 2,359,296.
     */
    private static final double FAR_FLARE_RENDER_DISTANCE = 1536.0D;
    private static final double FAR_FLARE_RENDER_DISTANCE_SQR = FAR_FLARE_RENDER_DISTANCE * FAR_FLARE_RENDER_DISTANCE;

    public MissileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean m_5523_(MissileEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        double distanceSqr = entity.m_20275_(camX, camY, camZ);
        // Inside the limit the missile is always kept and the frustum argument is ignored; only
        // farther missiles fall through to the parent's check.
        if (distanceSqr <= FAR_FLARE_RENDER_DISTANCE_SQR) {
            return true;
        }
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(MissileEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // Adding the fractional tick lets the sine pulse and shimmer move smoothly between whole
        // ticks.
        float time = entity.f_19797_ + partialTicks;
        Vec3 camera = this.f_114476_.f_114358_.m_90583_();
        double distance = camera.m_82554_(entity.m_20318_(partialTicks));
        // Speed is divided by 2.4 and clamped to 0.78..1.36; a speed of 1.2 gives 0.5, which is
        // raised to the 0.78 floor.
        float speedGlow = Mth.m_14036_((float) entity.m_20184_().m_82553_() / 2.4F, 0.78F, 1.36F);
        float terminalGlow = entity.isTerminalPhase() ? 1.18F : 1.0F;
        // The flare grows with distance: 64 units stays at the 1.0 floor, 640 gives 5.0, and
        // anything past 1344 is capped at 10.5.
        float distanceBoost = Mth.m_14036_((float) distance / 128.0F, 1.0F, 10.5F);
        // The base swings between 1.02 and 1.30; at 256 units in terminal phase with speedGlow
        // 1.0, pulse is about 1.16 × 1.18 × 2 ≈ 2.74.
        float pulse = (1.16F + (float) Math.sin(time * 1.1F) * 0.14F) * speedGlow * terminalGlow * distanceBoost;
        // Ranges over ±16 and is scaled down per quad, so each quad's rotation wobbles by at most
        // a couple of degrees.
        float shimmer = (float) Math.sin(time * 1.9F) * 16.0F;

        // Rotation and scale are applied before the matrices are read below, so every quad shares
        // them; 3.15 times pulse sets the overall flare size.
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_85841_(3.15F * pulse, 3.15F * pulse, 3.15F * pulse);

        // All nine quads go through this one consumer, built from FLARE_TEXTURE.
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_234338_(FLARE_TEXTURE));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        int fullBright = 15728880;

        // Quads are written largest first, from long thin streaks at several angles down to small
        // squares; each colour int is unpacked byte by byte in renderQuad.
        renderQuad(consumer, pose, normal, fullBright, -18.0F + shimmer * 0.08F, 0.38F, 5.2F, 1929341440);
        renderQuad(consumer, pose, normal, fullBright, -18.0F + shimmer * 0.12F, 0.28F, 3.85F, -922777080);
        renderQuad(consumer, pose, normal, fullBright, 23.0F - shimmer * 0.1F, 0.24F, 2.72F, -1191194553);
        renderQuad(consumer, pose, normal, fullBright, 90.0F + shimmer * 0.05F, 0.20F, 2.35F, -1660964324);
        renderQuad(consumer, pose, normal, fullBright, 0.0F + shimmer * 0.02F, 1.25F, 1.25F, -385894617);
        renderQuad(consumer, pose, normal, fullBright, 45.0F, 0.98F, 0.98F, -151007142);
        renderQuad(consumer, pose, normal, fullBright, -45.0F, 0.72F, 0.72F, -385910262);
        renderQuad(consumer, pose, normal, fullBright, 0.0F, 0.42F, 0.42F, -1);
        renderQuad(consumer, pose, normal, fullBright, 45.0F, 0.30F, 0.30F, -3416);

        // Popping before super leaves the parent working with the pose as it was received.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Builds one quad centred on the current pose origin: the corners of a 2·halfWidth by
     * 2·halfHeight rectangle are rotated about Z, then emitted in order with UVs spanning the
     * whole texture, the given light, a fixed normal of (0, 1, 0) and the shared colour.
     */
    private void renderQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, int light,
                            float zRotDeg, float halfWidth, float halfHeight, int color) {
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.toRadians(zRotDeg));

        Vector3f v1 = new Vector3f(-halfWidth, -halfHeight, 0.0F).rotate(rotation);
        Vector3f v2 = new Vector3f(halfWidth, -halfHeight, 0.0F).rotate(rotation);
        Vector3f v3 = new Vector3f(halfWidth, halfHeight, 0.0F).rotate(rotation);
        Vector3f v4 = new Vector3f(-halfWidth, halfHeight, 0.0F).rotate(rotation);

        // Unsigned shifts read the top byte as alpha, then red, green and blue, so negative ints
        // still give values in 0..255.
        int a = (color >>> 24) & 0xFF;
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;

        consumer.m_252986_(pose, v1.x, v1.y, v1.z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
        consumer.m_252986_(pose, v2.x, v2.y, v2.z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
        consumer.m_252986_(pose, v3.x, v3.y, v3.z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
        consumer.m_252986_(pose, v4.x, v4.y, v4.z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    /**
     * Returns the same texture the quads are drawn with.
     */
    @Override
    public ResourceLocation m_5478_(MissileEntity entity) {
        return FLARE_TEXTURE;
    }
}
