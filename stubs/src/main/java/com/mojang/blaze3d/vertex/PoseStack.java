// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose(). */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    /** translate(dx, dy, dz). */
    public void m_85837_(double dx, double dy, double dz) {
        poses.getLast().pose.translate((float) dx, (float) dy, (float) dz);
    }

    /** scale(sx, sy, sz). */
    public void m_85841_(float sx, float sy, float sz) {
        Pose top = poses.getLast();
        top.pose.scale(sx, sy, sz);
        if (sx == sy && sy == sz) {
            if (sx < 0f) top.normal.scale(-1f);
        } else {
            // For unequal factors this stub scales the normal matrix by the plain reciprocals. The
            // game's PoseStack also multiplies them by the inverse cube root of their product.
            top.normal.scale(1f / sx, 1f / sy, 1f / sz);
        }
    }

    /** popPose(). */
    public void m_85849_() { poses.removeLast(); }

    /** last(): the top entry. */
    public Pose m_85850_() { return poses.getLast(); }

    /** mulPose(rotation). */
    public void m_252781_(Quaternionf rotation) {
        Pose top = poses.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose(): the position matrix. */
        public Matrix4f m_252922_() { return pose; }
        /** normal(): the normal matrix. */
        public Matrix3f m_252943_() { return normal; }
    }
}
