// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.ChatFormatting;
import standin.Languages;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<ChatFormatting> styles = new ArrayList<>();

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    /** withStyle(format). */
    public MutableComponent m_130940_(ChatFormatting format) {
        styles.add(format);
        return this;
    }

    /** withStyle(formats...). */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        styles.addAll(Arrays.asList(formats));
        return this;
    }

    /** The text; a translatable one's through the game's language (the key where none holds it). */
    @Override
    public String getString() { return translatable ? Languages.get(text) : text; }

    /**
     * Plain text here; Minecraft's toString prints contents and style instead.
     */
    @Override
    public String toString() { return getString(); }
}
