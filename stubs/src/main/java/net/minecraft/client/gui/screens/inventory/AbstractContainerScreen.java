// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    private final Inventory playerInventory;

    /** imageWidth. */
    protected int f_97726_ = 176;
    /** imageHeight. */
    protected int f_97727_ = 166;
    /** menu. */
    protected final T f_97732_;
    /** leftPos. */
    protected int f_97735_;
    /** topPos. */
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventory = playerInventory;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** renderBg(graphics, partialTick, mouseX, mouseY). */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels(graphics, mouseX, mouseY). */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}

    /** renderTooltip(graphics, mouseX, mouseY). */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {}

    /** containerTick(). */
    protected void m_181908_() {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280003_(graphics, mouseX, mouseY);
    }
}
