/*
 * Client screen for editing a launcher's network ID, numeric battery ID, name and battery launch
 * delay. Init builds four boxes from the block entity's current values and a Save button. Save
 * parses them and sends one SetLauncherConfigPacket to the server, closing the screen only if
 * every field parses. While a box is focused, key and character input goes straight to it, and
 * Escape is left to the screen.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.SetLauncherConfigPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class LauncherScreen extends AbstractContainerScreen<LauncherMenu> {
    private EditBox networkBox;
    private EditBox batteryBox;
    private EditBox nameBox;
    private EditBox launchDelayBox;

    public LauncherScreen(LauncherMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centres the panel; each render method recomputes the same origin, so all offsets stay
        // relative to it.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // Boxes are stacked 25 pixels apart from y+20, and the labels drawn in m_88315_ sit 5
        // pixels lower on matching rows.
        networkBox = new EditBox(this.f_96547_, x + 50, y + 20, 100, 20, Component.m_237113_("Network ID"));
        networkBox.m_94144_(this.f_97732_.blockEntity.getNetworkId());
        this.m_142416_(networkBox);

        batteryBox = new EditBox(this.f_96547_, x + 50, y + 45, 100, 20, Component.m_237113_("Battery ID"));
        batteryBox.m_94144_(String.valueOf(this.f_97732_.blockEntity.getBatteryId()));
        this.m_142416_(batteryBox);

        nameBox = new EditBox(this.f_96547_, x + 50, y + 70, 100, 20, Component.m_237113_("Nome"));
        nameBox.m_94144_(this.f_97732_.blockEntity.getCustomName());
        this.m_142416_(nameBox);

        launchDelayBox = new EditBox(this.f_96547_, x + 50, y + 95, 100, 20, Component.m_237113_("Delay da bateria"));
        // The delay is stored in ticks and shown as seconds at 20 ticks per second with two
        // decimals, so 30 ticks appears as 1.50; Locale.ROOT keeps the separator a dot.
        launchDelayBox.m_94144_(String.format(Locale.ROOT, "%.2f", this.f_97732_.blockEntity.getBatteryLaunchDelayTicks() / 20.0d));
        this.m_142416_(launchDelayBox);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> {
            // A non-integer battery ID or an unparsable delay throws inside this block. The catch
            // swallows it, so nothing is sent and the screen stays open for correction.
            try {
                String netId = networkBox.m_94155_();
                int batId = Integer.parseInt(batteryBox.m_94155_());
                String name = nameBox.m_94155_();
                int delayTicks = parseDelayTicks(launchDelayBox.m_94155_());
                // The packet identifies the launcher by its block position, and the screen closes
                // only after the send call returns.
                ModMessages.sendToServer(new SetLauncherConfigPacket(this.f_97732_.blockEntity.m_58899_(), netId, batId, name, delayTicks));
                this.m_7379_();
            } catch (Exception ignored) {}
        }).m_252987_(x + 50, y + 125, 100, 20).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1, 1, 1, 1);
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;
        graphics.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, 0xFF555555);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before super, and the labels are drawn after it, so they end up above the
        // panel and widgets.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        graphics.m_280056_(this.f_96547_, "Rede:", x + 10, y + 25, 0xffffff, false);
        graphics.m_280056_(this.f_96547_, "ID:", x + 10, y + 50, 0xffffff, false);
        graphics.m_280056_(this.f_96547_, "Nome:", x + 10, y + 75, 0xffffff, false);
        graphics.m_280056_(this.f_96547_, "Delay:", x + 10, y + 100, 0xffffff, false);
        // The unit label starts at x+154, just past the delay box's right edge at x+150.
        graphics.m_280056_(this.f_96547_, "seg/base", x + 154, y + 100, 0xFFB8EDE4, false);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused box takes every key except Escape and reports it as handled whatever the box
        // itself returns, so typing never falls through to the parent handler.
        EditBox focused = focusedEditBox();
        if (focused != null) {
            // Escape still closes the screen while a box is focused
            if (keyCode == 256) {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }

            focused.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        EditBox focused = focusedEditBox();
        if (focused != null) {
            focused.m_5534_(codePoint, modifiers);
            return true;
        }

        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Checks the boxes in a fixed order and returns the first focused one, or null when none is
     * focused or before init has run.
     */
    private EditBox focusedEditBox() {
        if (networkBox != null && networkBox.m_93696_()) {
            return networkBox;
        }
        if (batteryBox != null && batteryBox.m_93696_()) {
            return batteryBox;
        }
        if (nameBox != null && nameBox.m_93696_()) {
            return nameBox;
        }
        if (launchDelayBox != null && launchDelayBox.m_93696_()) {
            return launchDelayBox;
        }
        return null;
    }

    private static int parseDelayTicks(String rawValue) {
        // Whitespace is trimmed and a comma is accepted as the decimal separator, so 1,5 reads as
        // 1.5; an empty field falls back to the default delay.
        String value = rawValue == null ? "" : rawValue.trim().replace(',', '.');
        if (value.isBlank()) {
            return LauncherBlockEntity.DEFAULT_LAUNCH_DELAY_TICKS;
        }

        // Non-numeric text throws NumberFormatException, which the Save handler catches.
        double seconds = Double.parseDouble(value);
        // Seconds become rounded ticks clamped to 2..200, which is 0.1 to 10 seconds. For example,
        // 1.5 gives 30, 0.01 rounds to 0 and becomes 2, and 50 gives 1000 and becomes 200.
        return Math.max(2, Math.min(200, (int) Math.round(seconds * 20.0d)));
    }
}
