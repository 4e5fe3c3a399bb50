/*
 * Client screen for a radar terminal. It draws a pannable, zoomable top-down map around the radar,
 * plots local and server-reported targets, missiles and launchers on it, and sends launch, abort,
 * config, alert and access packets to the server. Mouse handlers change the map offset, the scan
 * radius and the ordered lockedTargets list. m_7286_ then projects every world position to pixels
 * as centre + (world - radarWorldCenter + mapOffset) * RADAR_RADIUS / currentRadius. Local
 * entities are cached once per game tick, and server target and launcher lists arrive through
 * static handlers that act only while a RadarScreen is open. Three overlays (alert settings,
 * access whitelist, launch confirmation) are widget groups switched by flags.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.MissileBlastProfile;
import com.dorrevio.guidedmissiles.client.sound.TacticalUiSoundPlayer;
import com.dorrevio.guidedmissiles.client.spy.SpyCameraController;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.AbortMissilesPacket;
import com.dorrevio.guidedmissiles.network.LaunchMissilePacket;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.RequestRadarTargetsPacket;
import com.dorrevio.guidedmissiles.network.SetRadarAccessListPacket;
import com.dorrevio.guidedmissiles.network.SetRadarAlertPacket;
import com.dorrevio.guidedmissiles.network.SetRadarConfigPacket;
import com.dorrevio.guidedmissiles.network.SyncLaunchersPacket;
import com.dorrevio.guidedmissiles.network.SyncMissilesPacket;
import com.dorrevio.guidedmissiles.network.SyncRadarPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class RadarScreen extends AbstractContainerScreen<RadarMenu> {
    private static final int PANEL_WIDTH = 560;
    private static final int PANEL_HEIGHT = 330;
    /**
     * Radius of the map disc in pixels. radarScale divides it by currentRadius, so a 1000-block
     * range gives 108 / 1000 = 0.108 pixels per block.
     */
    private static final int RADAR_RADIUS = 108;
    private static final int LEFT_PANEL_WIDTH = 150;
    private static final int RIGHT_PANEL_WIDTH = 172;
    private static final int LIST_ROWS = 8;
    private static final int TARGET_ROWS = 8;
    /**
     * Extra pixels on each side of the terrain texture beyond the disc, so the map can slide a
     * little before the texture has to be rebuilt.
     */
    private static final int TERRAIN_TEXTURE_PADDING = 48;
    /**
     * 108 * 2 + 48 * 2 = 312 pixels square. The texture centre (pixel 156) lines up with the disc
     * centre when the map has not moved.
     */
    private static final int TERRAIN_TEXTURE_SIZE = RADAR_RADIUS * 2 + TERRAIN_TEXTURE_PADDING * 2;
    /**
     * The rebuild threshold equals the padding: once the map has shifted more than 48 pixels from
     * where the texture was built, the padded edge would start to show inside the disc.
     */
    private static final int TERRAIN_REBUILD_SHIFT_PIXELS = TERRAIN_TEXTURE_PADDING;
    /**
     * A new terrain archive version triggers a rebuild at most once per 20 game ticks, which
     * limits full 312 x 312 resampling when the archive changes often.
     */
    private static final int TERRAIN_ARCHIVE_REFRESH_TICKS = 20;
    /**
     * Rebuilds caused by panning wait at least 3 game ticks after the previous build.
     */
    private static final int TERRAIN_REBUILD_MIN_INTERVAL_TICKS = 3;

    /**
     * Local living entities that passed the type filters and the underground check during the last
     * cache rebuild. These are drawn and hit-tested as local targets.
     */
    private final List<LivingEntity> targets = new ArrayList<>();
    private final List<MissileEntity> localMissiles = new ArrayList<>();
    /**
     * IDs of the displayed local targets only. hasLocalTarget uses this set to keep a remote entry
     * from being drawn twice.
     */
    private final Set<UUID> localTargetIds = new HashSet<>();
    /**
     * IDs of every active local living entity, including those hidden by filters or by the
     * underground check. pruneDeadEntityLocks uses it so that a lock on a merely hidden entity is
     * kept.
     */
    private final Set<UUID> localAliveTargetIds = new HashSet<>();
    private final HashMap<UUID, LivingEntity> localTargetsById = new HashMap<>();
    /**
     * Same scope as localAliveTargetIds, keyed for position lookup in resolveLockTargetPosition.
     */
    private final HashMap<UUID, LivingEntity> localAliveTargetsById = new HashMap<>();
    /**
     * Selected battery IDs. The launcher list click always replaces the set with one ID, and
     * updateLaunchers drops IDs that no longer appear in a sync.
     */
    private final Set<Integer> selectedBatteryIds = new HashSet<>();
    /**
     * Ordered queue of locks. The order decides which selected launcher's tier each lock is drawn
     * with and the order sent in LaunchMissilePacket. Duplicates are kept out through
     * LockedTarget.equals.
     */
    private final List<LockedTarget> lockedTargets = new ArrayList<>();
    private final List<AbstractWidget> alertMenuWidgets = new ArrayList<>();
    private final List<AbstractWidget> accessMenuWidgets = new ArrayList<>();
    /**
     * Replaced wholesale by each launcher sync. The list order is the launch order used by
     * selectedLaunchersInLaunchOrder.
     */
    private List<SyncLaunchersPacket.LauncherData> launchers = new ArrayList<>();
    /**
     * Server-reported targets. They are replaced on each radar sync and drawn only where no
     * matching local entity is displayed.
     */
    private List<SyncRadarPacket.PlayerTargetData> remotePlayerTargets = new ArrayList<>();
    private List<SyncRadarPacket.MobTargetData> remoteMobTargets = new ArrayList<>();

    private boolean showPlayers = true;
    private boolean showHostile = true;
    private boolean showPassive = true;
    /**
     * When false, each right-click or rectangle selection clears the queue before adding, so only
     * the newest lock survives a click.
     */
    private boolean multiLockMode = true;
    /**
     * Set by a left press inside the disc. Cleared by any release other than a right release that
     * ends a selection.
     */
    private boolean draggingRadar;
    private boolean placingAlertArea;
    /**
     * Right-button selection in progress. selectionStart/End are screen pixels, not world
     * coordinates.
     */
    private boolean selectingRadarArea;
    /**
     * Makes the next right-drag refresh terrain chunks instead of selecting targets.
     * refreshSelectedChunks turns it off after one use.
     */
    private boolean chunkUpdateMode;
    private boolean alertMenuOpen;
    private boolean accessMenuOpen;
    private boolean alertEnabled;
    private boolean alertAutoLaunch;
    private boolean alertBlacklist;
    private boolean alertUseRadarCenter;
    private boolean alertIgnoreTamedPets;
    private boolean damageOnlyWarhead;
    private boolean launchConfirmationOpen;
    private EditBox networkBox;
    private EditBox radiusBox;
    private EditBox alertRadiusBox;
    private EditBox alertWarningRadiusBox;
    private EditBox alertFilterBox;
    private EditBox alertDelayBox;
    private EditBox radarDefenseBox;
    private EditBox alertBatteryBox;
    private EditBox alertWarningMessageBox;
    private EditBox alertInsideMessageBox;
    private EditBox accessWhitelistBox;
    private Button alertModeButton;
    private Button alertAutoButton;
    private Button alertPetsButton;
    private Button alertEnableButton;
    private Button alertPlaceButton;
    private Button alertCenterButton;
    private Button chunkUpdateButton;
    private Button accessSaveButton;
    private Button warheadModeButton;
    private Button confirmLaunchButton;
    private Button cancelLaunchButton;
    /**
     * Scan range in blocks, kept within 100..10000 by both the scroll handler and syncConfig.
     */
    private int currentRadius;
    private int alertRadius;
    private int alertWarningRadius;
    private int alertLaunchDelaySeconds;
    private int radarDefenseRadius;
    private int alertBatteryId;
    /**
     * Counts client ticks between target sync requests. It resets at 20.
     */
    private int radarTargetSyncTicks;
    /**
     * Pan offset in world blocks, added to a world position before scaling. Positive X moves map
     * content right on screen.
     */
    private double mapOffsetX;
    private double mapOffsetY;
    private double selectionStartX;
    private double selectionStartY;
    private double selectionEndX;
    private double selectionEndY;
    /**
     * Fixed alert centre from the block entity. It is used only when there is no offset and the
     * dynamic radar-centre mode is off.
     */
    private Vec3 alertCenter;
    /**
     * Alert centre stored relative to radarWorldCenter, so a placed area follows the radar if the
     * radar's world position changes. It takes priority over alertCenter.
     */
    private Vec3 alertCenterOffset;
    private String alertFilter;
    private String alertWarningMessage;
    private String alertInsideMessage;
    private DynamicTexture terrainTexture;
    private NativeImage terrainImage;
    private ResourceLocation terrainTextureLocation;
    /**
     * Scan radius the current terrain texture was sampled at. The value -1 cannot match
     * currentRadius, so the first frame always builds.
     */
    private int terrainTextureRadius = -1;
    /**
     * Pan offset at the last build. renderTerrainMap compares it with mapOffsetX/Y to slide the
     * texture instead of resampling.
     */
    private double terrainTextureOffsetX;
    private double terrainTextureOffsetY;
    /**
     * Archive version the texture was sampled from. Long.MIN_VALUE marks it stale;
     * refreshSelectedChunks sets this to request a rebuild.
     */
    private long terrainTextureArchiveVersion = Long.MIN_VALUE;
    /**
     * Game time of the last rebuild, which both rate limits measure against.
     */
    private long lastTerrainTextureBuildTick = Long.MIN_VALUE;
    /**
     * Game tick the target cache was built on. Long.MIN_VALUE forces a rebuild on the next call.
     */
    private long localTargetCacheTick = Long.MIN_VALUE;
    private long localMissileCacheTick = Long.MIN_VALUE;
    /**
     * Filter flags the cache was built with. A mismatch with the live flags forces a rebuild, so
     * toggling P/H/N takes effect the same frame.
     */
    private boolean cacheShowPlayers = true;
    private boolean cacheShowHostile = true;
    private boolean cacheShowPassive = true;
    /**
     * Level the caches belong to. A new level object invalidates both caches.
     */
    private Level cachedEntityCacheLevel;
    /**
     * Share of texture pixels whose terrain sample was known at the last build, shown in the frame
     * label.
     */
    private int terrainCoveragePercent;
    private String launchConfirmationText = "";
    private String accessStatus = "";

    /**
     * Copies the scan radius, alert settings and warhead mode from menu.blockEntity, so widgets
     * built later start from those values. f_97726_ and f_97727_ are set to the 560 x 330 panel
     * size.
     */
    public RadarScreen(RadarMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = PANEL_WIDTH;
        this.f_97727_ = PANEL_HEIGHT;
        this.currentRadius = menu.blockEntity.getScanRadius();
        this.alertEnabled = menu.blockEntity.isAlertEnabled();
        this.alertAutoLaunch = menu.blockEntity.isAlertAutoLaunch();
        this.alertBlacklist = menu.blockEntity.isAlertBlacklist();
        this.alertUseRadarCenter = menu.blockEntity.isAlertUseRadarCenter();
        this.alertIgnoreTamedPets = menu.blockEntity.isAlertIgnoreTamedPets();
        this.alertCenter = menu.blockEntity.getAlertCenter();
        this.alertCenterOffset = menu.blockEntity.getAlertCenterOffset();
        this.alertRadius = menu.blockEntity.getAlertRadius();
        this.alertWarningRadius = menu.blockEntity.getAlertWarningRadius();
        this.alertFilter = menu.blockEntity.getAlertFilter();
        this.alertWarningMessage = menu.blockEntity.getAlertWarningMessage();
        this.alertInsideMessage = menu.blockEntity.getAlertInsideMessage();
        this.alertLaunchDelaySeconds = menu.blockEntity.getAlertLaunchDelaySeconds();
        this.radarDefenseRadius = menu.blockEntity.getRadarDefenseRadius();
        this.alertBatteryId = menu.blockEntity.getAlertBatteryId();
        this.damageOnlyWarhead = menu.blockEntity.isDamageOnlyWarhead();
    }

    /**
     * Builds every widget relative to the panel origin f_97735_/f_97736_. The alert and access
     * overlays are created up front and immediately hidden through their refresh methods. Launch
     * confirmation buttons exist from the start but stay inactive until requestLaunchSelected
     * opens the dialog. The method ends by pushing the normalised config and asking the server for
     * targets, so the map fills without waiting for the first 20-tick request.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = this.f_97735_;
        int y = this.f_97736_;

        this.networkBox = new EditBox(this.f_96547_, x + 18, y + 48, 114, 16, Component.m_237113_("Network"));
        this.networkBox.m_94144_(this.f_97732_.blockEntity.getNetworkId());
        this.m_142416_(this.networkBox);

        this.radiusBox = new EditBox(this.f_96547_, x + 18, y + 90, 114, 16, Component.m_237113_("Range"));
        this.radiusBox.m_94144_(String.valueOf(this.currentRadius));
        this.m_142416_(this.radiusBox);

        // Saves network ID, scan range and warhead mode through syncConfig, which also rewrites
        // the boxes with the clamped values.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Salvar"), button -> this.syncConfig())
            .m_252987_(x + 18, y + 114, 54, 18).m_253136_());
        // The drone button needs at least one lock. startSpyCamera returns silently on an empty
        // queue.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Drone"), button -> this.startSpyCamera())
            .m_252987_(x + 78, y + 114, 54, 18).m_253136_());
        // Toggles single or multi lock mode. Only the button label is refreshed here; the mode is
        // read at the next right-click or rectangle selection.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Multi"), button -> {
            this.multiLockMode = !this.multiLockMode;
            button.m_93666_(Component.m_237113_(this.multiLockMode ? "Multi" : "Single"));
        }).m_252987_(x + 18, y + 138, 54, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Alertas"), button -> this.setAlertMenuOpen(true))
            .m_252987_(x + 78, y + 138, 54, 18).m_253136_());
        // Arms chunk refresh for the next right-drag. refreshSelectedChunks resets both the flag
        // and the label back to "Chunks".
        this.chunkUpdateButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Chunks"), button -> {
            this.chunkUpdateMode = !this.chunkUpdateMode;
            button.m_93666_(Component.m_237113_(this.chunkUpdateMode ? "Area" : "Chunks"));
        }).m_252987_(x + 18, y + 162, 54, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Abortar"), button -> this.abortMissiles())
            .m_252987_(x + 78, y + 162, 54, 18).m_253136_());

        // Alert widget coordinates share this origin with renderAlertConfigPanel and
        // renderAlertConfigText. Moving one requires moving the others.
        int alertX = x + LEFT_PANEL_WIDTH + 22;
        int alertY = y + 74;
        this.alertRadiusBox = new EditBox(this.f_96547_, alertX + 18, alertY + 58, 50, 16, Component.m_237113_("Forbidden radius"));
        this.alertRadiusBox.m_94144_(String.valueOf(this.alertRadius));
        this.m_142416_(this.alertRadiusBox);
        this.registerAlertWidget(this.alertRadiusBox);

        this.alertWarningRadiusBox = new EditBox(this.f_96547_, alertX + 76, alertY + 58, 50, 16, Component.m_237113_("Warning radius"));
        this.alertWarningRadiusBox.m_94144_(String.valueOf(this.alertWarningRadius));
        this.m_142416_(this.alertWarningRadiusBox);
        this.registerAlertWidget(this.alertWarningRadiusBox);

        this.alertFilterBox = new EditBox(this.f_96547_, alertX + 134, alertY + 58, 108, 16, Component.m_237113_("Alert filter"));
        // An empty or missing stored filter shows as "player", matching the fallback
        // syncAlertConfig applies.
        this.alertFilterBox.m_94144_(this.alertFilter == null || this.alertFilter.isBlank() ? "player" : this.alertFilter);
        this.m_142416_(this.alertFilterBox);
        this.registerAlertWidget(this.alertFilterBox);

        this.alertDelayBox = new EditBox(this.f_96547_, alertX + 18, alertY + 88, 54, 16, Component.m_237113_("Launch delay"));
        this.alertDelayBox.m_94144_(String.valueOf(this.alertLaunchDelaySeconds));
        this.m_142416_(this.alertDelayBox);
        this.registerAlertWidget(this.alertDelayBox);

        this.radarDefenseBox = new EditBox(this.f_96547_, alertX + 82, alertY + 88, 54, 16, Component.m_237113_("Radar defense"));
        this.radarDefenseBox.m_94144_(String.valueOf(this.radarDefenseRadius));
        this.m_142416_(this.radarDefenseBox);
        this.registerAlertWidget(this.radarDefenseBox);

        this.alertBatteryBox = new EditBox(this.f_96547_, alertX + 146, alertY + 88, 54, 16, Component.m_237113_("Auto battery"));
        this.alertBatteryBox.m_94144_(String.valueOf(this.alertBatteryId));
        this.m_142416_(this.alertBatteryBox);
        this.registerAlertWidget(this.alertBatteryBox);

        // Only arms placement and closes the menu. The next right-click release on the map is
        // taken by the placingAlertArea branch of handleRadarRightClick.
        this.alertPlaceButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_("Colocar no mapa"), button -> {
            this.placingAlertArea = true;
            this.setAlertMenuOpen(false);
        }).m_252987_(alertX + 18, alertY + 118, 100, 18).m_253136_()));

        // Switches to the dynamic centre and clears both stored centres. It only sets the mode and
        // does not switch back; a fixed centre returns only through map placement.
        this.alertCenterButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_(this.alertUseRadarCenter ? "Centro dinamico" : "Radar centro"), button -> {
            this.alertUseRadarCenter = true;
            this.alertCenter = null;
            this.alertCenterOffset = null;
            this.alertEnabled = true;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
        }).m_252987_(alertX + 126, alertY + 118, 96, 18).m_253136_()));

        // The three toggle buttons below each save the whole alert config right away, then relabel
        // through refreshAlertMenuWidgets.
        this.alertAutoButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_(this.alertAutoLaunch ? "Auto" : "Manual"), button -> {
            this.alertAutoLaunch = !this.alertAutoLaunch;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
        }).m_252987_(alertX + 18, alertY + 146, 44, 18).m_253136_()));

        this.alertPetsButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_(this.alertIgnoreTamedPets ? "Pets ON" : "Pets OFF"), button -> {
            this.alertIgnoreTamedPets = !this.alertIgnoreTamedPets;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
        }).m_252987_(alertX + 66, alertY + 146, 54, 18).m_253136_()));

        this.alertModeButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_(this.alertBlacklist ? "Blacklist" : "Whitelist"), button -> {
            this.alertBlacklist = !this.alertBlacklist;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
        }).m_252987_(alertX + 124, alertY + 146, 60, 18).m_253136_()));

        this.alertEnableButton = this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_(this.alertEnabled ? "Ligada" : "Desligada"), button -> {
            // Switching on is allowed only with a usable centre. For example, with no placed
            // centre and dynamic mode off, the result stays false. Switching off always works.
            this.alertEnabled = !this.alertEnabled && (this.alertUseRadarCenter || this.alertCenter != null);
            this.placingAlertArea = false;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
        }).m_252987_(alertX + 188, alertY + 146, 52, 18).m_253136_()));

        this.alertWarningMessageBox = new EditBox(this.f_96547_, alertX + 18, alertY + 166, 214, 16, Component.m_237113_("Warning message"));
        this.alertWarningMessageBox.m_94199_(160);
        this.alertWarningMessageBox.m_94144_(this.alertWarningMessage == null || this.alertWarningMessage.isBlank() ? "ESPACO PROTEGIDO PROXIMO - AFASTE-SE" : this.alertWarningMessage);
        this.m_142416_(this.alertWarningMessageBox);
        this.registerAlertWidget(this.alertWarningMessageBox);

        this.alertInsideMessageBox = new EditBox(this.f_96547_, alertX + 18, alertY + 196, 214, 16, Component.m_237113_("Inside message"));
        this.alertInsideMessageBox.m_94199_(160);
        this.alertInsideMessageBox.m_94144_(this.alertInsideMessage == null || this.alertInsideMessage.isBlank() ? "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s" : this.alertInsideMessage);
        this.m_142416_(this.alertInsideMessageBox);
        this.registerAlertWidget(this.alertInsideMessageBox);

        // Saves and closes. Closing does not save, so edits in the boxes are lost when Voltar is
        // used instead.
        this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_("Salvar"), button -> {
            this.syncAlertConfig();
            this.setAlertMenuOpen(false);
        }).m_252987_(alertX + 18, alertY + 224, 96, 20).m_253136_()));

        this.registerAlertWidget(this.m_142416_(Button.m_253074_(Component.m_237113_("Voltar"), button -> this.setAlertMenuOpen(false))
            .m_252987_(alertX + 126, alertY + 224, 96, 20).m_253136_()));
        // alertMenuOpen is still false here, so this hides every alert widget just registered.
        this.refreshAlertMenuWidgets();

        int accessX = x + LEFT_PANEL_WIDTH + 22;
        int accessY = y + 74;
        this.accessWhitelistBox = new EditBox(this.f_96547_, accessX + 18, accessY + 86, 214, 18, Component.m_237113_("Whitelist"));
        this.accessWhitelistBox.m_94199_(512);
        // Prefilled from the block entity. setAccessMenuOpen reloads it on each open, so unsaved
        // edits are lost.
        this.accessWhitelistBox.m_94144_(this.f_97732_.blockEntity.getTerminalWhitelistText());
        this.m_142416_(this.accessWhitelistBox);
        this.registerAccessWidget(this.accessWhitelistBox);

        this.accessSaveButton = this.registerAccessWidget(this.m_142416_(Button.m_253074_(Component.m_237113_("Salvar whitelist"), button -> this.syncAccessList())
            .m_252987_(accessX + 18, accessY + 118, 104, 20).m_253136_()));
        this.registerAccessWidget(this.m_142416_(Button.m_253074_(Component.m_237113_("Voltar"), button -> this.setAccessMenuOpen(false))
            .m_252987_(accessX + 134, accessY + 118, 98, 20).m_253136_()));
        this.refreshAccessMenuWidgets();

        this.m_142416_(Button.m_253074_(Component.m_237113_("Lancar"), button -> this.requestLaunchSelected())
            .m_252987_(x + 18, y + 292, 114, 22).m_253136_());
        // Anchored to the right panel's left edge, so it moves with RIGHT_PANEL_WIDTH.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Acesso"), button -> this.setAccessMenuOpen(true))
            .m_252987_(x + this.f_97726_ - RIGHT_PANEL_WIDTH + 92, y + 276, 54, 16).m_253136_());

        // The P, H and N buttons flip only the filter flags. refreshLocalEntityCaches notices the
        // difference from the cached flags and rebuilds.
        this.m_142416_(Button.m_253074_(Component.m_237113_("P"), button -> this.showPlayers = !this.showPlayers)
            .m_252987_(x + 404, y + 292, 24, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("H"), button -> this.showHostile = !this.showHostile)
            .m_252987_(x + 434, y + 292, 24, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("N"), button -> this.showPassive = !this.showPassive)
            .m_252987_(x + 464, y + 292, 24, 20).m_253136_());
        // Changing warhead mode closes any open confirmation, because only the block mode asks for
        // one and the dialog text no longer matches. The new mode is sent to the server at once.
        this.warheadModeButton = this.m_142416_(Button.m_253074_(Component.m_237113_(this.warheadModeLabel()), button -> {
            this.damageOnlyWarhead = !this.damageOnlyWarhead;
            button.m_93666_(Component.m_237113_(this.warheadModeLabel()));
            this.closeLaunchConfirmation();
            this.syncConfig();
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }).m_252987_(x + 500, y + 292, 46, 20).m_253136_());

        this.confirmLaunchButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Confirmar"), button -> this.confirmLaunchSelected())
            .m_252987_(x + 228, y + 218, 76, 20).m_253136_());
        this.cancelLaunchButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Cancelar"), button -> this.closeLaunchConfirmation())
            .m_252987_(x + 314, y + 218, 76, 20).m_253136_());
        // Hides the confirmation buttons until requestLaunchSelected opens the dialog.
        this.refreshLaunchConfirmationWidgets();

        // Sent on every open. It also normalises an empty network ID to "1" and an out-of-range
        // radius to its clamp.
        this.syncConfig();
        this.requestRadarTargetSync();
    }

    /**
     * Returns the widget so that creation, registration and field assignment can be written as one
     * expression.
     */
    private <T extends AbstractWidget> T registerAlertWidget(T widget) {
        this.alertMenuWidgets.add(widget);
        return widget;
    }

    private <T extends AbstractWidget> T registerAccessWidget(T widget) {
        this.accessMenuWidgets.add(widget);
        return widget;
    }

    /**
     * The two menus are mutually exclusive: opening the alert menu closes the access menu. Closing
     * the alert menu passes false to m_93692_ on every alert box before the widgets are hidden.
     */
    private void setAlertMenuOpen(boolean open) {
        this.alertMenuOpen = open;
        if (open) {
            this.setAccessMenuOpen(false);
        }
        if (!open) {
            this.alertRadiusBox.m_93692_(false);
            this.alertWarningRadiusBox.m_93692_(false);
            this.alertFilterBox.m_93692_(false);
            this.alertDelayBox.m_93692_(false);
            this.radarDefenseBox.m_93692_(false);
            this.alertBatteryBox.m_93692_(false);
            this.alertWarningMessageBox.m_93692_(false);
            this.alertInsideMessageBox.m_93692_(false);
        }
        this.refreshAlertMenuWidgets();
    }

    /**
     * Opening sets the alert flag directly and refreshes, rather than calling
     * setAlertMenuOpen(false), so the alert boxes are not touched. The whitelist box gets m_93692_
     * with the player's edit right. The null checks allow a call before m_7856_ has created the
     * box.
     */
    private void setAccessMenuOpen(boolean open) {
        this.accessMenuOpen = open;
        if (open) {
            this.alertMenuOpen = false;
            this.refreshAlertMenuWidgets();
            if (this.accessWhitelistBox != null) {
                this.accessWhitelistBox.m_94144_(this.f_97732_.blockEntity.getTerminalWhitelistText());
                this.accessWhitelistBox.m_93692_(this.canCurrentPlayerEditAccessList());
            }
        } else if (this.accessWhitelistBox != null) {
            this.accessWhitelistBox.m_93692_(false);
        }
        this.refreshAccessMenuWidgets();
    }

    /**
     * Applies alertMenuOpen to both flags of every registered alert widget, then rewrites each
     * toggle label from the current state. The null checks let it run before all buttons exist.
     */
    private void refreshAlertMenuWidgets() {
        for (AbstractWidget widget : this.alertMenuWidgets) {
            widget.f_93624_ = this.alertMenuOpen;
            widget.f_93623_ = this.alertMenuOpen;
        }
        if (this.alertAutoButton != null) {
            this.alertAutoButton.m_93666_(Component.m_237113_(this.alertAutoLaunch ? "Auto" : "Manual"));
        }
        if (this.alertPetsButton != null) {
            this.alertPetsButton.m_93666_(Component.m_237113_(this.alertIgnoreTamedPets ? "Pets ON" : "Pets OFF"));
        }
        if (this.alertModeButton != null) {
            this.alertModeButton.m_93666_(Component.m_237113_(this.alertBlacklist ? "Blacklist" : "Whitelist"));
        }
        if (this.alertEnableButton != null) {
            this.alertEnableButton.m_93666_(Component.m_237113_(this.alertEnabled ? "Ligada" : "Desligada"));
        }
        if (this.alertPlaceButton != null) {
            this.alertPlaceButton.m_93666_(Component.m_237113_(this.placingAlertArea ? "Clique no mapa" : "Colocar no mapa"));
        }
        if (this.alertCenterButton != null) {
            this.alertCenterButton.m_93666_(Component.m_237113_(this.alertUseRadarCenter ? "Centro dinamico" : "Radar centro"));
        }
    }

    /**
     * Every access widget follows accessMenuOpen for f_93624_. f_93623_ is also gated by edit
     * rights for the whitelist box and the save button, so a non-owner still has a working Voltar.
     */
    private void refreshAccessMenuWidgets() {
        boolean owner = this.canCurrentPlayerEditAccessList();
        for (AbstractWidget widget : this.accessMenuWidgets) {
            widget.f_93624_ = this.accessMenuOpen;
            widget.f_93623_ = this.accessMenuOpen && (owner || widget != this.accessWhitelistBox && widget != this.accessSaveButton);
        }
        if (this.accessSaveButton != null) {
            this.accessSaveButton.f_93623_ = this.accessMenuOpen && owner;
        }
    }

    /**
     * True only when a local player exists and the block entity reports that player as owner.
     */
    private boolean isCurrentPlayerOwner() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_97732_.blockEntity.isTerminalOwner(this.f_96541_.f_91074_);
    }

    /**
     * An unowned terminal can be edited by anyone, so the first player to save a list can claim
     * it, as the "primeiro operador" owner text says.
     */
    private boolean canCurrentPlayerEditAccessList() {
        return this.isCurrentPlayerOwner() || !this.f_97732_.blockEntity.hasTerminalOwner();
    }

    /**
     * Keeps only selections still present in the new list. For example, selected {3} with a sync
     * listing batteries 1 and 2 empties the set, and selectDefaultBattery then picks 1.
     */
    public void updateLaunchers(List<SyncLaunchersPacket.LauncherData> list) {
        this.launchers = list;
        Set<Integer> available = new HashSet<>();
        for (SyncLaunchersPacket.LauncherData data : list) {
            available.add(data.batteryId);
        }
        this.selectedBatteryIds.retainAll(available);
        if (this.selectedBatteryIds.isEmpty()) {
            this.selectDefaultBattery(list);
        }
    }

    /**
     * Called from network handling. Syncs that arrive while another screen is open are dropped.
     */
    public static void handleLauncherSync(List<SyncLaunchersPacket.LauncherData> list) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen radar) {
            radar.updateLaunchers(list);
        }
    }

    /**
     * Copies the incoming lists and turns null into an empty list, so the renderers and hit tests
     * can iterate without checks.
     */
    public void updateRemoteRadarTargets(List<SyncRadarPacket.PlayerTargetData> players, List<SyncRadarPacket.MobTargetData> mobs) {
        this.remotePlayerTargets = players == null ? new ArrayList<>() : new ArrayList<>(players);
        this.remoteMobTargets = mobs == null ? new ArrayList<>() : new ArrayList<>(mobs);
    }

    /**
     * Delivers server targets only when the open screen is a RadarScreen. Nothing checks which
     * radar they were requested for.
     */
    public static void handleRadarTargetSync(List<SyncRadarPacket.PlayerTargetData> players, List<SyncRadarPacket.MobTargetData> mobs) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen radar) {
            radar.updateRemoteRadarTargets(players, mobs);
        }
    }

    /**
     * Every 20 ticks it asks the server for targets again. The counter lives on this screen, so a
     * reopened screen starts from zero, and m_7856_ sends the first request.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (++this.radarTargetSyncTicks >= 20) {
            this.radarTargetSyncTicks = 0;
            this.requestRadarTargetSync();
        }
    }

    private void requestRadarTargetSync() {
        ModMessages.sendToServer(new RequestRadarTargetsPacket(this.f_97732_.blockEntity.m_58899_()));
    }

    /**
     * Picks battery 1 if the list has it, otherwise the first listed launcher. An empty list
     * leaves nothing selected, and launching stays disabled.
     */
    private void selectDefaultBattery(List<SyncLaunchersPacket.LauncherData> list) {
        this.selectedBatteryIds.clear();
        if (list.isEmpty()) {
            return;
        }
        SyncLaunchersPacket.LauncherData selected = list.get(0);
        for (SyncLaunchersPacket.LauncherData data : list) {
            if (data.batteryId == 1) {
                selected = data;
                break;
            }
        }
        this.selectedBatteryIds.add(selected.batteryId);
    }

    /**
     * Scrolling inside the disc changes the range in steps of 50 below 500 and 100 from 500 up.
     * Scrolling up zooms in. For example, 450 goes to 400, and 500 goes down to 600, clamped to
     * 100..10000. The new radius then differs from terrainTextureRadius, so the next frame
     * rebuilds the texture.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.isInsideRadar(mouseX, mouseY)) {
            int step = this.currentRadius < 500 ? 50 : 100;
            this.currentRadius = Mth.m_14045_(this.currentRadius + (delta > 0.0 ? -step : step), 100, 10000);
            this.radiusBox.m_94144_(String.valueOf(this.currentRadius));
            this.syncConfig();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * While any edit box is focused, every key except code 256 goes only to that box and is
     * reported handled, so the superclass never acts on typed keys. Code 256 is passed to the
     * superclass instead.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        EditBox focusedBox = this.focusedEditBox();
        if (focusedBox != null) {
            if (keyCode == 256) {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
            focusedBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Characters go only to the focused box, for the same reason as in m_7933_.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        EditBox focusedBox = this.focusedEditBox();
        if (focusedBox != null) {
            focusedBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Checks the boxes in a fixed order and returns the first one whose m_93696_ reports true.
     * Hidden overlay boxes are included, so the clears in the menu close paths matter here.
     */
    private EditBox focusedEditBox() {
        if (this.networkBox != null && this.networkBox.m_93696_()) {
            return this.networkBox;
        }
        if (this.radiusBox != null && this.radiusBox.m_93696_()) {
            return this.radiusBox;
        }
        if (this.alertRadiusBox != null && this.alertRadiusBox.m_93696_()) {
            return this.alertRadiusBox;
        }
        if (this.alertWarningRadiusBox != null && this.alertWarningRadiusBox.m_93696_()) {
            return this.alertWarningRadiusBox;
        }
        if (this.alertFilterBox != null && this.alertFilterBox.m_93696_()) {
            return this.alertFilterBox;
        }
        if (this.alertDelayBox != null && this.alertDelayBox.m_93696_()) {
            return this.alertDelayBox;
        }
        if (this.radarDefenseBox != null && this.radarDefenseBox.m_93696_()) {
            return this.radarDefenseBox;
        }
        if (this.alertBatteryBox != null && this.alertBatteryBox.m_93696_()) {
            return this.alertBatteryBox;
        }
        if (this.alertWarningMessageBox != null && this.alertWarningMessageBox.m_93696_()) {
            return this.alertWarningMessageBox;
        }
        if (this.alertInsideMessageBox != null && this.alertInsideMessageBox.m_93696_()) {
            return this.alertInsideMessageBox;
        }
        if (this.accessWhitelistBox != null && this.accessWhitelistBox.m_93696_()) {
            return this.accessWhitelistBox;
        }
        return null;
    }

    /**
     * While an overlay is open, map and list clicks are skipped so only widgets react. Otherwise
     * the launcher list, then the target queue, then the disc get the click. A right press records
     * the start and end at the same point, so releasing without moving counts as a point click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.alertMenuOpen || this.accessMenuOpen || this.launchConfirmationOpen) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (this.handleLauncherListClick(mouseX, mouseY)) {
            return true;
        }
        if (this.handleMarkedTargetClick(mouseX, mouseY)) {
            return true;
        }
        if (this.isInsideRadar(mouseX, mouseY)) {
            if (button == 0) {
                this.draggingRadar = true;
                return true;
            }
            if (button == 1) {
                this.selectingRadarArea = true;
                this.selectionStartX = mouseX;
                this.selectionStartY = mouseY;
                this.selectionEndX = mouseX;
                this.selectionEndY = mouseY;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * A right release ends a selection. A drag longer than 8 pixels (squared length over 64)
     * selects or refreshes chunks; a shorter one is a point click. For example, a 5 x 5 drag gives
     * 50, which is a click. A right release without a selection falls through with the other
     * buttons and clears draggingRadar.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 1 && this.selectingRadarArea) {
            this.selectingRadarArea = false;
            this.selectionEndX = mouseX;
            this.selectionEndY = mouseY;
            double dx = this.selectionEndX - this.selectionStartX;
            double dy = this.selectionEndY - this.selectionStartY;
            if (dx * dx + dy * dy > 64.0) {
                if (this.chunkUpdateMode) {
                    this.refreshSelectedChunks();
                } else {
                    this.selectTargetsInRectangle();
                }
                return true;
            }
            return this.handleRadarRightClick(mouseX, mouseY);
        }
        this.draggingRadar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Converts the drag from pixels to blocks. At scale 0.108, 10 pixels moves the map about 92.6
     * blocks. Panning pauses while the cursor is outside the disc, but draggingRadar stays set
     * until release.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingRadar && button == 0 && this.isInsideRadar(mouseX, mouseY)) {
            this.mapOffsetX += dragX / this.radarScale();
            this.mapOffsetY += dragY / this.radarScale();
            return true;
        }
        if (this.selectingRadarArea && button == 1) {
            this.selectionEndX = mouseX;
            this.selectionEndY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The map layers, from terrain to the selection rectangle, are drawn between m_280588_ (given
     * the disc's bounding square) and m_280618_, in back-to-front order. The frame, the side lists
     * and the overlay panels come after. Overlay texts are drawn later, in m_88315_.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int x = this.f_97735_;
        int y = this.f_97736_;
        graphics.m_280024_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, -234419182, -266984929);
        graphics.m_280024_(x + 2, y + 2, x + PANEL_WIDTH - 2, y + 38, -736086464, 1613220024);
        this.renderGlassPanel(graphics, x + 8, y + 8, LEFT_PANEL_WIDTH - 8, PANEL_HEIGHT - 16, 1510412310, 2048813426);
        this.renderGlassPanel(graphics, x + PANEL_WIDTH - RIGHT_PANEL_WIDTH, y + 8, RIGHT_PANEL_WIDTH - 8, PANEL_HEIGHT - 16, 1342640150, 1780377970);
        this.renderGlassPanel(graphics, this.radarCenterX() - RADAR_RADIUS - 10, this.radarCenterY() - RADAR_RADIUS - 10, RADAR_RADIUS * 2 + 20, RADAR_RADIUS * 2 + 20, 570690061, 1078392014);
        graphics.m_280637_(x, y, PANEL_WIDTH, PANEL_HEIGHT, -10292528);
        graphics.m_280509_(x + 12, y + 36, x + PANEL_WIDTH - 12, y + 37, 1718943714);

        graphics.m_280588_(this.radarCenterX() - RADAR_RADIUS, this.radarCenterY() - RADAR_RADIUS, this.radarCenterX() + RADAR_RADIUS, this.radarCenterY() + RADAR_RADIUS);
        this.renderTerrainMap(graphics);
        this.renderGrid(graphics);
        this.renderAlertArea(graphics);
        this.renderMarkedBlastZones(graphics);
        this.renderMissiles(graphics);
        this.renderTargets(graphics, mouseX, mouseY);
        this.renderLaunchers(graphics);
        this.renderMarkedPositions(graphics);
        this.renderSelectionRectangle(graphics);
        graphics.m_280618_();
        this.renderRadarFrame(graphics);
        this.renderLauncherList(graphics, mouseX, mouseY);
        this.renderMarkedTargetsPanel(graphics, mouseX, mouseY);
        if (this.alertMenuOpen) {
            this.renderAlertConfigPanel(graphics);
        }
        if (this.accessMenuOpen) {
            this.renderAccessConfigPanel(graphics);
        }
        if (this.launchConfirmationOpen) {
            this.renderLaunchConfirmationPanel(graphics);
        }
    }

    /**
     * Slides the last texture by the pixel difference between the current and built pan offsets.
     * It resamples when there is no texture yet, the radius changed, the slide exceeds 48 pixels
     * with the 3-tick limit met, or the archive version moved with the 20-tick limit met. For
     * example, at scale 0.108 a 500-block pan is 54 pixels, which is past 48. The shifts are
     * recomputed after a rebuild and come out as zero.
     */
    private void renderTerrainMap(GuiGraphics graphics) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }

        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        long archiveVersion = RadarTerrainArchive.archiveVersion();
        int textureShiftX = (int) Math.round((this.mapOffsetX - this.terrainTextureOffsetX) * scale);
        int textureShiftY = (int) Math.round((this.mapOffsetY - this.terrainTextureOffsetY) * scale);
        boolean archiveChanged = archiveVersion != this.terrainTextureArchiveVersion
            && this.f_96541_.f_91073_.m_46467_() - this.lastTerrainTextureBuildTick >= TERRAIN_ARCHIVE_REFRESH_TICKS;
        boolean canRebuildThisTick = this.f_96541_.f_91073_.m_46467_() - this.lastTerrainTextureBuildTick >= TERRAIN_REBUILD_MIN_INTERVAL_TICKS;
        boolean textureShiftExceeded = Math.abs(textureShiftX) > TERRAIN_REBUILD_SHIFT_PIXELS || Math.abs(textureShiftY) > TERRAIN_REBUILD_SHIFT_PIXELS;
        boolean needsRebuild = this.terrainTextureLocation == null
            || this.terrainTextureRadius != this.currentRadius
            || textureShiftExceeded && canRebuildThisTick
            || archiveChanged;

        if (needsRebuild) {
            this.rebuildTerrainTexture(archiveVersion);
            textureShiftX = (int) Math.round((this.mapOffsetX - this.terrainTextureOffsetX) * scale);
            textureShiftY = (int) Math.round((this.mapOffsetY - this.terrainTextureOffsetY) * scale);
        }

        // Without a texture (no level, or creation failed) the disc is filled with a flat colour
        // instead.
        if (this.terrainTextureLocation == null) {
            graphics.m_280509_(cx - RADAR_RADIUS, cy - RADAR_RADIUS, cx + RADAR_RADIUS, cy + RADAR_RADIUS, -15919843);
            return;
        }

        // Places the texture's top-left corner so its centre sits on the disc centre plus the
        // slide.
        int drawX = cx - RADAR_RADIUS - TERRAIN_TEXTURE_PADDING + textureShiftX;
        int drawY = cy - RADAR_RADIUS - TERRAIN_TEXTURE_PADDING + textureShiftY;
        graphics.m_280163_(this.terrainTextureLocation, drawX, drawY, 0.0f, 0.0f,
            TERRAIN_TEXTURE_SIZE, TERRAIN_TEXTURE_SIZE, TERRAIN_TEXTURE_SIZE, TERRAIN_TEXTURE_SIZE);
    }

    /**
     * Resamples every texture pixel from RadarTerrainArchive for the current radius and offset.
     * The build state is recorded before the loop, so both rate limits count from this frame. The
     * passed archiveVersion is not stored; the version is read again after sampling.
     */
    private void rebuildTerrainTexture(long archiveVersion) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }
        this.ensureTerrainTexture();
        if (this.terrainImage == null || this.terrainTexture == null) {
            return;
        }

        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        this.terrainTextureRadius = this.currentRadius;
        this.terrainTextureOffsetX = this.mapOffsetX;
        this.terrainTextureOffsetY = this.mapOffsetY;
        this.lastTerrainTextureBuildTick = this.f_96541_.f_91073_.m_46467_();
        int half = TERRAIN_TEXTURE_SIZE / 2;
        int knownPixels = 0;

        // Pixel (texX, texY) maps to world radarX + (texX - 156) / scale - offsetX. For example,
        // at scale 0.108 with no offset, pixel 166 lies about 92.6 blocks east of the radar.
        for (int texY = 0; texY < TERRAIN_TEXTURE_SIZE; texY++) {
            double py = texY - half;
            for (int texX = 0; texX < TERRAIN_TEXTURE_SIZE; texX++) {
                double px = texX - half;
                int worldX = Mth.m_14107_(radarX + px / scale - this.terrainTextureOffsetX);
                int worldZ = Mth.m_14107_(radarZ + py / scale - this.terrainTextureOffsetY);
                RadarTerrainArchive.TerrainSample sample = RadarTerrainArchive.sampleColorAt(this.f_96541_.f_91073_, worldX, worldZ, samplePos);
                if (sample.known()) {
                    knownPixels++;
                }
                this.terrainImage.m_84988_(texX, texY, toNativeRgba(sample.argb()));
            }
        }

        // For example, 48672 known pixels out of 312 * 312 = 97344 gives 50.
        this.terrainCoveragePercent = Math.round((knownPixels * 100.0f) / (TERRAIN_TEXTURE_SIZE * TERRAIN_TEXTURE_SIZE));
        // The pixels are written into terrainImage first, then m_117985_ is called on the texture
        // that wraps it.
        this.terrainTexture.m_117985_();
        this.terrainTextureArchiveVersion = RadarTerrainArchive.archiveVersion();
    }

    /**
     * Creates the image and texture once per screen. The registered name includes this instance's
     * identity hash, so each open screen gets its own location. m_7861_ releases it and clears the
     * fields.
     */
    private void ensureTerrainTexture() {
        if (this.terrainTexture != null || this.f_96541_ == null) {
            return;
        }
        this.terrainImage = new NativeImage(NativeImage.Format.RGBA, TERRAIN_TEXTURE_SIZE, TERRAIN_TEXTURE_SIZE, false);
        this.terrainTexture = new DynamicTexture(this.terrainImage);
        this.terrainTextureLocation = this.f_96541_.m_91097_().m_118490_(
            "guidedmissiles_radar_" + System.identityHashCode(this),
            this.terrainTexture
        );
    }

    // Swaps the red and blue channels so ARGB colours match the native image pixel layout.
    private static int toNativeRgba(int argb) {
        // Keeps alpha and green and swaps the red and blue bytes. For example, 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >> 16) | ((argb & 0x000000FF) << 16);
    }

    /**
     * The grid step is a quarter of the range, rounded down to a multiple of 50 blocks, with a
     * minimum of 50 blocks and 12 pixels. For example, range 1000 gives 250 blocks, about 27
     * pixels, and range 100 gives 50 blocks, 54 pixels. floorMod of the pan keeps the lines moving
     * with the map.
     */
    private void renderGrid(GuiGraphics graphics) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        int step = Math.max(50, (this.currentRadius / 4) / 50 * 50);
        int pixelStep = Math.max(12, (int) Math.round(step * scale));
        int shiftX = Math.floorMod((int) Math.round(this.mapOffsetX * scale), pixelStep);
        int shiftY = Math.floorMod((int) Math.round(this.mapOffsetY * scale), pixelStep);

        for (int offset = -RADAR_RADIUS; offset <= RADAR_RADIUS; offset += pixelStep) {
            graphics.m_280509_(cx - RADAR_RADIUS, cy + offset + shiftY, cx + RADAR_RADIUS, cy + offset + shiftY + 1, 405927894);
            graphics.m_280509_(cx + offset + shiftX, cy - RADAR_RADIUS, cx + offset + shiftX + 1, cy + RADAR_RADIUS, 405927894);
        }
    }

    private void renderRadarSweep(GuiGraphics graphics, float partialTick) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }
        double scale = this.radarScale();
        int radarX = this.radarCenterX() + (int) Math.round(this.mapOffsetX * scale);
        int radarY = this.radarCenterY() + (int) Math.round(this.mapOffsetY * scale);
        int scanRadius = Math.min(RADAR_RADIUS - 3, Math.max(5, (int) Math.round(300.0 * scale)));
        long gameTime = this.f_96541_.f_91073_.m_46467_();
        double angle = (gameTime + partialTick) * 0.105;

        this.drawCircleClipped(graphics, radarX, radarY, scanRadius, 1716060128);
        this.drawCircleClipped(graphics, radarX, radarY, Math.max(2, scanRadius / 2), 860422112);

        if (this.insideRadarCircle(radarX, radarY)) {
            this.fillCircle(graphics, radarX, radarY, 4, -9437200);
            this.fillCircle(graphics, radarX, radarY, 2, 0xFFFFFFFF);
        }

        for (int trail = 0; trail < 5; trail++) {
            double trailAngle = angle - trail * 0.105;
            int alpha = 170 - trail * 28;
            int color = (Math.max(34, alpha) << 24) | 0x48FFE0;
            int endX = radarX + (int) Math.round(Math.cos(trailAngle) * scanRadius);
            int endY = radarY + (int) Math.round(Math.sin(trailAngle) * scanRadius);
            this.drawLine(graphics, radarX, radarY, endX, endY, color);
        }
    }

    /**
     * Plots 90 single pixels, one every 4 degrees, and skips any that fall outside the disc. Large
     * circles therefore appear dotted.
     */
    private void drawCircleClipped(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int angle = 0; angle < 360; angle += 4) {
            double radians = Math.toRadians(angle);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            if (this.insideRadarCircle(px, py)) {
                graphics.m_280509_(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Fills row spans clamped to the disc's bounding square, not to the disc itself, so corners of
     * a large area can spill slightly beyond the rim.
     */
    private void fillCircleClipped(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int minY = Math.max(centerY - radius, this.radarCenterY() - RADAR_RADIUS);
        int maxY = Math.min(centerY + radius, this.radarCenterY() + RADAR_RADIUS);
        for (int y = minY; y <= maxY; y++) {
            int dy = y - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0, radius * radius - dy * dy));
            int minX = Math.max(centerX - halfWidth, this.radarCenterX() - RADAR_RADIUS);
            int maxX = Math.min(centerX + halfWidth, this.radarCenterX() + RADAR_RADIUS);
            graphics.m_280509_(minX, y, maxX + 1, y + 1, color);
        }
    }

    /**
     * Refreshes the caches and prunes dead locks, then draws local targets truncated to pixels.
     * Players more than 20 blocks under the surface use a separate colour. A lock overrides the
     * type colour and enlarges the dot. A name appears when the target is locked or the cursor is
     * within 5 pixels. Remote players and mobs are drawn after.
     */
    private void renderTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        this.collectTargets();
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;

        for (LivingEntity target : this.targets) {
            double dx = target.m_20185_() - radarX + this.mapOffsetX;
            double dz = target.m_20189_() - radarZ + this.mapOffsetY;
            int px = cx + (int) (dx * scale);
            int pz = cy + (int) (dz * scale);
            if (!this.insideRadarCircle(px, pz)) {
                continue;
            }
            boolean selected = this.lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.m_20148_()));
            int color;
            if (target instanceof Player) {
                color = this.undergroundDepth(target) > 20.0 ? -15451242 : -9443073;
            } else if (target instanceof Enemy) {
                color = -39579;
            } else {
                color = -8061030;
            }
            if (selected) {
                color = -10153;
            }
            this.fillCircle(graphics, px, pz, selected ? 4 : 3, color);
            if (selected || Math.abs(mouseX - px) < 5 && Math.abs(mouseY - pz) < 5) {
                graphics.m_280056_(this.f_96547_, target.m_5446_().getString(), px + 6, pz - 5, 0xFFFFFFFF, true);
            }
        }
        this.renderRemotePlayerTargets(graphics, mouseX, mouseY);
        this.renderRemoteMobTargets(graphics, mouseX, mouseY);
    }

    /**
     * Skips IDs already displayed locally. Off-map players are pinned to the rim with a more
     * transparent colour and a cross. Their label adds the horizontal distance from the radar; for
     * example, dx 300 and dz 400 reads "500m".
     */
    private void renderRemotePlayerTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!this.showPlayers || this.remotePlayerTargets.isEmpty()) {
            return;
        }
        Vec3 radarCenter = this.radarWorldCenter();
        for (SyncRadarPacket.PlayerTargetData target : this.remotePlayerTargets) {
            if (this.hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), true);
            boolean selected = this.lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.id()));
            int baseColor = target.deepUnderground() ? -15451242 : -9443073;
            int color = selected ? -10153 : (marker.inside ? baseColor : (0xAA000000 | (baseColor & 0x00FFFFFF)));
            this.fillCircle(graphics, marker.x, marker.y, selected ? 4 : 3, color);
            if (!marker.inside) {
                graphics.m_280509_(marker.x - 1, marker.y - 7, marker.x + 2, marker.y + 8, color);
                graphics.m_280509_(marker.x - 7, marker.y - 1, marker.x + 8, marker.y + 2, color);
            }
            boolean hovered = Math.abs(mouseX - marker.x) <= 6 && Math.abs(mouseY - marker.y) <= 6;
            if (selected || hovered) {
                String label = target.name();
                if (!marker.inside) {
                    double dx = target.x() - radarCenter.f_82479_;
                    double dz = target.z() - radarCenter.f_82481_;
                    label += " " + Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
                }
                graphics.m_280056_(this.f_96547_, label, marker.x + 6, marker.y - 5, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Remote mobs with kind 2 take the hostile colour and the hostile filter; every other kind
     * counts as passive. Pinning and labels work as for remote players, with a smaller cross.
     */
    private void renderRemoteMobTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.remoteMobTargets.isEmpty()) {
            return;
        }
        Vec3 radarCenter = this.radarWorldCenter();
        for (SyncRadarPacket.MobTargetData target : this.remoteMobTargets) {
            if (this.hasLocalTarget(target.id()) || !this.shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), true);
            boolean selected = this.lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.id()));
            int baseColor = target.kind() == 2 ? -39579 : -8061030;
            int color = selected ? -10153 : (marker.inside ? baseColor : (0x99000000 | (baseColor & 0x00FFFFFF)));
            this.fillCircle(graphics, marker.x, marker.y, selected ? 4 : 3, color);
            if (!marker.inside) {
                graphics.m_280509_(marker.x - 1, marker.y - 6, marker.x + 2, marker.y + 7, color);
                graphics.m_280509_(marker.x - 6, marker.y - 1, marker.x + 7, marker.y + 2, color);
            }
            boolean hovered = Math.abs(mouseX - marker.x) <= 6 && Math.abs(mouseY - marker.y) <= 6;
            if (selected || hovered) {
                String label = target.name();
                if (!marker.inside) {
                    double dx = target.x() - radarCenter.f_82479_;
                    double dz = target.z() - radarCenter.f_82481_;
                    label += " " + Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
                }
                graphics.m_280056_(this.f_96547_, label, marker.x + 6, marker.y - 5, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Draws server telemetry tracks first and records their IDs. A local MissileEntity is drawn
     * only when its m_19879_ is not among them, so a missile present in both sources appears once.
     * The tail points 8 pixels opposite the horizontal motion and is omitted when the missile is
     * nearly still.
     */
    private void renderMissiles(GuiGraphics graphics) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }
        this.refreshLocalEntityCaches(false);

        List<RadarMissileTelemetry.TrackView> telemetryTracks = RadarMissileTelemetry.tracks();
        Set<Integer> renderedTelemetry = new HashSet<>();
        for (RadarMissileTelemetry.TrackView track : telemetryTracks) {
            renderedTelemetry.add(track.data().id());
            this.renderMissileTrack(graphics, track);
        }

        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (MissileEntity missile : this.localMissiles) {
            if (renderedTelemetry.contains(missile.m_19879_())) {
                continue;
            }
            int px = cx + (int) ((missile.m_20185_() - radarX + this.mapOffsetX) * scale);
            int pz = cy + (int) ((missile.m_20189_() - radarZ + this.mapOffsetY) * scale);
            if (!this.insideRadarCircle(px, pz)) {
                continue;
            }
            double motionX = missile.m_20184_().f_82479_;
            double motionZ = missile.m_20184_().f_82481_;
            double length = Math.sqrt(motionX * motionX + motionZ * motionZ);
            int tailX = px;
            int tailZ = pz;
            if (length > 0.001) {
                tailX = px - (int) Math.round(motionX / length * 8.0);
                tailZ = pz - (int) Math.round(motionZ / length * 8.0);
            }
            this.drawLine(graphics, tailX, tailZ, px, pz, -1140880896);
            this.fillCircle(graphics, px, pz, 5, 1157607964);
            this.fillCircle(graphics, px, pz, 3, missile.isTerminalPhase() ? -47816 : -10153);
            this.fillCircle(graphics, px, pz, 1, 0xFFFFFFFF);
        }
    }

    /**
     * Draws each history segment when either end is inside the disc, so a track entering from
     * off-map still shows. The impact marker is drawn even when the missile itself is off-map. The
     * missile, its 9-pixel tail and its ETA only when inside.
     */
    private void renderMissileTrack(GuiGraphics graphics, RadarMissileTelemetry.TrackView track) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;

        Vec3 previous = null;
        for (Vec3 point : track.history()) {
            if (previous != null) {
                int x0 = cx + (int) ((previous.f_82479_ - radarX + this.mapOffsetX) * scale);
                int z0 = cy + (int) ((previous.f_82481_ - radarZ + this.mapOffsetY) * scale);
                int x1 = cx + (int) ((point.f_82479_ - radarX + this.mapOffsetX) * scale);
                int z1 = cy + (int) ((point.f_82481_ - radarZ + this.mapOffsetY) * scale);
                if (this.insideRadarCircle(x0, z0) || this.insideRadarCircle(x1, z1)) {
                    this.drawLine(graphics, x0, z0, x1, z1, 1728027169);
                }
            }
            previous = point;
        }

        SyncMissilesPacket.MissileData data = track.data();
        if (data.hasImpact()) {
            this.renderImpactMarker(graphics, data.impactX(), data.impactZ(), data.tier(), data.impactTicks());
        }

        int px = cx + (int) ((data.x() - radarX + this.mapOffsetX) * scale);
        int pz = cy + (int) ((data.z() - radarZ + this.mapOffsetY) * scale);
        if (!this.insideRadarCircle(px, pz)) {
            return;
        }
        double length = Math.sqrt(data.motionX() * data.motionX() + data.motionZ() * data.motionZ());
        int tailX = px;
        int tailZ = pz;
        if (length > 0.001) {
            tailX = px - (int) Math.round(data.motionX() / length * 9.0);
            tailZ = pz - (int) Math.round(data.motionZ() / length * 9.0);
        }
        this.drawLine(graphics, tailX, tailZ, px, pz, -855668224);
        this.fillCircle(graphics, px, pz, 6, 1291825692);
        this.fillCircle(graphics, px, pz, 3, data.terminal() ? -47816 : -10153);
        this.fillCircle(graphics, px, pz, 1, 0xFFFFFFFF);
        String eta = "ETA " + RadarMissileTelemetry.formatEta(data.impactTicks());
        graphics.m_280056_(this.f_96547_, eta, px + 8, pz + 5, data.terminal() ? -36520 : -10153, true);
    }

    /**
     * Launchers come from synced world coordinates. Selected batteries get a bright centre and
     * outline.
     */
    private void renderLaunchers(GuiGraphics graphics) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (SyncLaunchersPacket.LauncherData data : this.launchers) {
            Vec3 launcherCenter = this.launcherWorldCenter(data);
            double dx = launcherCenter.f_82479_ - radarX + this.mapOffsetX;
            double dz = launcherCenter.f_82481_ - radarZ + this.mapOffsetY;
            int px = cx + (int) (dx * scale);
            int pz = cy + (int) (dz * scale);
            if (!this.insideRadarCircle(px, pz)) {
                continue;
            }
            int inner = this.selectedBatteryIds.contains(data.batteryId) ? 0xFFFFFFFF : -9141876;
            int outline = this.selectedBatteryIds.contains(data.batteryId) ? -10364929 : -12036250;
            this.fillCircle(graphics, px, pz, 4, outline);
            this.fillCircle(graphics, px, pz, 2, inner);
        }
    }

    /**
     * Draws a crosshair at every lock's stored position. Entity locks store their position at lock
     * time, so their crosshair stays there while the target dot moves.
     */
    private void renderMarkedPositions(GuiGraphics graphics) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (LockedTarget lock : this.lockedTargets) {
            if (lock.targetPos == null) {
                continue;
            }
            int px = cx + (int) ((lock.targetPos.f_82479_ - radarX + this.mapOffsetX) * scale);
            int pz = cy + (int) ((lock.targetPos.f_82481_ - radarZ + this.mapOffsetY) * scale);
            if (!this.insideRadarCircle(px, pz)) {
                continue;
            }
            this.fillCircle(graphics, px, pz, 6, 956291159);
            this.fillCircle(graphics, px, pz, 2, -10153);
            graphics.m_280509_(px - 1, pz - 8, px + 1, pz + 9, -1426073513);
            graphics.m_280509_(px - 8, pz - 1, px + 9, pz + 1, -1426073513);
        }
    }

    /**
     * Cycles lock order through the selected launchers to choose each zone's tier. For example,
     * launchers of tier 3 and 5 with three locks draw tiers 3, 5 and 3. Locks with no resolvable
     * position do not advance the index.
     */
    private void renderMarkedBlastZones(GuiGraphics graphics) {
        if (this.lockedTargets.isEmpty()) {
            return;
        }

        List<SyncLaunchersPacket.LauncherData> selectedLaunchers = this.selectedLaunchersInLaunchOrder();
        int launchIndex = 0;
        for (LockedTarget lock : this.lockedTargets) {
            Vec3 target = this.resolveLockTargetPosition(lock);
            if (target == null) {
                continue;
            }
            int tier = this.tierForLaunchIndex(selectedLaunchers, launchIndex++);
            this.renderBlastZones(graphics, target.f_82479_, target.f_82481_, tier, false);
        }
    }

    /**
     * Draws the light damage, lethal and destruction radii as dotted rings, each at least 2
     * pixels. The lethal ring's colour depends on instantKillTier. The centre dot and the optional
     * label appear only when the point is inside the disc.
     */
    private void renderBlastZones(GuiGraphics graphics, double worldX, double worldZ, int tier, boolean label) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        int px = cx + (int) ((worldX - radarCenter.f_82479_ + this.mapOffsetX) * scale);
        int pz = cy + (int) ((worldZ - radarCenter.f_82481_ + this.mapOffsetY) * scale);
        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(tier);

        int lightRadiusPx = Math.max(2, (int) Math.round(profile.lightDamageRadius() * scale));
        int lethalRadiusPx = Math.max(2, (int) Math.round(profile.lethalRadius() * scale));
        int destructionRadiusPx = Math.max(2, (int) Math.round(profile.destructionRadius() * scale));
        int lethalColor = profile.instantKillTier() ? -1426115532 : -1426089165;

        this.drawCircleClipped(graphics, px, pz, lightRadiusPx, -1996494982);
        this.drawCircleClipped(graphics, px, pz, lethalRadiusPx, lethalColor);
        this.drawCircleClipped(graphics, px, pz, destructionRadiusPx, -855668224);
        if (this.insideRadarCircle(px, pz)) {
            this.fillCircle(graphics, px, pz, 2, -30208);
            if (label) {
                String text = this.blastZoneLabel(profile);
                graphics.m_280056_(this.f_96547_, text, px + 8, pz - 21, -10153, true);
            }
        }
    }

    /**
     * Nothing is drawn while the alert is off or the centre cannot be resolved. The warning band
     * is drawn only when it is wider than the forbidden area, then the forbidden area with colours
     * chosen by the block entity's isAlertPowered, plus a half-radius guide ring.
     */
    private void renderAlertArea(GuiGraphics graphics) {
        Vec3 center = this.currentAlertCenterForRender();
        if (!this.alertEnabled || center == null) {
            return;
        }

        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        int px = cx + (int) ((center.f_82479_ - radarCenter.f_82479_ + this.mapOffsetX) * scale);
        int pz = cy + (int) ((center.f_82481_ - radarCenter.f_82481_ + this.mapOffsetY) * scale);
        int radiusPx = Math.max(3, (int) Math.round(this.alertRadius * scale));
        int warningRadiusPx = Math.max(radiusPx, (int) Math.round(this.alertWarningRadius * scale));
        int color = this.f_97732_.blockEntity.isAlertPowered() ? -584151809 : -916994049;
        if (warningRadiusPx > radiusPx) {
            this.fillCircleClipped(graphics, px, pz, warningRadiusPx, 343080928);
            this.drawCircleClipped(graphics, px, pz, warningRadiusPx, -1435303968);
        }
        this.fillCircleClipped(graphics, px, pz, radiusPx, this.f_97732_.blockEntity.isAlertPowered() ? 774802687 : 609732607);
        this.drawCircleClipped(graphics, px, pz, radiusPx, color);
        this.drawCircleClipped(graphics, px, pz, Math.max(2, radiusPx / 2), 1714453503);
        if (this.insideRadarCircle(px, pz)) {
            this.fillCircle(graphics, px, pz, 4, color);
            this.fillCircle(graphics, px, pz, 2, 0xFFFFFFFF);
        }
    }

    /**
     * Draws only the alert panel background. Its labels come from renderAlertConfigText in
     * m_88315_, so the same origin must be kept in both.
     */
    private void renderAlertConfigPanel(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 22;
        int panelY = this.f_97736_ + 74;
        int panelWidth = RIGHT_PANEL_WIDTH + 86;
        int panelHeight = 250;
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -234220522, -233427410);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -9240608);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, 1720647656);
        this.drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 18, -654321577);
    }

    /**
     * Labels sit 10 pixels above the boxes created in m_7856_ at the same origin. The centre line
     * is highlighted when there is no centre and dynamic mode is off.
     */
    private void renderAlertConfigText(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 22;
        int panelY = this.f_97736_ + 74;
        graphics.m_280056_(this.f_96547_, "AREA DE ALERTA", panelX + 18, panelY + 12, -10153, true);
        graphics.m_280056_(this.f_96547_, "Redstone ao detectar invasao; auto dispara se ligado.", panelX + 18, panelY + 26, -4657692, false);
        Vec3 renderedAlertCenter = this.currentAlertCenterForRender();
        String centerText = this.alertUseRadarCenter
            ? "Centro: radar dinamico"
            : (renderedAlertCenter == null
            ? "Centro: nao definido"
            : String.format("Centro: X %.0f  Z %.0f", renderedAlertCenter.f_82479_, renderedAlertCenter.f_82481_));
        graphics.m_280056_(this.f_96547_, centerText, panelX + 18, panelY + 40,
            renderedAlertCenter == null && !this.alertUseRadarCenter ? -34962 : -7405592, false);
        graphics.m_280056_(this.f_96547_, "Proib.", panelX + 18, panelY + 48, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Aviso", panelX + 76, panelY + 48, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Alvos/lista", panelX + 134, panelY + 48, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Delay s", panelX + 18, panelY + 78, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Defesa m", panelX + 82, panelY + 78, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Bat auto", panelX + 146, panelY + 78, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Aviso antes de entrar", panelX + 18, panelY + 156, -7428440, false);
        graphics.m_280056_(this.f_96547_, "Mensagem dentro ({seconds})", panelX + 18, panelY + 186, -7428440, false);
        String petText = this.alertIgnoreTamedPets ? "Pets domados ignorados" : "Pets tambem disparam";
        graphics.m_280056_(this.f_96547_, (this.alertBlacklist ? "Bloqueia lista" : "Permite lista") + " | " + petText, panelX + 18, panelY + 216, -4657692, false);
    }

    /**
     * Draws only the access panel background. Its text is drawn by renderAccessConfigText.
     */
    private void renderAccessConfigPanel(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 22;
        int panelY = this.f_97736_ + 74;
        int panelWidth = RIGHT_PANEL_WIDTH + 78;
        int panelHeight = 158;
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -234221034);
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + 34, -871090109, 1429657527);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -395116576);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, 1720647656);
        this.drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 18, -663552032);
    }

    /**
     * An owner name from the block entity's getTerminalOwnerName is treated as "no owner yet" when
     * blank. The hint line changes with edit rights, and accessStatus shows the last save result
     * or a pending message.
     */
    private void renderAccessConfigText(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 22;
        int panelY = this.f_97736_ + 74;
        String owner = this.f_97732_.blockEntity.getTerminalOwnerName();
        boolean ownerView = this.canCurrentPlayerEditAccessList();
        graphics.m_280056_(this.f_96547_, "ACESSO DO RADAR", panelX + 18, panelY + 12, -9240608, true);
        graphics.m_280056_(this.f_96547_, owner.isBlank() ? "Dono: primeiro operador" : "Dono: " + owner, panelX + 18, panelY + 32, -4657692, false);
        graphics.m_280056_(this.f_96547_, ownerView ? "Digite nomes separados por virgula." : "Somente o dono pode editar.", panelX + 18, panelY + 46, ownerView ? -7405592 : -34962, false);
        graphics.m_280056_(this.f_96547_, "Whitelist", panelX + 18, panelY + 74, -7428440, false);
        if (!this.accessStatus.isBlank()) {
            graphics.m_280056_(this.f_96547_, this.accessStatus, panelX + 18, panelY + 146, -10153, false);
        }
    }

    /**
     * Panel background for the launch confirmation. The Confirmar and Cancelar buttons were placed
     * in m_7856_ to fall inside it.
     */
    private void renderLaunchConfirmationPanel(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 42;
        int panelY = this.f_97736_ + 130;
        int panelWidth = 218;
        int panelHeight = 112;
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -233567992, -232123635);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -30208);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, -1996498857);
        this.drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 16, -385918403);
    }

    /**
     * The summary line is trimmed to 186 pixels, so a long target label is cut rather than
     * overflowing the panel.
     */
    private void renderLaunchConfirmationText(GuiGraphics graphics) {
        int panelX = this.f_97735_ + LEFT_PANEL_WIDTH + 42;
        int panelY = this.f_97736_ + 130;
        graphics.m_280056_(this.f_96547_, "CONFIRMAR LANCAMENTO", panelX + 18, panelY + 13, -10153, true);
        graphics.m_280056_(this.f_96547_, this.trimToWidth(this.launchConfirmationText, 186), panelX + 18, panelY + 36, -3880, false);
        graphics.m_280056_(this.f_96547_, "Este missil vai explodir blocos.", panelX + 18, panelY + 50, -30080, false);
        graphics.m_280056_(this.f_96547_, "Tem certeza que quer lancar?", panelX + 18, panelY + 64, -4657692, false);
    }

    /**
     * The label above the disc shows terrain coverage and the blast summary for the highest
     * selected tier. The impact ETA appears only when telemetry reports a non-negative value. The
     * range text is right-aligned under the disc.
     */
    private void renderRadarFrame(GuiGraphics graphics) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        graphics.m_280637_(cx - RADAR_RADIUS, cy - RADAR_RADIUS, RADAR_RADIUS * 2, RADAR_RADIUS * 2, 1144582099);
        graphics.m_280509_(cx - RADAR_RADIUS, cy, cx + RADAR_RADIUS, cy + 1, 1716322276);
        graphics.m_280509_(cx, cy - RADAR_RADIUS, cx + 1, cy + RADAR_RADIUS, 1716322276);
        this.drawCornerBrackets(graphics, cx - RADAR_RADIUS - 6, cy - RADAR_RADIUS - 6, (RADAR_RADIUS + 6) * 2, (RADAR_RADIUS + 6) * 2, 18, -428671008);
        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(this.selectedWarheadTier());
        String terrainLabel = "CACHE " + this.terrainCoveragePercent + "% | " + this.blastZoneLabel(profile);
        graphics.m_280056_(this.f_96547_, terrainLabel, cx - RADAR_RADIUS + 6, cy - RADAR_RADIUS - 14, -7405592, false);
        int impactTicks = RadarMissileTelemetry.nearestImpactTicks();
        if (impactTicks >= 0) {
            String eta = "IMPACT " + RadarMissileTelemetry.formatEta(impactTicks);
            graphics.m_280056_(this.f_96547_, eta, cx - this.f_96547_.m_92895_(eta) / 2, cy + RADAR_RADIUS + 6, -10153, false);
        }
        graphics.m_280056_(this.f_96547_, this.currentRadius + "m", cx + RADAR_RADIUS - this.f_96547_.m_92895_(this.currentRadius + "m") - 4, cy + RADAR_RADIUS + 6, -2555915, false);
    }

    /**
     * Shows at most 8 launchers on a 24-pixel pitch with 19-pixel rows. handleLauncherListClick
     * repeats this geometry, so both must change together.
     */
    private void renderLauncherList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listX = this.f_97735_ + PANEL_WIDTH - RIGHT_PANEL_WIDTH + 12;
        int listY = this.f_97736_ + 52;
        int listWidth = RIGHT_PANEL_WIDTH - 28;
        graphics.m_280056_(this.f_96547_, "BATTERY NETWORK", listX, this.f_97736_ + 20, -9240608, true);
        graphics.m_280056_(this.f_96547_, "click to choose battery", listX, this.f_97736_ + 34, -7428440, false);

        for (int i = 0; i < Math.min(LIST_ROWS, this.launchers.size()); i++) {
            SyncLaunchersPacket.LauncherData data = this.launchers.get(i);
            int rowY = listY + i * 24;
            boolean hovered = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY <= rowY + 19;
            boolean selected = this.selectedBatteryIds.contains(data.batteryId);
            graphics.m_280509_(listX, rowY, listX + listWidth, rowY + 19, selected ? 1664538551 : (hovered ? 1077698394 : 606089268));
            graphics.m_280637_(listX, rowY, listWidth, 19, selected ? -9240608 : 1431330672);
            this.fillCircle(graphics, listX + 10, rowY + 9, 4, selected ? -10153 : -10063245);
            graphics.m_280056_(this.f_96547_, "#" + data.batteryId, listX + 20, rowY + 6, -10153, false);
            graphics.m_280056_(this.f_96547_, this.trimToWidth(data.customName, listWidth - 56), listX + 48, rowY + 6, -1507336, false);
        }
        // The label names only one battery, even though selectedBatteryIds is a set.
        graphics.m_280056_(this.f_96547_, this.selectedBatteryLabel() + " / " + this.launchers.size() + " linked", listX, this.f_97736_ + 260, -4657692, false);
    }

    /**
     * Shows the first 3 locks on a 10-pixel pitch with the distance from the selected launcher.
     * handleMarkedTargetClick uses the same row boxes to remove a lock.
     */
    private void renderMarkedTargetsPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = this.f_97735_ + 18;
        int panelY = this.f_97736_ + 226;
        int panelWidth = 114;
        int panelHeight = 52;
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 906366226);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, 1785921504);
        graphics.m_280056_(this.f_96547_, "TARGET QUEUE", panelX + 7, panelY + 7, -9240608, true);

        for (int i = 0; i < Math.min(3, this.lockedTargets.size()); i++) {
            LockedTarget target = this.lockedTargets.get(i);
            int rowY = panelY + 22 + i * 10;
            boolean hovered = mouseX >= panelX + 5 && mouseX <= panelX + panelWidth - 5
                && mouseY >= rowY - 1 && mouseY <= rowY + 8;
            graphics.m_280509_(panelX + 5, rowY - 1, panelX + panelWidth - 5, rowY + 8, hovered ? 910845533 : 505423924);
            String distance = this.formatLaunchDistance(target);
            graphics.m_280056_(this.f_96547_, this.trimToWidth(target.label, panelWidth - 40), panelX + 9, rowY, -656385, false);
            graphics.m_280056_(this.f_96547_, distance, panelX + panelWidth - this.f_96547_.m_92895_(distance) - 8, rowY, -10153, false);
        }
    }

    /**
     * Draws m_280273_ and the superclass content first, then the fixed labels and the texts of any
     * open overlay, and finally m_280072_ with the mouse position.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int x = this.f_97735_;
        int y = this.f_97736_;
        graphics.m_280056_(this.f_96547_, "GUIDED MISSILES // COMMAND RADAR", x + 18, y + 14, -7405592, true);

        graphics.m_280056_(this.f_96547_, "Network ID", x + 18, y + 36, -6310974, false);
        graphics.m_280056_(this.f_96547_, "Scan Range", x + 18, y + 78, -6310974, false);
        graphics.m_280056_(this.f_96547_, "Bateria ativa", x + 18, y + 184, -6310974, false);
        graphics.m_280056_(this.f_96547_, this.selectedBatteryLabel(), x + 18, y + 196, -10153, false);
        String alertText = this.placingAlertArea ? "RMB no mapa para area" : (this.alertEnabled ? "alerta ativo" : "alerta off");
        graphics.m_280056_(this.f_96547_, "Area protegida", x + 18, y + 208, -6310974, false);
        graphics.m_280056_(this.f_96547_, alertText, x + 18, y + 220, this.alertEnabled ? -11024385 : -4657692, false);

        graphics.m_280056_(this.f_96547_, this.chunkUpdateMode ? "RMB drag area to update chunks" : "LMB drag map  |  RMB mark / drag select", x + LEFT_PANEL_WIDTH + 26, y + 292, -7428440, false);
        graphics.m_280056_(this.f_96547_, "OGIVA", x + 500, y + 282, -4657692, false);
        if (this.alertMenuOpen) {
            this.renderAlertConfigText(graphics);
        }
        if (this.accessMenuOpen) {
            this.renderAccessConfigText(graphics);
        }
        if (this.launchConfirmationOpen) {
            this.renderLaunchConfirmationText(graphics);
        }
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * A registered texture is released through m_118513_ on the texture manager. Otherwise a
     * created texture is closed directly. Nulling the fields lets ensureTerrainTexture recreate
     * everything if the screen is reopened.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        if (this.f_96541_ != null && this.terrainTextureLocation != null) {
            this.f_96541_.m_91097_().m_118513_(this.terrainTextureLocation);
        } else if (this.terrainTexture != null) {
            this.terrainTexture.close();
        }
        this.terrainTexture = null;
        this.terrainImage = null;
        this.terrainTextureLocation = null;
    }

    /**
     * Used by rendering and click handlers. Locks are pruned against the same cache the hit tests
     * then read.
     */
    private void collectTargets() {
        this.refreshLocalEntityCaches(false);
        this.pruneDeadEntityLocks();
    }

    /**
     * Rebuilds the per-tick entity caches at most once per game tick unless forced. A new level
     * object or changed filter flags force a rebuild. Without a level, everything is cleared and
     * the markers reset, so the next call with a level rebuilds.
     */
    private void refreshLocalEntityCaches(boolean force) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            this.targets.clear();
            this.localMissiles.clear();
            this.localTargetIds.clear();
            this.localAliveTargetIds.clear();
            this.localTargetsById.clear();
            this.localAliveTargetsById.clear();
            this.localTargetCacheTick = Long.MIN_VALUE;
            this.localMissileCacheTick = Long.MIN_VALUE;
            this.cachedEntityCacheLevel = null;
            return;
        }

        long tick = this.f_96541_.f_91073_.m_46467_();
        if (this.cachedEntityCacheLevel != this.f_96541_.f_91073_) {
            this.cachedEntityCacheLevel = this.f_96541_.f_91073_;
            this.localTargetCacheTick = Long.MIN_VALUE;
            this.localMissileCacheTick = Long.MIN_VALUE;
            force = true;
        }
        boolean filtersChanged = this.cacheShowPlayers != this.showPlayers
            || this.cacheShowHostile != this.showHostile
            || this.cacheShowPassive != this.showPassive;
        if (filtersChanged) {
            force = true;
        }
        boolean rebuildTargets = force || this.localTargetCacheTick != tick;
        boolean rebuildMissiles = force || this.localMissileCacheTick != tick;
        if (!rebuildTargets && !rebuildMissiles) {
            return;
        }

        if (rebuildTargets) {
            this.targets.clear();
            this.localTargetIds.clear();
            this.localAliveTargetIds.clear();
            this.localTargetsById.clear();
            this.localAliveTargetsById.clear();
        }
        if (rebuildMissiles) {
            this.localMissiles.clear();
        }

        // Active living entities enter the alive sets before any filtering. Non-players buried per
        // isHiddenUndergroundMob are then dropped from display, and the type filters decide which
        // of the rest are shown.
        for (Entity entity : this.f_96541_.f_91073_.m_104735_()) {
            if (rebuildTargets && entity instanceof LivingEntity living) {
                if (!isActiveTarget(living)) {
                    continue;
                }
                this.localAliveTargetIds.add(living.m_20148_());
                this.localAliveTargetsById.put(living.m_20148_(), living);
                boolean isPlayer = living instanceof Player;
                boolean isHostile = living instanceof Enemy;
                boolean isPassive = !isPlayer && !isHostile;
                if (!isPlayer && this.isHiddenUndergroundMob(living)) {
                    continue;
                }
                if ((isPlayer && this.showPlayers) || (isHostile && this.showHostile) || (isPassive && this.showPassive)) {
                    this.targets.add(living);
                    this.localTargetIds.add(living.m_20148_());
                    this.localTargetsById.put(living.m_20148_(), living);
                }
            }
            if (rebuildMissiles && entity instanceof MissileEntity missile) {
                this.localMissiles.add(missile);
            }
        }
        // The filter flags are snapshotted only on a target rebuild, matching the comparison made
        // at the start of the method.
        if (rebuildTargets) {
            this.localTargetCacheTick = tick;
            this.cacheShowPlayers = this.showPlayers;
            this.cacheShowHostile = this.showHostile;
            this.cacheShowPassive = this.showPassive;
        }
        if (rebuildMissiles) {
            this.localMissileCacheTick = tick;
        }
    }

    /**
     * Does nothing but close the dialog when there is no lock or no battery. Block-destroying mode
     * opens a confirmation and stops any drag or selection first. Damage-only mode launches
     * immediately.
     */
    private void requestLaunchSelected() {
        this.pruneDeadEntityLocks();
        if (this.lockedTargets.isEmpty() || this.selectedBatteryIds.isEmpty()) {
            this.closeLaunchConfirmation();
            return;
        }
        if (!this.damageOnlyWarhead) {
            this.draggingRadar = false;
            this.selectingRadarArea = false;
            this.launchConfirmationText = this.buildLaunchConfirmationText();
            this.launchConfirmationOpen = true;
            this.refreshLaunchConfirmationWidgets();
            TacticalUiSoundPlayer.playTargetSelectedCue();
            return;
        }
        this.launchSelected();
    }

    /**
     * Runs only while the dialog is open. The flag is cleared before launchSelected, which checks
     * locks and batteries again.
     */
    private void confirmLaunchSelected() {
        if (!this.launchConfirmationOpen) {
            return;
        }
        this.launchConfirmationOpen = false;
        this.refreshLaunchConfirmationWidgets();
        this.launchSelected();
    }

    /**
     * Clears the dialog text along with the flag, so a later open rebuilds it from the current
     * locks.
     */
    private void closeLaunchConfirmation() {
        this.launchConfirmationOpen = false;
        this.launchConfirmationText = "";
        this.refreshLaunchConfirmationWidgets();
    }

    private void refreshLaunchConfirmationWidgets() {
        if (this.confirmLaunchButton != null) {
            this.confirmLaunchButton.f_93624_ = this.launchConfirmationOpen;
            this.confirmLaunchButton.f_93623_ = this.launchConfirmationOpen;
        }
        if (this.cancelLaunchButton != null) {
            this.cancelLaunchButton.f_93624_ = this.launchConfirmationOpen;
            this.cancelLaunchButton.f_93623_ = this.launchConfirmationOpen;
        }
    }

    /**
     * A single lock is named by its label; several are counted. The tier part comes from
     * selectedWarheadTierLabel.
     */
    private String buildLaunchConfirmationText() {
        String target = this.lockedTargets.size() == 1 ? this.lockedTargets.get(0).label : this.lockedTargets.size() + " alvos";
        return "Voce ira lancar missil em " + target + " do " + this.selectedWarheadTierLabel() + ".";
    }

    /**
     * Prunes again so a target that died while the dialog was open is not sent. Battery IDs go
     * sorted and locks go in queue order. Entity locks carry their lock-time position alongside
     * the ID. The queue is emptied after sending.
     */
    private void launchSelected() {
        this.pruneDeadEntityLocks();
        if (this.lockedTargets.isEmpty() || this.selectedBatteryIds.isEmpty()) {
            this.closeLaunchConfirmation();
            return;
        }
        int[] batteryIds = this.selectedBatteryIds.stream().sorted().mapToInt(Integer::intValue).toArray();
        List<LaunchMissilePacket.TargetLock> targetLocks = new ArrayList<>();
        for (LockedTarget target : this.lockedTargets) {
            targetLocks.add(new LaunchMissilePacket.TargetLock(target.targetId, target.targetPos));
        }
        ModMessages.sendToServer(new LaunchMissilePacket(this.f_97732_.blockEntity.m_58899_(), this.networkBox.m_94155_().trim(), targetLocks, batteryIds, this.damageOnlyWarhead));
        this.lockedTargets.clear();
        this.closeLaunchConfirmation();
    }

    /**
     * Saves the config first, then starts the camera on the first queued lock. It passes the
     * sorted selected IDs and the sorted distinct IDs of all linked launchers.
     */
    private void startSpyCamera() {
        this.pruneDeadEntityLocks();
        if (this.lockedTargets.isEmpty()) {
            return;
        }
        this.syncConfig();
        LockedTarget target = this.lockedTargets.get(0);
        int[] batteryIds = this.selectedBatteryIds.stream().sorted().mapToInt(Integer::intValue).toArray();
        int[] availableBatteryIds = this.launchers.stream().mapToInt(data -> data.batteryId).sorted().distinct().toArray();
        SpyCameraController.start(
            this.f_97732_.blockEntity.m_58899_(),
            this.networkBox.m_94155_().trim(),
            target.targetId,
            target.targetPos,
            target.label,
            batteryIds,
            availableBatteryIds,
            this.damageOnlyWarhead
        );
    }

    /**
     * An empty network ID becomes "1". Non-numeric range text falls back to the block entity's
     * radius. For example, "50" becomes 100 and "abc" becomes the stored radius. The boxes are
     * rewritten with the values actually sent.
     */
    private void syncConfig() {
        String networkId = this.networkBox.m_94155_().trim();
        if (networkId.isEmpty()) {
            networkId = "1";
            this.networkBox.m_94144_(networkId);
        }
        try {
            this.currentRadius = Integer.parseInt(this.radiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.currentRadius = this.f_97732_.blockEntity.getScanRadius();
        }
        this.currentRadius = Mth.m_14045_(this.currentRadius, 100, 10000);
        this.radiusBox.m_94144_(String.valueOf(this.currentRadius));
        ModMessages.sendToServer(new SetRadarConfigPacket(this.f_97732_.blockEntity.m_58899_(), networkId, this.currentRadius, this.damageOnlyWarhead));
    }

    private String warheadModeLabel() {
        return this.damageOnlyWarhead ? "DANO" : "BLOCO";
    }

    /**
     * Non-editors only get a status message. For editors the status shows a pending text until
     * handleAccessListResult reports the server's answer.
     */
    private void syncAccessList() {
        if (!this.canCurrentPlayerEditAccessList() || this.accessWhitelistBox == null) {
            this.accessStatus = "Somente o dono pode editar.";
            this.refreshAccessMenuWidgets();
            return;
        }
        this.accessStatus = "Salvando whitelist...";
        ModMessages.sendToServer(new SetRadarAccessListPacket(this.f_97732_.blockEntity.m_58899_(), this.accessWhitelistBox.m_94155_()));
    }

    /**
     * Applies the result only when the open screen belongs to the block at pos. A null message
     * clears the status.
     */
    public static void handleAccessListResult(BlockPos pos, boolean success, String message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen screen && screen.f_97732_.blockEntity.m_58899_().equals(pos)) {
            screen.accessStatus = message == null ? "" : message;
            screen.refreshAccessMenuWidgets();
        }
    }

    /**
     * Each numeric box is parsed with a fallback to the block entity value and clamped, and the
     * box is rewritten. The warning radius cannot be smaller than the forbidden radius; for
     * example, forbidden 50 with warning "30" gives 50. Empty text fields get the same defaults
     * m_7856_ shows.
     */
    private void syncAlertConfig() {
        try {
            this.alertRadius = Integer.parseInt(this.alertRadiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.alertRadius = Math.max(4, this.f_97732_.blockEntity.getAlertRadius());
        }
        this.alertRadius = Mth.m_14045_(this.alertRadius, 4, 10000);
        this.alertRadiusBox.m_94144_(String.valueOf(this.alertRadius));
        try {
            this.alertWarningRadius = Integer.parseInt(this.alertWarningRadiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.alertWarningRadius = this.f_97732_.blockEntity.getAlertWarningRadius();
        }
        this.alertWarningRadius = Mth.m_14045_(this.alertWarningRadius, this.alertRadius, 12000);
        this.alertWarningRadiusBox.m_94144_(String.valueOf(this.alertWarningRadius));
        this.alertFilter = this.alertFilterBox.m_94155_().trim();
        if (this.alertFilter.isEmpty()) {
            this.alertFilter = "player";
            this.alertFilterBox.m_94144_(this.alertFilter);
        }
        try {
            this.alertLaunchDelaySeconds = Integer.parseInt(this.alertDelayBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.alertLaunchDelaySeconds = this.f_97732_.blockEntity.getAlertLaunchDelaySeconds();
        }
        this.alertLaunchDelaySeconds = Mth.m_14045_(this.alertLaunchDelaySeconds, 0, 120);
        this.alertDelayBox.m_94144_(String.valueOf(this.alertLaunchDelaySeconds));
        try {
            this.radarDefenseRadius = Integer.parseInt(this.radarDefenseBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.radarDefenseRadius = this.f_97732_.blockEntity.getRadarDefenseRadius();
        }
        this.radarDefenseRadius = Mth.m_14045_(this.radarDefenseRadius, 0, 512);
        this.radarDefenseBox.m_94144_(String.valueOf(this.radarDefenseRadius));
        try {
            this.alertBatteryId = Integer.parseInt(this.alertBatteryBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            this.alertBatteryId = Math.max(1, this.f_97732_.blockEntity.getAlertBatteryId());
        }
        this.alertBatteryId = Mth.m_14045_(this.alertBatteryId, 1, 9999);
        this.alertBatteryBox.m_94144_(String.valueOf(this.alertBatteryId));
        this.alertWarningMessage = this.alertWarningMessageBox.m_94155_().trim();
        if (this.alertWarningMessage.isEmpty()) {
            this.alertWarningMessage = "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";
            this.alertWarningMessageBox.m_94144_(this.alertWarningMessage);
        }
        this.alertInsideMessage = this.alertInsideMessageBox.m_94155_().trim();
        if (this.alertInsideMessage.isEmpty()) {
            this.alertInsideMessage = "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s";
            this.alertInsideMessageBox.m_94144_(this.alertInsideMessage);
        }
        // In dynamic mode no centre is sent. Otherwise the centre sent is the rendered one, which
        // applies the stored offset to the current radar position.
        Vec3 centerForSync = this.alertUseRadarCenter ? null : this.currentAlertCenterForRender();
        ModMessages.sendToServer(new SetRadarAlertPacket(
            this.f_97732_.blockEntity.m_58899_(),
            this.alertEnabled,
            this.alertAutoLaunch,
            this.alertBlacklist,
            this.alertUseRadarCenter,
            centerForSync,
            this.alertRadius,
            this.alertWarningRadius,
            this.alertFilter,
            this.alertLaunchDelaySeconds,
            this.radarDefenseRadius,
            this.alertBatteryId,
            this.alertWarningMessage,
            this.alertInsideMessage,
            this.alertIgnoreTamedPets
        ));
    }

    /**
     * Matching uses LockedTarget.equals: the same entity ID, or two coordinates under 1 block
     * apart. A match is removed, anything else is appended with a cue. Any change closes the
     * confirmation, because its text describes the old queue.
     */
    private void toggleLockedTarget(LockedTarget incoming) {
        int index = this.lockedTargets.indexOf(incoming);
        if (index >= 0) {
            this.lockedTargets.remove(index);
        } else {
            this.lockedTargets.add(incoming);
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
        this.closeLaunchConfirmation();
    }

    /**
     * Removes entity locks whose ID is neither an active local entity nor in either remote list.
     * Coordinate locks are kept. Without a level or with no locks nothing is checked.
     */
    private void pruneDeadEntityLocks() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.lockedTargets.isEmpty()) {
            return;
        }
        this.refreshLocalEntityCaches(false);
        Set<UUID> aliveIds = new HashSet<>(this.localAliveTargetIds);
        for (SyncRadarPacket.PlayerTargetData remotePlayer : this.remotePlayerTargets) {
            aliveIds.add(remotePlayer.id());
        }
        for (SyncRadarPacket.MobTargetData remoteMob : this.remoteMobTargets) {
            aliveIds.add(remoteMob.id());
        }
        this.lockedTargets.removeIf(lock -> lock.targetId != null && !aliveIds.contains(lock.targetId));
    }

    /**
     * Requires m_6084_ to be true, m_213877_ to be false and health above zero.
     */
    private static boolean isActiveTarget(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_213877_() && entity.m_21223_() > 0.0F;
    }

    /**
     * A click on one of the first three queue rows removes that lock. Row boxes match
     * renderMarkedTargetsPanel.
     */
    private boolean handleMarkedTargetClick(double mouseX, double mouseY) {
        int panelX = this.f_97735_ + 18;
        int panelY = this.f_97736_ + 226;
        int panelWidth = 114;
        for (int i = 0; i < Math.min(3, this.lockedTargets.size()); i++) {
            int rowY = panelY + 22 + i * 10;
            if (mouseX < panelX + 5 || mouseX > panelX + panelWidth - 5 || mouseY < rowY - 1 || mouseY > rowY + 8) {
                continue;
            }
            this.lockedTargets.remove(i);
            this.closeLaunchConfirmation();
            return true;
        }
        return false;
    }

    /**
     * Selecting a row replaces the whole selection with that battery, so clicks alone select one
     * battery at a time.
     */
    private boolean handleLauncherListClick(double mouseX, double mouseY) {
        int listX = this.f_97735_ + PANEL_WIDTH - RIGHT_PANEL_WIDTH + 12;
        int listY = this.f_97736_ + 52;
        int listWidth = RIGHT_PANEL_WIDTH - 28;
        for (int i = 0; i < Math.min(LIST_ROWS, this.launchers.size()); i++) {
            int rowY = listY + i * 24;
            if (mouseX < listX || mouseX > listX + listWidth || mouseY < rowY || mouseY > rowY + 19) {
                continue;
            }
            int batteryId = this.launchers.get(i).batteryId;
            this.selectedBatteryIds.clear();
            this.selectedBatteryIds.add(batteryId);
            this.closeLaunchConfirmation();
            TacticalUiSoundPlayer.playTargetSelectedCue();
            return true;
        }
        return false;
    }

    /**
     * Alert placement takes priority and stores both an absolute centre and an offset from the
     * radar. Otherwise, single mode clears the queue first, so a repeat click on a locked target
     * locks it again rather than removing it. Local targets are hit-tested within 6 pixels, remote
     * pins within 7. A miss on everything locks the clicked ground coordinate.
     */
    private boolean handleRadarRightClick(double mouseX, double mouseY) {
        this.collectTargets();
        Vec3 pos = this.screenToRadarWorld(mouseX, mouseY);
        if (this.placingAlertArea) {
            this.alertUseRadarCenter = false;
            this.alertCenter = pos;
            this.alertCenterOffset = pos.m_82546_(this.radarWorldCenter());
            this.alertEnabled = true;
            this.placingAlertArea = false;
            this.syncAlertConfig();
            this.refreshAlertMenuWidgets();
            TacticalUiSoundPlayer.playTargetSelectedCue();
            return true;
        }
        if (!this.multiLockMode) {
            this.lockedTargets.clear();
        }

        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (LivingEntity target : this.targets) {
            int px = cx + (int) ((target.m_20185_() - radarX + this.mapOffsetX) * scale);
            int pz = cy + (int) ((target.m_20189_() - radarZ + this.mapOffsetY) * scale);
            if (Math.abs(mouseX - px) <= 6 && Math.abs(mouseY - pz) <= 6) {
                // Entity locks remember a point at half the entity's height as the position used
                // when it can no longer be resolved live.
                Vec3 fallback = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
                this.toggleLockedTarget(LockedTarget.entity(target.m_20148_(), fallback, target.m_5446_().getString()));
                return true;
            }
        }
        SyncRadarPacket.PlayerTargetData remoteTarget = this.remotePlayerTargetAt(mouseX, mouseY);
        if (remoteTarget != null) {
            this.toggleLockedTarget(LockedTarget.entity(remoteTarget.id(), remoteTarget.position(), remoteTarget.name()));
            return true;
        }
        SyncRadarPacket.MobTargetData remoteMob = this.remoteMobTargetAt(mouseX, mouseY);
        if (remoteMob != null) {
            this.toggleLockedTarget(LockedTarget.entity(remoteMob.id(), remoteMob.position(), remoteMob.name()));
            return true;
        }
        this.toggleLockedTarget(LockedTarget.coordinate(pos, String.format("X %.0f Z %.0f", pos.f_82479_, pos.f_82481_)));
        return true;
    }

    /**
     * Adds locks without toggling, for every displayed target whose dot falls inside the screen
     * rectangle and inside the disc. Remote markers are not pinned here, so off-map remote targets
     * cannot be box-selected. One cue plays only if something was added.
     */
    private void selectTargetsInRectangle() {
        this.collectTargets();
        if (!this.multiLockMode) {
            this.lockedTargets.clear();
        }

        double minX = Math.min(this.selectionStartX, this.selectionEndX);
        double maxX = Math.max(this.selectionStartX, this.selectionEndX);
        double minY = Math.min(this.selectionStartY, this.selectionEndY);
        double maxY = Math.max(this.selectionStartY, this.selectionEndY);
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        int added = 0;
        for (LivingEntity target : this.targets) {
            int px = cx + (int) ((target.m_20185_() - radarX + this.mapOffsetX) * scale);
            int pz = cy + (int) ((target.m_20189_() - radarZ + this.mapOffsetY) * scale);
            if (!this.insideRadarCircle(px, pz) || px < minX || px > maxX || pz < minY || pz > maxY) {
                continue;
            }
            Vec3 fallback = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            if (this.addLockedTarget(LockedTarget.entity(target.m_20148_(), fallback, target.m_5446_().getString()))) {
                added++;
            }
        }
        for (SyncRadarPacket.PlayerTargetData target : this.remotePlayerTargets) {
            if (!this.showPlayers || this.hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), false);
            if (marker.inside && marker.x >= minX && marker.x <= maxX && marker.y >= minY && marker.y <= maxY) {
                if (this.addLockedTarget(LockedTarget.entity(target.id(), target.position(), target.name()))) {
                    added++;
                }
            }
        }
        for (SyncRadarPacket.MobTargetData target : this.remoteMobTargets) {
            if (this.hasLocalTarget(target.id()) || !this.shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), false);
            if (marker.inside && marker.x >= minX && marker.x <= maxX && marker.y >= minY && marker.y <= maxY) {
                if (this.addLockedTarget(LockedTarget.entity(target.id(), target.position(), target.name()))) {
                    added++;
                }
            }
        }
        if (added > 0) {
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
    }

    /**
     * Converts the dragged rectangle's corners to floored world bounds and passes them, with 512,
     * to RadarTerrainArchive. Chunk mode ends after one use. A positive count marks the texture
     * stale, so a rebuild follows once the 20-tick archive limit allows.
     */
    private void refreshSelectedChunks() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }
        Vec3 a = this.screenToRadarWorld(this.selectionStartX, this.selectionStartY);
        Vec3 b = this.screenToRadarWorld(this.selectionEndX, this.selectionEndY);
        int refreshed = RadarTerrainArchive.refreshLoadedChunksInWorldArea(
            this.f_96541_.f_91073_,
            Mth.m_14107_(Math.min(a.f_82479_, b.f_82479_)),
            Mth.m_14107_(Math.min(a.f_82481_, b.f_82481_)),
            Mth.m_14107_(Math.max(a.f_82479_, b.f_82479_)),
            Mth.m_14107_(Math.max(a.f_82481_, b.f_82481_)),
            512
        );
        this.chunkUpdateMode = false;
        if (this.chunkUpdateButton != null) {
            this.chunkUpdateButton.m_93666_(Component.m_237113_("Chunks"));
        }
        if (refreshed > 0) {
            this.terrainTextureArchiveVersion = Long.MIN_VALUE;
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
    }

    /**
     * Returns whether the queue grew. Duplicates follow the same equals rule as toggling.
     */
    private boolean addLockedTarget(LockedTarget incoming) {
        if (this.lockedTargets.contains(incoming)) {
            return false;
        }
        this.lockedTargets.add(incoming);
        return true;
    }

    /**
     * Inverts the map projection. For example, at scale 0.108 a click 54 pixels right of centre
     * with no pan is 500 blocks east of the radar. Height comes from resolveRadarSurfaceY, since
     * the map has no vertical axis.
     */
    private Vec3 screenToRadarWorld(double mouseX, double mouseY) {
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        double clickDx = (mouseX - this.radarCenterX()) / scale;
        double clickDz = (mouseY - this.radarCenterY()) / scale;
        double targetX = radarCenter.f_82479_ + clickDx - this.mapOffsetX;
        double targetZ = radarCenter.f_82481_ + clickDz - this.mapOffsetY;
        double targetY = this.resolveRadarSurfaceY(targetX, targetZ, radarCenter);
        return new Vec3(targetX, targetY, targetZ);
    }

    /**
     * Draws four 1-pixel edges and a translucent fill from the rounded corners. The colours differ
     * between chunk refresh and target selection.
     */
    private void renderSelectionRectangle(GuiGraphics graphics) {
        if (!this.selectingRadarArea) {
            return;
        }
        int minX = (int) Math.round(Math.min(this.selectionStartX, this.selectionEndX));
        int minY = (int) Math.round(Math.min(this.selectionStartY, this.selectionEndY));
        int maxX = (int) Math.round(Math.max(this.selectionStartX, this.selectionEndX));
        int maxY = (int) Math.round(Math.max(this.selectionStartY, this.selectionEndY));
        int color = this.chunkUpdateMode ? -933771265 : -855648169;
        graphics.m_280509_(minX, minY, maxX, minY + 1, color);
        graphics.m_280509_(minX, maxY, maxX, maxY + 1, color);
        graphics.m_280509_(minX, minY, minX + 1, maxY, color);
        graphics.m_280509_(maxX, minY, maxX + 1, maxY, color);
        graphics.m_280509_(minX, minY, maxX, maxY, this.chunkUpdateMode ? 408406015 : 385865815);
    }

    /**
     * Blast zones are drawn with their label even when the impact point is off-map. The crosshair
     * and ETA text are drawn only inside the disc.
     */
    private void renderImpactMarker(GuiGraphics graphics, double worldX, double worldZ, int tier, int impactTicks) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        int px = cx + (int) ((worldX - radarCenter.f_82479_ + this.mapOffsetX) * scale);
        int pz = cy + (int) ((worldZ - radarCenter.f_82481_ + this.mapOffsetY) * scale);
        this.renderBlastZones(graphics, worldX, worldZ, tier, true);
        if (!this.insideRadarCircle(px, pz)) {
            return;
        }
        this.drawCircleClipped(graphics, px, pz, 7, -1140893123);
        graphics.m_280509_(px - 9, pz, px + 10, pz + 1, -855680451);
        graphics.m_280509_(px, pz - 9, px + 1, pz + 10, -855680451);
        String eta = RadarMissileTelemetry.formatEta(impactTicks);
        graphics.m_280056_(this.f_96547_, eta, px + 8, pz - 11, -10153, true);
    }

    /**
     * Builds the tier summary. For example, a non-instant tier 3 profile with destruction 12.4 and
     * light radius 20 reads "T3 Q12 ALVO L20". Instant-kill tiers show "M" plus the lethal radius
     * in the middle instead.
     */
    private String blastZoneLabel(MissileBlastProfile.Profile profile) {
        String middle = profile.instantKillTier() ? "M" + Math.round(profile.lethalRadius()) : "ALVO";
        return "T" + profile.tier()
            + " Q" + Math.round(profile.destructionRadius())
            + " " + middle
            + " L" + Math.round(profile.lightDamageRadius());
    }

    /**
     * A negative estimate means no launcher or no target position, shown as "--m".
     */
    private String formatLaunchDistance(LockedTarget target) {
        double distance = this.estimateLaunchDistance(target);
        if (distance < 0.0) {
            return "--m";
        }
        return Math.round(distance) + "m";
    }

    private double estimateLaunchDistance(LockedTarget target) {
        Vec3 launcher = this.selectedLauncherCenter();
        Vec3 targetPos = this.resolveLockTargetPosition(target);
        if (launcher == null || targetPos == null) {
            return -1.0;
        }
        return launcher.m_82554_(targetPos);
    }

    /**
     * Uses whichever ID the set iterates first, or 1 when empty. If no launcher matches, the first
     * listed launcher is used. Null only when no launchers are linked.
     */
    private Vec3 selectedLauncherCenter() {
        if (this.launchers.isEmpty()) {
            return null;
        }
        int selectedBattery = this.selectedBatteryIds.stream().findFirst().orElse(1);
        for (SyncLaunchersPacket.LauncherData launcher : this.launchers) {
            if (launcher.batteryId == selectedBattery) {
                return this.launcherWorldCenter(launcher);
            }
        }
        return this.launcherWorldCenter(this.launchers.get(0));
    }

    /**
     * Highest tier among the selected launchers, clamped to 1..8. It is 1 when none are selected.
     */
    private int selectedWarheadTier() {
        int tier = 1;
        for (SyncLaunchersPacket.LauncherData launcher : this.selectedLaunchersInLaunchOrder()) {
            tier = Math.max(tier, launcher.tier);
        }
        return Mth.m_14045_(tier, 1, 8);
    }

    /**
     * Reports a single tier or a min-max range across the selected launchers. For example, tiers 2
     * and 5 read "tiers 2-5".
     */
    private String selectedWarheadTierLabel() {
        List<SyncLaunchersPacket.LauncherData> selectedLaunchers = this.selectedLaunchersInLaunchOrder();
        if (selectedLaunchers.isEmpty()) {
            return "tier " + this.selectedWarheadTier();
        }
        int minTier = 8;
        int maxTier = 1;
        for (SyncLaunchersPacket.LauncherData launcher : selectedLaunchers) {
            int tier = Mth.m_14045_(launcher.tier, 1, 8);
            minTier = Math.min(minTier, tier);
            maxTier = Math.max(maxTier, tier);
        }
        return minTier == maxTier
            ? "tier " + minTier
            : "tiers " + minTier + "-" + maxTier;
    }

    /**
     * Wraps the index over the selected launchers. For example, index 4 with three launchers uses
     * the second one.
     */
    private int tierForLaunchIndex(List<SyncLaunchersPacket.LauncherData> selectedLaunchers, int launchIndex) {
        if (selectedLaunchers.isEmpty()) {
            return this.selectedWarheadTier();
        }
        SyncLaunchersPacket.LauncherData launcher = selectedLaunchers.get(launchIndex % selectedLaunchers.size());
        return Mth.m_14045_(launcher.tier, 1, 8);
    }

    /**
     * Keeps the order of the synced launcher list, not the numeric order of the IDs.
     */
    private List<SyncLaunchersPacket.LauncherData> selectedLaunchersInLaunchOrder() {
        List<SyncLaunchersPacket.LauncherData> selected = new ArrayList<>();
        for (SyncLaunchersPacket.LauncherData launcher : this.launchers) {
            if (this.selectedBatteryIds.contains(launcher.batteryId)) {
                selected.add(launcher);
            }
        }
        return selected;
    }

    /**
     * For entity locks it prefers the live local position at half height, then a remote player,
     * then a remote mob. Coordinate locks, and entity locks found nowhere, fall back to the stored
     * position.
     */
    private Vec3 resolveLockTargetPosition(LockedTarget lock) {
        if (lock == null) {
            return null;
        }
        if (lock.targetId != null && this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.refreshLocalEntityCaches(false);
            LivingEntity localTarget = this.localAliveTargetsById.get(lock.targetId);
            if (localTarget != null && isActiveTarget(localTarget)) {
                return localTarget.m_20182_().m_82520_(0.0, localTarget.m_20206_() * 0.5, 0.0);
            }
            for (SyncRadarPacket.PlayerTargetData remotePlayer : this.remotePlayerTargets) {
                if (lock.targetId.equals(remotePlayer.id())) {
                    return remotePlayer.position();
                }
            }
            for (SyncRadarPacket.MobTargetData remoteMob : this.remoteMobTargets) {
                if (lock.targetId.equals(remoteMob.id())) {
                    return remoteMob.position();
                }
            }
        }
        return lock.targetPos;
    }

    /**
     * Hit-tests the rim-pinned markers, so an off-map player can be clicked at its pin. Players
     * already displayed locally and all players while P is off are skipped.
     */
    private SyncRadarPacket.PlayerTargetData remotePlayerTargetAt(double mouseX, double mouseY) {
        if (!this.showPlayers) {
            return null;
        }
        for (SyncRadarPacket.PlayerTargetData target : this.remotePlayerTargets) {
            if (this.hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), true);
            if (Math.abs(mouseX - marker.x) <= 7 && Math.abs(mouseY - marker.y) <= 7) {
                return target;
            }
        }
        return null;
    }

    private SyncRadarPacket.MobTargetData remoteMobTargetAt(double mouseX, double mouseY) {
        for (SyncRadarPacket.MobTargetData target : this.remoteMobTargets) {
            if (this.hasLocalTarget(target.id()) || !this.shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = this.radarMarker(target.x(), target.z(), true);
            if (Math.abs(mouseX - marker.x) <= 7 && Math.abs(mouseY - marker.y) <= 7) {
                return target;
            }
        }
        return null;
    }

    /**
     * Maps remote mob kinds onto the local filters: kind 2 uses the hostile flag and anything else
     * the passive flag.
     */
    private boolean shouldShowRemoteMob(SyncRadarPacket.MobTargetData target) {
        return target.kind() == 2 ? this.showHostile : this.showPassive;
    }

    /**
     * Checks the displayed set, not the alive set. A local mob hidden as underground is therefore
     * not counted, and its server entry can still be drawn.
     */
    private boolean hasLocalTarget(UUID id) {
        if (id == null) {
            return false;
        }
        this.refreshLocalEntityCaches(false);
        return this.localTargetIds.contains(id);
    }

    /**
     * Rounds to the nearest pixel, while the local entity renderers truncate. The result says
     * whether the true point is inside the disc.
     */
    private RadarMarker radarMarker(double worldX, double worldZ, boolean clampToEdge) {
        int cx = this.radarCenterX();
        int cy = this.radarCenterY();
        double scale = this.radarScale();
        Vec3 radarCenter = this.radarWorldCenter();
        int px = cx + (int) Math.round((worldX - radarCenter.f_82479_ + this.mapOffsetX) * scale);
        int py = cy + (int) Math.round((worldZ - radarCenter.f_82481_ + this.mapOffsetY) * scale);
        boolean inside = this.insideRadarCircle(px, py);
        if (inside || !clampToEdge) {
            return new RadarMarker(px, py, inside);
        }

        // Out-of-range targets are pinned to the radar edge in their direction.
        double dx = px - cx;
        double dy = py - cy;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 0.001) {
            return new RadarMarker(cx, cy, true);
        }
        // Pins 8 pixels inside the rim along the direction from the centre. For example, a point
        // 300 pixels right becomes (cx + 100, cy). A point exactly at the centre is returned as
        // inside.
        int edgeRadius = RADAR_RADIUS - 8;
        return new RadarMarker(
            cx + (int) Math.round(dx / length * edgeRadius),
            cy + (int) Math.round(dy / length * edgeRadius),
            false
        );
    }

    private String selectedBatteryLabel() {
        if (this.selectedBatteryIds.isEmpty()) {
            return "no battery";
        }
        return "battery #" + this.selectedBatteryIds.stream().findFirst().orElse(1);
    }

    private String trimToWidth(String text, int maxWidth) {
        return this.f_96547_.m_92834_(text, maxWidth);
    }

    /**
     * Draws one row per pixel of height with a span of floor(sqrt(r^2 - y^2)) each side. It is not
     * clipped to the disc.
     */
    private void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int width = (int) Math.sqrt(radius * radius - y * y);
            graphics.m_280509_(centerX - width, centerY + y, centerX + width + 1, centerY + y + 1, color);
        }
    }

    private void drawCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int angle = 0; angle < 360; angle += 4) {
            double radians = Math.toRadians(angle);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            graphics.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * A gradient fill fading to 80% alpha at the bottom, an outline, and 1-pixel highlight strips
     * along the top and bottom inner edges.
     */
    private void renderGlassPanel(GuiGraphics graphics, int x, int y, int width, int height, int fillColor, int outlineColor) {
        graphics.m_280024_(x, y, x + width, y + height, fillColor, fillColor & 0xCCFFFFFF);
        graphics.m_280637_(x, y, width, height, outlineColor);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, 814677992);
        graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, 404236080);
    }

    /**
     * Draws eight 2-pixel bars, two per corner, each size pixels long, leaving the edges between
     * them open.
     */
    private void drawCornerBrackets(GuiGraphics graphics, int x, int y, int width, int height, int size, int color) {
        graphics.m_280509_(x, y, x + size, y + 2, color);
        graphics.m_280509_(x, y, x + 2, y + size, color);
        graphics.m_280509_(x + width - size, y, x + width, y + 2, color);
        graphics.m_280509_(x + width - 2, y, x + width, y + size, color);
        graphics.m_280509_(x, y + height - 2, x + size, y + height, color);
        graphics.m_280509_(x, y + height - size, x + 2, y + height, color);
        graphics.m_280509_(x + width - size, y + height - 2, x + width, y + height, color);
        graphics.m_280509_(x + width - 2, y + height - size, x + width, y + height, color);
    }

    /**
     * Integer Bresenham walk that plots both endpoints, one pixel at a time, in any direction.
     */
    private void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;

        while (true) {
            graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int doubledError = error * 2;
            if (doubledError >= dy) {
                error += dy;
                x0 += sx;
            }
            if (doubledError <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    /**
     * Truncates the mouse position to whole pixels before the disc test.
     */
    private boolean isInsideRadar(double mouseX, double mouseY) {
        return this.insideRadarCircle((int) mouseX, (int) mouseY);
    }

    /**
     * Inclusive test against the disc radius, using squared distances to avoid a square root.
     */
    private boolean insideRadarCircle(int px, int py) {
        int dx = px - this.radarCenterX();
        int dy = py - this.radarCenterY();
        return dx * dx + dy * dy <= RADAR_RADIUS * RADAR_RADIUS;
    }

    /**
     * Prefers the block entity's getLastWorldCenter snapshot unless a level exists and
     * VsCompat.isLikelyShipyardPosition flags it. Otherwise it uses the block's centre, passed
     * through VsCompat.toWorld when a level exists.
     */
    private Vec3 radarWorldCenter() {
        Vec3 snapshot = this.f_97732_.blockEntity.getLastWorldCenter();
        if (snapshot != null && (this.f_96541_ == null || this.f_96541_.f_91073_ == null || !VsCompat.isLikelyShipyardPosition(this.f_96541_.f_91073_, snapshot))) {
            return snapshot;
        }
        Vec3 center = Vec3.m_82512_(this.f_97732_.blockEntity.m_58899_());
        return this.f_96541_ != null && this.f_96541_.f_91073_ != null ? VsCompat.toWorld(this.f_96541_.f_91073_, center) : center;
    }

    /**
     * When m_46805_ accepts the column's probe at the m_141937_ height, returns the
     * MOTION_BLOCKING_NO_LEAVES height plus 0.35. Otherwise it returns the highest of 64, the
     * player's Y and the radar's Y.
     */
    private double resolveRadarSurfaceY(double worldX, double worldZ, Vec3 radarCenter) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return Math.max(64.0, radarCenter.f_82480_);
        }
        int x = Mth.m_14107_(worldX);
        int z = Mth.m_14107_(worldZ);
        BlockPos probe = new BlockPos(x, this.f_96541_.f_91073_.m_141937_(), z);
        if (this.f_96541_.f_91073_.m_46805_(probe)) {
            return this.f_96541_.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 0.35;
        }
        double playerY = this.f_96541_.f_91074_ != null ? this.f_96541_.f_91074_.m_20186_() : 64.0;
        return Math.max(64.0, Math.max(playerY, radarCenter.f_82480_));
    }

    private Vec3 launcherWorldCenter(SyncLaunchersPacket.LauncherData launcher) {
        if (launcher == null) {
            return Vec3.f_82478_;
        }
        return new Vec3(launcher.worldX, launcher.worldY, launcher.worldZ);
    }

    /**
     * The disc is centred horizontally on the panel and 168 pixels below its top.
     */
    private int radarCenterX() {
        return this.f_97735_ + PANEL_WIDTH / 2;
    }

    private int radarCenterY() {
        return this.f_97736_ + 168;
    }

    /**
     * Pixels per block. The range is never below 100 after clamping, so this stays at or under
     * 1.08.
     */
    private double radarScale() {
        return RADAR_RADIUS / (double) this.currentRadius;
    }

    /**
     * Depth of the entity's feet under the higher of two heightmaps (plus 0.35), never negative.
     * Returns 999 when m_46805_ rejects the column, so players there take the deep colour.
     */
    private double undergroundDepth(LivingEntity target) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) {
            return 0.0;
        }
        int x = Mth.m_14107_(target.m_20185_());
        int z = Mth.m_14107_(target.m_20189_());
        BlockPos probe = new BlockPos(x, this.f_96541_.f_91073_.m_141937_(), z);
        if (!this.f_96541_.f_91073_.m_46805_(probe)) {
            return 999.0;
        }
        double surfaceY = this.surfaceHeight(x, z) + 0.35;
        return Math.max(0.0, surfaceY - target.m_20186_());
    }

    /**
     * Players are never hidden. A mob is hidden when more than 4 blocks down or in a rejected
     * column. Otherwise it scans from 0.2 above its head to the surface for a block where m_60795_
     * is false, the BlockTags.f_13035_ tag does not match, and the m_60812_ shape fails m_83281_.
     * One such block hides it.
     */
    private boolean isHiddenUndergroundMob(LivingEntity target) {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || target instanceof Player) {
            return false;
        }
        double depth = this.undergroundDepth(target);
        if (depth > 4.0) {
            return true;
        }
        int x = Mth.m_14107_(target.m_20185_());
        int z = Mth.m_14107_(target.m_20189_());
        BlockPos probe = new BlockPos(x, this.f_96541_.f_91073_.m_141937_(), z);
        if (!this.f_96541_.f_91073_.m_46805_(probe)) {
            return true;
        }
        int surfaceY = this.surfaceHeight(x, z);
        int fromY = Mth.m_14107_(target.m_20186_() + target.m_20206_() + 0.2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceY; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = this.f_96541_.f_91073_.m_8055_(cursor);
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_) && !state.m_60812_(this.f_96541_.f_91073_, cursor).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the higher of the MOTION_BLOCKING_NO_LEAVES and WORLD_SURFACE heightmaps for the
     * column.
     */
    private int surfaceHeight(int x, int z) {
        return Math.max(
            this.f_96541_.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
            this.f_96541_.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z)
        );
    }

    /**
     * Sends the abort packet without radar position or targets, and plays the abort cue.
     */
    private void abortMissiles() {
        ModMessages.sendToServer(new AbortMissilesPacket());
        TacticalUiSoundPlayer.playAbortCue();
    }

    /**
     * Dynamic mode follows the radar. A stored offset follows the radar by that amount. Otherwise
     * the absolute centre is used, which may be null.
     */
    private Vec3 currentAlertCenterForRender() {
        if (this.alertUseRadarCenter) {
            return this.radarWorldCenter();
        }
        if (this.alertCenterOffset != null) {
            return this.radarWorldCenter().m_82549_(this.alertCenterOffset);
        }
        return this.alertCenter;
    }

    /**
     * Screen position of a world point and whether that unpinned point lies inside the disc.
     */
    private record RadarMarker(int x, int y, boolean inside) {}

    /**
     * A queued target. Entity locks hold an ID plus a fallback position; coordinate locks hold
     * only a position. Equality matches entity locks by ID and coordinate locks within 1 block; an
     * entity lock never equals a coordinate lock. lockedTargets is a list, so indexOf and contains
     * rely on equals.
     */
    private static class LockedTarget {
        private final UUID targetId;
        private final Vec3 targetPos;
        private final String label;

        private LockedTarget(UUID targetId, Vec3 targetPos, String label) {
            this.targetId = targetId;
            this.targetPos = targetPos;
            this.label = label;
        }

        /**
         * Stores the position taken at lock time, used when resolveLockTargetPosition cannot find
         * the entity.
         */
        private static LockedTarget entity(UUID targetId, Vec3 fallbackPos, String label) {
            return new LockedTarget(targetId, fallbackPos, label);
        }

        /**
         * Coordinate locks have no ID, so pruneDeadEntityLocks keeps them.
         */
        private static LockedTarget coordinate(Vec3 targetPos, String label) {
            return new LockedTarget(null, targetPos, label);
        }

        private boolean matchesEntity(UUID id) {
            return this.targetId != null && this.targetId.equals(id);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LockedTarget other)) {
                return false;
            }
            if (this.targetId == null && other.targetId == null) {
                // Two ground marks closer than 1 block are the same lock. For example, (10, 64,
                // 10) and (10.5, 64, 10.3) are about 0.58 apart, so clicking the second removes
                // the first.
                return this.targetPos != null && other.targetPos != null && this.targetPos.m_82554_(other.targetPos) < 1.0;
            }
            return this.targetId != null && this.targetId.equals(other.targetId);
        }

        @Override
        public int hashCode() {
            return this.targetId != null ? this.targetId.hashCode() : (this.targetPos != null ? this.targetPos.hashCode() : 0);
        }
    }
}
