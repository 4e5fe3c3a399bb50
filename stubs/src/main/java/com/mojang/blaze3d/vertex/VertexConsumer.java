// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer, written from the mod's calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(pose, x, y, z). */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);
    /** color(r, g, b, a) 0..255. */
    VertexConsumer m_6122_(int r, int g, int b, int a);
    /** uv(u, v). */
    VertexConsumer m_7421_(float u, float v);
    /** overlayCoords(packedOverlay). */
    VertexConsumer m_86008_(int packedOverlay);
    /** uv2(packedLight). */
    VertexConsumer m_85969_(int packedLight);
    /** normal(matrix, nx, ny, nz). */
    VertexConsumer m_252939_(Matrix3f normal, float nx, float ny, float nz);
    /** endVertex(). */
    void m_5752_();
}
