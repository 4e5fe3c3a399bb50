// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps a single-line value with a cursor, a selection anchor and a scroll offset; each edit goes
 * through moveCursor, which rescrolls. Widths come from the stub Font's fixed 6 px characters.
 */
public class EditBox extends AbstractWidget {
    private static final int SHIFT = 1;
    private static final int CONTROL = 2;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private int displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setValue(text). */
    public void m_94144_(String text) {
        // Unlike Minecraft, there is no filter predicate that can reject the text and no responder
        // told of the change.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        highlight = cursor;
        scrollToCursor();
    }

    /** getValue(). */
    public String m_94155_() { return value; }

    /** setMaxLength(length). */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            moveCursor(Math.min(cursor, length), false);
        }
    }

    public int hostCursor() { return cursor; }

    /** Host: the selected text ("" when nothing is selected). */
    public String hostSelection() { return value.substring(Math.min(cursor, highlight), Math.max(cursor, highlight)); }

    /**
     * Minecraft also requires the box to be editable; this stub has no editable flag.
     */
    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    /** keyPressed: backspace, delete, arrows, home/end, ctrl+A/C/V/X; false for any other key. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & SHIFT) != 0;
        boolean control = (modifiers & CONTROL) != 0;
        Minecraft mc = Minecraft.m_91087_();
        // Control with arrows, backspace or delete acts per character here, where Minecraft moves
        // or deletes by word.
        if (control && !shift) {
            switch (keyCode) {
                case 65 -> { moveCursor(value.length(), false); highlight = 0; return true; }
                case 67 -> { mc.hostClipboard = hostSelection(); return true; }
                case 86 -> { insertText(mc.hostClipboard); return true; }
                case 88 -> { mc.hostClipboard = hostSelection(); insertText(""); return true; }
                default -> { }
            }
        }
        switch (keyCode) {
            case 259 -> { deleteChars(-1); return true; }
            case 261 -> { deleteChars(1); return true; }
            case 262 -> { moveCursor(shift || highlight == cursor ? cursor + 1 : Math.max(cursor, highlight), shift); return true; }
            case 263 -> { moveCursor(shift || highlight == cursor ? cursor - 1 : Math.min(cursor, highlight), shift); return true; }
            case 268 -> { moveCursor(0, shift); return true; }
            case 269 -> { moveCursor(value.length(), shift); return true; }
            default -> { return false; }
        }
    }

    /** charTyped: inserts an allowed character. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowedChar(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    private static boolean allowedChar(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedChar(c)) clean.append(c);
        int from = Math.min(cursor, highlight);
        int to = Math.max(cursor, highlight);
        int room = maxLength - value.length() + (to - from);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, from) + insert + value.substring(to);
        moveCursor(from + insert.length(), false);
    }

    private void deleteChars(int direction) {
        if (highlight != cursor) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursor + direction));
        int from = Math.min(cursor, other);
        int to = Math.max(cursor, other);
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        moveCursor(from, false);
    }

    private void moveCursor(int pos, boolean keepSelection) {
        cursor = Math.max(0, Math.min(value.length(), pos));
        if (!keepSelection) highlight = cursor;
        scrollToCursor();
    }

    private int innerChars() { return Math.max(1, (hostWidth - 8) / Font.HOST_CHAR_WIDTH); }

    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursor < displayPos) displayPos = cursor;
        if (cursor - displayPos > innerChars()) displayPos = cursor - innerChars();
    }

    @Override
    protected void hostOnClick(double mouseX, double mouseY) {
        int chars = font.m_92834_(value.substring(displayPos), (int) Math.floor(mouseX) - hostX() - 4).length();
        moveCursor(displayPos + chars, false);
    }

    /** Draws the part of the value that fits the box. */
    @Override
    protected void hostRenderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft also draws the border, cursor and selection highlight; this stub draws only
        // the visible text.
        String visible = font.m_92834_(value.substring(displayPos), hostWidth - 8);
        graphics.m_280056_(font, visible, hostX() + 4, hostY() + (hostHeight - 8) / 2, 0xE0E0E0, true);
    }
}
