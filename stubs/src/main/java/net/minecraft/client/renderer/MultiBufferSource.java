// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer(renderType). */
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType renderType) { return null; }

        /** endBatch(renderType). */
        public void m_109912_(RenderType renderType) {}
    }
}
