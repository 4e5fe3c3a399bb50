// Stand-in for Minecraft's net.minecraft.client.Minecraft, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    /** font. */
    public Font f_91062_;
    /** options. */
    public Options f_91066_;
    /** gameDirectory. */
    public File f_91069_;
    /** level (null outside a world). */
    public ClientLevel f_91073_;
    /** player (null outside a world). */
    public LocalPlayer f_91074_;
    /** screen (nullable). */
    public Screen f_91080_;

    public Minecraft() { instance = this; }

    /** getInstance(). */
    public static Minecraft m_91087_() { return instance; }

    /** getCurrentServer(): null in single-player. */
    public ServerData m_91089_() { return null; }

    /** getSingleplayerServer(). */
    public IntegratedServer m_91092_() { return null; }

    /** getTextureManager(). */
    public TextureManager m_91097_() { return null; }

    /** isPaused(). */
    public boolean m_91104_() { return false; }

    /** getSoundManager(). */
    public SoundManager m_91106_() { return null; }

    /** setCameraEntity(entity). */
    public void m_91118_(Entity entity) {}

    /** setScreen(screen) (nullable). */
    public void m_91152_(Screen screen) { this.f_91080_ = screen; }

    /** getWindow(). */
    public Window m_91268_() { return null; }

    /** renderBuffers(). */
    public RenderBuffers m_91269_() { return null; }

    /** getCameraEntity() (nullable). */
    public Entity m_91288_() { return null; }

    /** getConnection() (nullable). */
    public ClientPacketListener m_91403_() { return null; }
}
