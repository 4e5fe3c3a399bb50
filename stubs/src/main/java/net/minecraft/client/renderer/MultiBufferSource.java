// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Counts ended vertices under each render type's toString and keeps no vertex data.
 */
public interface MultiBufferSource {
    /** getBuffer(renderType). */
    VertexConsumer m_6299_(RenderType renderType);

    /** Draws nothing: counts the vertices ended per render type (pending until endBatch, then drawn). */
    class BufferSource implements MultiBufferSource {
        private final Map<String, Integer> pending = new HashMap<>();
        private final Map<String, Integer> drawn = new HashMap<>();

        /**
         * Never ends the previous render type's batch, unlike Minecraft, which flushes the last
         * non-fixed type when the requested type changes.
         */
        @Override
        public VertexConsumer m_6299_(RenderType renderType) { return new Counter(renderType.toString()); }

        /** endBatch(renderType). */
        public void m_109912_(RenderType renderType) {
            Integer n = pending.remove(renderType.toString());
            if (n != null) drawn.merge(renderType.toString(), n, Integer::sum);
        }

        /** Host: endBatch(): flushes every render type. */
        public void hostEndBatch() {
            pending.forEach((k, n) -> drawn.merge(k, n, Integer::sum));
            pending.clear();
        }

        /** Host: vertices drawn so far, by render type name. */
        public Map<String, Integer> hostDrawn() { return drawn; }

        public void hostClear() {
            pending.clear();
            drawn.clear();
        }

        private final class Counter implements VertexConsumer {
            private final String type;

            Counter(String type) { this.type = type; }

            @Override public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) { return this; }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { return this; }
            @Override public VertexConsumer m_86008_(int packedOverlay) { return this; }
            @Override public VertexConsumer m_85969_(int packedLight) { return this; }
            @Override public VertexConsumer m_252939_(Matrix3f normal, float nx, float ny, float nz) { return this; }
            @Override public void m_5752_() { pending.merge(type, 1, Integer::sum); }
        }
    }
}
