// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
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

    public T hostMenu() { return f_97732_; }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public boolean hostIsPauseScreen() { return false; }

    /** tick: containerTick while the player is alive, otherwise the container closes. */
    @Override
    public void hostTick() {
        LocalPlayer player = f_96541_ == null ? null : f_96541_.f_91074_;
        if (player == null) return;
        if (player.m_6084_() && !player.m_213877_()) {
            m_181908_();
        } else {
            player.hostCloseContainer();
        }
    }

    /** renderBg(graphics, partialTick, mouseX, mouseY). */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels(graphics, mouseX, mouseY): the title and the inventory label (relative to leftPos/topPos). */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280056_(f_96547_, hostTitle().getString(), 8, 6, 0x404040, false);
        graphics.m_280056_(f_96547_, "Inventory", 8, f_97727_ - 94, 0x404040, false);
    }

    /** renderTooltip(graphics, mouseX, mouseY): these menus have no slots, so no tooltip. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {}

    /** containerTick(). */
    protected void m_181908_() {}

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280003_(graphics, mouseX, mouseY);
    }

    /** keyPressed: as Screen, and the inventory key (E) closes the screen. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (keyCode == 69) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** onClose: closes the container (client and server), then the screen. */
    @Override
    public void m_7379_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) f_96541_.f_91074_.hostCloseContainer();
        super.m_7379_();
    }
}
