// Stand-in for Minecraft's net.minecraft.client.Minecraft, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.TickEvent;
import standin.BlockUpdatePacket;
import standin.MenuClosedPacket;
import standin.MessagePacket;
import standin.Network;

/**
 * The client of this JVM. The host starts it on a running integrated server for one of its players
 * (hostStart), then runs hostTick() once per game tick after the server's tick: one client tick, then one frame.
 * The player's input (clicks, keys, typing, scrolling) goes in through the host methods.
 */
public class Minecraft {
    /** The partial tick of every frame: one frame is drawn at the end of each client tick. */
    public static final float HOST_PARTIAL_TICK = 1.0F;
    private static final int FULL_BRIGHT = 15728880;
    private static final int RENDER_DISTANCE_CHUNKS = 12;
    private static Minecraft instance;

    /** font. */
    public final Font f_91062_ = new Font();
    /** options. */
    public final Options f_91066_ = new Options();
    /** gameDirectory. */
    public File f_91069_ = new File(".");
    /** level (null outside a world). */
    public ClientLevel f_91073_;
    /** player (null outside a world). */
    public LocalPlayer f_91074_;
    /** screen (nullable). */
    public Screen f_91080_;

    /** Host: the system clipboard of this client. */
    public String hostClipboard = "";
    /** Host: what an attack that no handler cancelled does in the world (the host sets it; nothing by default). */
    public Runnable hostAttackAction = () -> {};
    /** Host: what a use that no handler cancelled does in the world (the host sets it; nothing by default). */
    public Runnable hostUseAction = () -> {};

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ParticleEngine particleEngine = new ParticleEngine();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Set<Integer> heldKeys = new HashSet<>();
    private final Set<Integer> tappedKeys = new HashSet<>();
    private IntegratedServer server;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private double mouseX = -1;
    private double mouseY = -1;
    private String overlayMessage;
    private int overlayMessageTime;
    private List<String> drawnText = List.of();
    private final List<Entity> renderedEntities = new ArrayList<>();
    private double fov;
    private int handsShown;
    private long ticks;

    private Minecraft() {}

    /** getInstance(). */
    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Host: starts the client on a running server, playing this server player (the client level of its dimension,
     * the local player, the game directory), and attaches it to the network (the player becomes Network.localPlayer).
     */
    public static Minecraft hostStart(IntegratedServer server, ServerPlayer player, Path gameDir) {
        if (instance != null && instance.f_91073_ != null) instance.hostStop();
        Minecraft mc = new Minecraft();
        instance = mc;
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mc.f_91069_ = gameDir.toFile();
        mc.server = server;
        mc.connection = new ClientPacketListener();
        mc.joinLevel(player);
        Network.localPlayer = player;
        Network.clientVanillaSink = packet -> Network.hostQueueToClient(() -> mc.handlePacket(packet));
        Network.clientMenuOpener = mc::openMenu;
        return mc;
    }

    private void joinLevel(ServerPlayer player) {
        f_91073_ = new ClientLevel(this, player.m_284548_());
        particleEngine.hostSetLevel(f_91073_);
        f_91074_ = new LocalPlayer(f_91073_, player);
        f_91073_.hostAddPlayer(f_91074_);
        cameraEntity = f_91074_;
        f_91073_.hostSyncFromServer(f_91074_);
        f_91073_.hostFinishSync();
    }

    /** Host: leaves the world: closes the screen, stops the sounds, detaches from the network, then runs one tick without a world. */
    public void hostStop() {
        if (f_91080_ != null) m_91152_(null);
        soundManager.hostStopAll();
        textureManager.hostCloseAll();
        f_91073_ = null;
        f_91074_ = null;
        cameraEntity = null;
        server = null;
        connection = null;
        particleEngine.hostSetLevel(null);
        Network.clientVanillaSink = null;
        Network.clientMenuOpener = null;
        heldKeys.clear();
        tappedKeys.clear();
        hostTick();
    }

    /** getCurrentServer(): null in single-player. */
    public ServerData m_91089_() { return null; }

    /** getSingleplayerServer(). */
    public IntegratedServer m_91092_() { return server; }

    /** getTextureManager(). */
    public TextureManager m_91097_() { return textureManager; }

    /** isPaused(): a pausing screen is open in single-player. */
    public boolean m_91104_() { return server != null && f_91080_ != null && f_91080_.hostIsPauseScreen(); }

    /** getSoundManager(). */
    public SoundManager m_91106_() { return soundManager; }

    /** setCameraEntity(entity). */
    public void m_91118_(Entity entity) { this.cameraEntity = entity; }

    /** getCameraEntity() (nullable). */
    public Entity m_91288_() { return cameraEntity; }

    /** setScreen(screen): the old screen is removed (a container screen's menu is closed), the new one initialised. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old && old instanceof AbstractContainerScreen<?> containerScreen
                && f_91074_ != null && f_91074_.hostHasMenuOpen() && f_91074_.f_36096_ == containerScreen.hostMenu()) {
            f_91074_.hostCloseContainer();
        }
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            heldKeys.clear();
            tappedKeys.clear();
            for (KeyMapping key : f_91066_.hostKeyMappings()) key.hostRelease();
            screen.hostInit(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** getWindow(). */
    public Window m_91268_() { return window; }

    /** renderBuffers(). */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getConnection() (nullable). */
    public ClientPacketListener m_91403_() { return connection; }

    public ParticleEngine hostParticleEngine() { return particleEngine; }

    public EntityRenderDispatcher hostEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** Host: one client tick, then one frame. */
    public void hostTick() {
        ticks++;
        Network.pumpClient();
        if (f_91074_ != null) {
            if (f_91074_.hostServerPlayer().m_9236_() != f_91073_.hostServerLevel()) changeDimension();
            f_91074_.hostPullFromServer();
            f_91073_.hostSyncFromServer(f_91074_);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        boolean paused = m_91104_();
        if (f_91080_ != null) f_91080_.hostTick();
        if (f_91073_ != null) {
            if (f_91080_ == null) handleKeybinds();
            if (overlayMessageTime > 0) overlayMessageTime--;
            if (!paused) {
                f_91073_.hostTickEntities();
                particleEngine.hostTick();
            }
            f_91073_.hostFinishSync();
        }
        soundManager.hostTick(paused);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (f_91074_ != null) f_91074_.hostPushToServer();
        tappedKeys.clear();
        render();
    }

    /** Host: client ticks run so far. */
    public long hostTicks() { return ticks; }

    private void changeDimension() {
        if (f_91080_ != null) m_91152_(null);
        joinLevel(f_91074_.hostServerPlayer());
    }

    private void handleKeybinds() {
        while (f_91066_.f_92096_.hostConsumeClick()) interact(0, hostAttackAction);
        while (f_91066_.f_92095_.hostConsumeClick()) interact(1, hostUseAction);
    }

    private void interact(int button, Runnable action) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button);
        if (!MinecraftForge.EVENT_BUS.post(event)) action.run();
    }

    private void handlePacket(Object packet) {
        if (f_91073_ == null) return;
        if (packet instanceof ClientboundSoundPacket p) {
            soundManager.m_120367_(SimpleSoundInstance.hostAt(p.hostSound().m_203334_(), p.hostSource(), p.hostVolume(), p.hostPitch(),
                    net.minecraft.util.RandomSource.hostCreate(p.hostSeed()), p.hostX(), p.hostY(), p.hostZ()));
        } else if (packet instanceof ClientboundLevelChunkWithLightPacket p) {
            f_91073_.m_7726_().hostReceive(p.hostChunk());
        } else if (packet instanceof ClientboundSetChunkCacheCenterPacket p) {
            f_91073_.m_7726_().m_104459_(p.hostX(), p.hostZ());
        } else if (packet instanceof ClientboundSetChunkCacheRadiusPacket p) {
            f_91073_.m_7726_().hostSetViewDistance(p.hostRadius());
        } else if (packet instanceof MessagePacket p) {
            f_91074_.m_5661_(p.message(), p.actionBar());
        } else if (packet instanceof MenuClosedPacket p) {
            f_91074_.hostServerClosedContainer(p.containerId());
        } else if (packet instanceof ClientboundSetHealthPacket p) {
            f_91074_.m_21153_(p.hostHealth());
        } else if (packet instanceof BlockUpdatePacket p) {
            // The client sets the block and notifies its neighbours, which Forge posts as a BlockEvent.
            MinecraftForge.EVENT_BUS.post(new BlockEvent(f_91073_, p.pos(), p.state()));
        }
    }

    /** The client's side of a menu the server opened: its menu from the extra data, then the registered screen. */
    private void openMenu(MenuType<?> type, int containerId, Component title, FriendlyByteBuf extraData) {
        if (f_91074_ == null) return;
        Inventory inventory = f_91074_.m_150109_();
        AbstractContainerMenu menu = type.hostCreate(containerId, inventory, extraData);
        Screen screen = MenuScreens.hostCreate(type, menu, inventory, title);
        if (screen == null) {
            System.err.println("[client] Failed to create screen for menu type: " + type);
            return;
        }
        f_91074_.hostOpenMenu(menu);
        m_91152_(screen);
    }

    /** Host: shows an action-bar message (60 ticks, like the game's overlay message). */
    public void hostSetOverlayMessage(String text) {
        overlayMessage = text;
        overlayMessageTime = 60;
    }

    private void render() {
        GuiGraphics graphics = new GuiGraphics();
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        buffers.hostClear();
        renderedEntities.clear();
        handsShown = 0;
        if (f_91073_ != null && f_91074_ != null) {
            Entity camEntity = cameraEntity != null ? cameraEntity : f_91074_;
            Camera camera = entityRenderDispatcher.f_114358_;
            camera.hostSetup(camEntity, HOST_PARTIAL_TICK);
            ViewportEvent.ComputeFov fovEvent = new ViewportEvent.ComputeFov(f_91066_.hostFov);
            MinecraftForge.EVENT_BUS.post(fovEvent);
            fov = fovEvent.getFOV();
            renderLevel(camera, camEntity, buffers);
            if (f_91066_.m_92176_() == CameraType.FIRST_PERSON && !f_91074_.m_5833_()) {
                MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(f_91066_.hostFov));
                for (InteractionHand hand : InteractionHand.values()) {
                    if (!MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand))) handsShown++;
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, new NamedGuiOverlay(VanillaGuiOverlay.EXPERIENCE_BAR.id())));
            if (overlayMessageTime > 0) graphics.hostRecord(overlayMessage);
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, HOST_PARTIAL_TICK);
        buffers.hostEndBatch();
        drawnText = List.copyOf(graphics.hostText());
    }

    private void renderLevel(Camera camera, Entity camEntity, MultiBufferSource.BufferSource buffers) {
        Vec3 cam = camera.m_90583_();
        Frustum frustum = new Frustum(cam.f_82479_, cam.f_82480_, cam.f_82481_, RENDER_DISTANCE_CHUNKS * 64.0);
        for (Entity entity : f_91073_.m_104735_()) {
            if (entity == camEntity && f_91066_.m_92176_() == CameraType.FIRST_PERSON) continue;
            EntityRenderer<Entity> renderer = entityRenderDispatcher.hostRenderer(entity);
            if (renderer == null || !renderer.m_5523_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) continue;
            Vec3 pos = entity.m_20318_(HOST_PARTIAL_TICK);
            PoseStack pose = new PoseStack();
            pose.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
            renderer.m_7392_(entity, entity.m_146908_(), HOST_PARTIAL_TICK, pose, buffers, FULL_BRIGHT);
            renderedEntities.add(entity);
        }
        PoseStack levelPose = new PoseStack();
        levelPose.m_252781_(camera.hostRotation());
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, levelPose, camera));
    }

    /** Host: the text drawn in the last frame (HUD, then the open screen), in drawing order. */
    public List<String> hostDrawnText() { return drawnText; }

    /** Host: the entities drawn in the last frame. */
    public List<Entity> hostRenderedEntities() { return renderedEntities; }

    /** Host: the field of view of the last frame, in degrees. */
    public double hostFov() { return fov; }

    /** Host: how many hands were drawn in the last frame. */
    public int hostHandsShown() { return handsShown; }

    /** Host: the action-bar text shown now, or null. */
    public String hostOverlayMessage() { return overlayMessageTime > 0 ? overlayMessage : null; }

    /** Host: the key (GLFW code, or Options.HOST_MOUSE_LEFT/RIGHT) is down now. */
    public boolean hostIsKeyDown(int key) { return heldKeys.contains(key) || tappedKeys.contains(key); }

    /** Host: presses a key with no screen open: down during the next tick, then released. */
    public void hostPressKey(int keyCode) {
        tappedKeys.add(keyCode);
        for (KeyMapping key : f_91066_.hostKeyMappings()) if (key.hostKey() == keyCode) key.hostClick();
    }

    /** Host: holds a key down (true) until released (false). */
    public void hostHoldKey(int keyCode, boolean down) {
        if (down) {
            if (heldKeys.add(keyCode)) {
                for (KeyMapping key : f_91066_.hostKeyMappings()) if (key.hostKey() == keyCode) key.hostClick();
            }
        } else {
            heldKeys.remove(keyCode);
        }
    }

    /**
     * Host: a mouse click (press, then release) at GUI coordinates. With a screen open it goes to the screen;
     * otherwise button 0 attacks and 1 uses during the next tick. Returns whether the screen took the press.
     */
    public boolean hostClick(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (f_91080_ == null) {
            if (button == 0) hostPressKey(Options.HOST_MOUSE_LEFT);
            if (button == 1) hostPressKey(Options.HOST_MOUSE_RIGHT);
            return false;
        }
        boolean taken = f_91080_.m_6375_(x, y, button);
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
        return taken;
    }

    /** Host: presses at (fromX, fromY), moves to (toX, toY) in steps, releases there (on the open screen). */
    public void hostDrag(double fromX, double fromY, double toX, double toY, int button) {
        if (f_91080_ == null) return;
        mouseX = fromX;
        mouseY = fromY;
        f_91080_.m_6375_(fromX, fromY, button);
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(toX - fromX, toY - fromY) / 8.0));
        for (int i = 1; i <= steps && f_91080_ != null; i++) {
            double x = fromX + (toX - fromX) * i / steps;
            double y = fromY + (toY - fromY) * i / steps;
            f_91080_.m_7979_(x, y, button, x - mouseX, y - mouseY);
            mouseX = x;
            mouseY = y;
        }
        if (f_91080_ != null) f_91080_.m_6348_(toX, toY, button);
    }

    /** Host: moves the mouse (for hover effects in the next frames). */
    public void hostMoveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Host: the mouse wheel (+ is up). With a screen open it goes to the screen; otherwise MouseScrollingEvent is
     * posted and, unless cancelled, the hotbar selection moves. Returns whether something took it.
     */
    public boolean hostScroll(double x, double y, double delta) {
        mouseX = x;
        mouseY = y;
        if (f_91080_ != null) return f_91080_.m_6050_(x, y, delta);
        if (f_91074_ == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) return true;
        if (delta == 0) return false;
        Inventory inventory = f_91074_.hostServerPlayer().m_150109_();
        inventory.hostSetSelected(Math.floorMod(inventory.hostSelected() - (int) Math.signum(delta), Inventory.HOST_HOTBAR_SIZE));
        f_91074_.m_150109_().hostSetSelected(inventory.hostSelected());
        return true;
    }

    /** Host: a key press (GLFW code) on the open screen, or with no screen open hostPressKey. */
    public boolean hostKey(int keyCode) { return hostKey(keyCode, 0); }

    /** Host: a key press with GLFW modifier bits (1 shift, 2 control). */
    public boolean hostKey(int keyCode, int modifiers) {
        if (f_91080_ == null) {
            hostPressKey(keyCode);
            return false;
        }
        return f_91080_.m_7933_(keyCode, 0, modifiers);
    }

    /** Host: types text on the open screen, one character at a time. */
    public void hostType(String text) {
        for (char c : text.toCharArray()) {
            if (f_91080_ != null) f_91080_.m_5534_(c, 0);
        }
    }

    /** Host: clicks the centre of the open screen's visible widget with this label; false when there is none. */
    public boolean hostClickWidget(String label) {
        AbstractWidget widget = f_91080_ == null ? null : f_91080_.hostFindWidget(label);
        if (widget == null) return false;
        hostClick(widget.hostX() + widget.hostWidth() / 2.0, widget.hostY() + widget.hostHeight() / 2.0, 0);
        return true;
    }
}
