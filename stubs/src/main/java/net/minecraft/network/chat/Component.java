// Stand-in for Minecraft's net.minecraft.network.chat.Component, written from the mod's calls.
package net.minecraft.network.chat;

public interface Component {
    /** Plain text (Brigadier Message.getString). */
    String getString();

    /** literal(text). */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, false); }

    /** translatable(key). */
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, true); }
}
