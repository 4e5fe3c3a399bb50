// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

/**
 * Feeds a box outline into the consumer as vertex pairs.
 */
public class LevelRenderer {
    /** renderLineBox(poseStack, consumer, box, r, g, b, a): the 12 edges as 24 line vertices. */
    public static void m_109646_(PoseStack poseStack, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
        double[] xs = {box.f_82288_, box.f_82291_};
        double[] ys = {box.f_82289_, box.f_82292_};
        double[] zs = {box.f_82290_, box.f_82293_};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(poseStack, consumer, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], r, g, b, a);
                line(poseStack, consumer, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], r, g, b, a);
                line(poseStack, consumer, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], r, g, b, a);
            }
        }
    }

    private static void line(PoseStack poseStack, VertexConsumer c, double x1, double y1, double z1, double x2, double y2, double z2,
                             float r, float g, float b, float a) {
        int ri = (int) (r * 255), gi = (int) (g * 255), bi = (int) (b * 255), ai = (int) (a * 255);
        // The normals are the raw edge vectors, as long as the box side, where Minecraft passes
        // unit axis normals.
        float nx = (float) (x2 - x1), ny = (float) (y2 - y1), nz = (float) (z2 - z1);
        PoseStack.Pose pose = poseStack.m_85850_();
        c.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1).m_6122_(ri, gi, bi, ai).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        c.m_252986_(pose.m_252922_(), (float) x2, (float) y2, (float) z2).m_6122_(ri, gi, bi, ai).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
    }
}
