/*
 * Small client screen that asks for a radar network ID and sends it to the server in an
 * OpenRadarTabletPacket. The text box starts focused, holding the given ID, or 1 when none is
 * given. Enter or the Acessar button submits, while Cancelar or Escape close the screen. Blank
 * input is replaced by 1 on submit, so the packet never carries an empty ID.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.OpenRadarTabletPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RadarTabletScreen extends Screen {
    private static final int PANEL_WIDTH = 230;
    private static final int PANEL_HEIGHT = 112;

    private final String initialNetworkId;
    private EditBox radarIdBox;

    public RadarTabletScreen(String initialNetworkId) {
        super(Component.m_237113_("Radar Command Tablet"));
        this.initialNetworkId = initialNetworkId == null || initialNetworkId.isBlank() ? "1" : initialNetworkId;
    }

    public static void open(String initialNetworkId) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new RadarTabletScreen(initialNetworkId));
    }

    @Override
    protected void m_7856_() {
        // Centres the 230x112 panel; render recomputes the same origin, so the drawing lines up
        // with these widgets.
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;

        radarIdBox = new EditBox(this.f_96547_, x + 22, y + 44, 186, 18, Component.m_237113_("ID do radar"));
        // Limits input to 64 characters.
        radarIdBox.m_94199_(64);
        radarIdBox.m_94144_(initialNetworkId);
        this.m_142416_(radarIdBox);
        // Focus is put on the box here, so input reaches it without a click.
        this.m_264313_(radarIdBox);
        radarIdBox.m_93692_(true);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Acessar"), button -> submit())
                .m_252987_(x + 22, y + 76, 86, 20)
                .m_253136_());
        // Right-aligned: x+230-108 places the button at x+122 to x+208, ending flush with the text
        // box's right edge at x+22+186.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancelar"), button -> this.m_7379_())
                .m_252987_(x + PANEL_WIDTH - 108, y + 76, 86, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = (this.f_96544_ - PANEL_HEIGHT) / 2;

        // Three nested fills draw the outer border, an inner body inset 4 pixels, and a header bar
        // inset 8 pixels behind the title.
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xF0091618);
        graphics.m_280509_(x + 4, y + 4, x + PANEL_WIDTH - 4, y + PANEL_HEIGHT - 4, 0xFF10272B);
        graphics.m_280509_(x + 8, y + 8, x + PANEL_WIDTH - 8, y + 31, 0xFF174C4F);
        graphics.m_280137_(this.f_96547_, "RADAR REMOTO", this.f_96543_ / 2, y + 15, 0xFF7CFFEA);
        graphics.m_280056_(this.f_96547_, "ID do radar ativo:", x + 22, y + 34, 0xFFB8F7EE, false);

        // Super runs last, so the box and buttons are drawn over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter or numpad Enter submits
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        if (radarIdBox != null && radarIdBox.m_93696_()) {
            // Escape still closes the screen
            if (keyCode == 256) {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
            // Other keys go to the focused box and count as handled whatever the box returns.
            radarIdBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (radarIdBox != null && radarIdBox.m_93696_()) {
            radarIdBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private void submit() {
        String networkId = radarIdBox == null ? "1" : radarIdBox.m_94155_().trim();
        ModMessages.sendToServer(new OpenRadarTabletPacket(networkId.isBlank() ? "1" : networkId));
        // Closes right after sending, without waiting for any reply.
        this.m_7379_();
    }
}
