/*
 * Client-side command screen for a radar block. It draws a zoomable, draggable top-down map around
 * the radar with baked terrain, loaded entities, server-reported remote targets, missiles,
 * launchers and alert zones, and it turns clicks into target locks and into launch, abort, config,
 * alert and access packets. One projection is shared by every render, hit test and click-to-world
 * conversion: world offset from radarWorldCenter, plus mapOffsetX/Y, times radarScale. A change to
 * it must therefore be mirrored everywhere. Loaded entities are read through a per-tick cache,
 * while remote targets and launchers arrive through the static handle* methods, which only reach
 * an open RadarScreen. Widgets are split into main, alert and access groups whose flags the
 * refresh* methods switch, and alert edits are normalized by readAlertFieldValues and sent whole
 * by syncAlertConfig.
 */
package com.dorrevio.guidedmissiles.client.gui;

import com.dorrevio.guidedmissiles.MissileBlastProfile;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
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

/**
 * Bound to a RadarMenu whose blockEntity is dereferenced from the constructor on. Every packet
 * identifies the radar by that block entity's m_58899_(), so the menu must already carry it when
 * the screen is built.
 */
public class RadarScreen extends AbstractContainerScreen<RadarMenu> {
    /**
     * Panel size copied into f_97726_ and f_97727_ by the constructor. Every layout offset in this
     * class is measured from f_97735_/f_97736_, so changing these sizes without moving those
     * offsets misplaces widgets.
     */
    private static final int PANEL_WIDTH = 560;
    private static final int PANEL_HEIGHT = 330;
    /**
     * Map radius in screen pixels. radarScale divides it by the scan radius in blocks, so a
     * 300-block scan gives 0.36 px per block and a 1000-block scan 0.108 px. insideRadarCircle
     * tests against the same value, so it bounds both drawing and clicks.
     */
    private static final int RADAR_RADIUS = 108;
    /**
     * Places the map to the right of the left panel: radarCenterX is f_97735_ + 150 + 108 + 22,
     * which is f_97735_ + 280.
     */
    private static final int LEFT_PANEL_WIDTH = 150;
    /**
     * Width of the right panel. The launcher list, its click test and the Acesso button all take
     * their x from f_97726_ minus this value, so the list rows start at f_97735_ + 560 - 172 + 12
     * = f_97735_ + 400.
     */
    private static final int RIGHT_PANEL_WIDTH = 172;
    /**
     * Launcher rows drawn and clickable. Launchers past the eighth still count in the "linked"
     * footer but cannot be picked from the list.
     */
    private static final int LIST_ROWS = 8;
    private static final int TARGET_ROWS = 8;
    /**
     * Visible rows of the alert zone list. maxAlertZoneScroll is the zone count minus this, so 7
     * zones allow scroll values 0 to 2.
     */
    private static final int ALERT_ZONE_ROWS = 5;
    /**
     * The terrain texture extends 48 px beyond the map on every side, giving 108 * 2 + 48 * 2 =
     * 312 px square. That margin lets the map be dragged up to 48 px before an uncovered texture
     * edge could reach the map.
     */
    private static final int TERRAIN_TEXTURE_PADDING = 48;
    private static final int TERRAIN_TEXTURE_SIZE = RADAR_RADIUS * 2 + TERRAIN_TEXTURE_PADDING * 2;
    /**
     * Pixel drift between the current pan and the pan the texture was baked at, past which
     * renderTerrainMap rebuilds. It equals the padding so a rebuild comes before the texture edge
     * enters the visible circle.
     */
    private static final int TERRAIN_REBUILD_SHIFT_PIXELS = TERRAIN_TEXTURE_PADDING;
    /**
     * Minimum game ticks between rebuilds that are triggered only by a new RadarTerrainArchive
     * version.
     */
    private static final int TERRAIN_ARCHIVE_REFRESH_TICKS = 20;
    /**
     * Minimum game ticks between rebuilds triggered by dragging past the shift limit, so a long
     * drag rebuilds at most once every 3 ticks.
     */
    private static final int TERRAIN_REBUILD_MIN_INTERVAL_TICKS = 3;
    /**
     * Loaded entities that pass isActiveTarget, the underground rule and the P/H/N toggles. It is
     * refilled at most once per game tick by refreshLocalEntityCaches and used for drawing,
     * clicking and box selection.
     */
    private final List<LivingEntity> targets = new ArrayList<>();
    private final List<MissileEntity> localMissiles = new ArrayList<>();
    /**
     * IDs of the entities in targets. hasLocalTarget reads it so that a remote marker is skipped
     * when the same entity is already drawn from local data.
     */
    private final Set<UUID> localTargetIds = new HashSet<>();
    /**
     * IDs of every active loaded living entity, including ones hidden by the toggles or the
     * underground rule. pruneDeadEntityLocks keeps a lock whose entity is alive but not drawn
     * because of this set.
     */
    private final Set<UUID> localAliveTargetIds = new HashSet<>();
    private final HashMap<UUID, LivingEntity> localTargetsById = new HashMap<>();
    /**
     * Same active entities keyed by UUID. resolveLockTargetPosition uses it to follow a locked
     * entity's live position.
     */
    private final HashMap<UUID, LivingEntity> localAliveTargetsById = new HashMap<>();
    /**
     * Battery IDs used for launches, the launcher highlight and tier lookups. A list click and
     * selectDefaultBattery each leave exactly one ID, and updateLaunchers drops IDs whose launcher
     * has disappeared.
     */
    private final Set<Integer> selectedBatteryIds = new HashSet<>();
    /**
     * Ordered lock queue. launchSelected sends it in this order and renderMarkedBlastZones assigns
     * tiers by it. Its contains and indexOf checks go through LockedTarget.equals, so the same
     * UUID, or a coordinate within one block, counts as a duplicate.
     */
    private final List<LockedTarget> lockedTargets = new ArrayList<>();
    /**
     * Widget groups whose flags are switched together by the refresh* methods. The confirm and
     * cancel buttons belong to none and are driven only by refreshLaunchConfirmationWidgets.
     */
    private final List<AbstractWidget> mainWidgets = new ArrayList<>();
    private final List<AbstractWidget> alertMenuWidgets = new ArrayList<>();
    private final List<Button> alertZoneRemoveButtons = new ArrayList<>();
    private final List<RadarBlockEntity.AlertZone> alertZones = new ArrayList<>();
    private final List<AbstractWidget> accessMenuWidgets = new ArrayList<>();
    /**
     * Replaced wholesale on each launcher sync. Its order is the display order and also the order
     * tierForLaunchIndex cycles through.
     */
    private List<SyncLaunchersPacket.LauncherData> launchers = new ArrayList<>();
    /**
     * Targets reported by the server, which may lie outside the client's loaded entities. Both
     * lists are replaced by fresh copies on each sync, never edited in place.
     */
    private List<SyncRadarPacket.PlayerTargetData> remotePlayerTargets = new ArrayList<>();
    private List<SyncRadarPacket.MobTargetData> remoteMobTargets = new ArrayList<>();
    private boolean showPlayers = true;
    private boolean showHostile = true;
    private boolean showPassive = true;
    /**
     * In multi mode new locks are appended; in single mode handleRadarRightClick and
     * selectTargetsInRectangle clear the queue first.
     */
    private boolean multiLockMode = true;
    private boolean draggingRadar;
    private boolean placingAlertArea;
    /**
     * True from a right press on the map until its release. While true, the rectangle from
     * selectionStart to selectionEnd is drawn in screen pixels.
     */
    private boolean selectingRadarArea;
    /**
     * When true, the next right-drag rectangle refreshes archived terrain for that area instead of
     * locking targets. refreshSelectedChunks turns it off after one use.
     */
    private boolean chunkUpdateMode;
    private boolean alertMenuOpen;
    private boolean accessMenuOpen;
    private boolean alertEnabled;
    private boolean alertAutoLaunch;
    private boolean alertBlacklist;
    /**
     * When true the alert center follows radarWorldCenter and alertCenter/alertCenterOffset are
     * kept null; when false one of those two gives the fixed center.
     */
    private boolean alertUseRadarCenter;
    private boolean alertIgnoreTamedPets;
    /**
     * False selects block-breaking warheads, which must pass the confirmation dialog in
     * requestLaunchSelected. True launches straight away.
     */
    private boolean damageOnlyWarhead;
    private boolean launchConfirmationOpen;
    private EditBox networkBox;
    private EditBox radiusBox;
    private EditBox undergroundCoverBox;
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
    private Button alertZoneUpButton;
    private Button alertZoneDownButton;
    private Button chunkUpdateButton;
    private Button accessSaveButton;
    private Button warheadModeButton;
    private Button confirmLaunchButton;
    private Button cancelLaunchButton;
    /**
     * Scan radius in blocks, kept between 100 and 10000. It sets the map scale, and a value
     * different from terrainTextureRadius forces a terrain rebuild.
     */
    private int currentRadius;
    /**
     * Count of solid blocks above an entity at which it is hidden, 0 to 64. A value of 0 switches
     * to the mob-only rule in isHiddenUndergroundMob.
     */
    private int undergroundCoverThreshold;
    private int alertRadius;
    private int alertWarningRadius;
    private int alertLaunchDelaySeconds;
    private int radarDefenseRadius;
    private int alertBatteryId;
    /**
     * First zone index shown in the list. selectedAlertZoneIndex is the zone being edited, or -1
     * for none, and removeAlertZone shifts it down when an earlier zone is removed.
     */
    private int alertZoneScroll;
    private int selectedAlertZoneIndex = -1;
    /**
     * Counts m_181908_ calls; at 20 it resets and asks the server for fresh remote targets.
     */
    private int radarTargetSyncTicks;
    /**
     * Pan of the map in world blocks, not pixels. Every projection adds it to the world offset
     * from the radar before multiplying by radarScale, so a pan stays fixed on the same ground
     * when the zoom changes.
     */
    private double mapOffsetX;
    private double mapOffsetY;
    /**
     * Right-drag rectangle corners in screen pixels. The start is fixed on press and the end
     * follows every drag event and the release.
     */
    private double selectionStartX;
    private double selectionStartY;
    private double selectionEndX;
    private double selectionEndY;
    private Vec3 alertCenter;
    /**
     * Offset of a fixed alert center from the radar's world center. When set,
     * currentAlertCenterForRender prefers it over alertCenter, so the center moves with the radar.
     */
    private Vec3 alertCenterOffset;
    private String alertFilter;
    private String alertWarningMessage;
    private String alertInsideMessage;
    /**
     * Terrain map texture: the NativeImage is filled pixel by pixel, uploaded through the
     * DynamicTexture and drawn by its registered location. ensureTerrainTexture creates all three
     * on the first rebuild and m_7861_ releases them.
     */
    private DynamicTexture terrainTexture;
    private NativeImage terrainImage;
    private ResourceLocation terrainTextureLocation;
    /**
     * Scan radius the texture was baked for; -1 before the first bake so any real radius differs.
     */
    private int terrainTextureRadius = -1;
    /**
     * Pan the texture was baked at. Between rebuilds the texture is drawn shifted by the pan's
     * change times radarScale, so the map follows a drag without resampling.
     */
    private double terrainTextureOffsetX;
    private double terrainTextureOffsetY;
    /**
     * Archive version baked into the texture. It starts at Long.MIN_VALUE and
     * refreshSelectedChunks resets it there, so a differing version triggers a rebuild once the
     * 20-tick interval has passed.
     */
    private long terrainTextureArchiveVersion = Long.MIN_VALUE;
    /**
     * Game time of the last bake; both rebuild intervals are measured from it.
     */
    private long lastTerrainTextureBuildTick = Long.MIN_VALUE;
    /**
     * Game ticks at which the target and missile caches were last filled, plus the toggle values
     * the target cache was built with. refreshLocalEntityCaches refills when the tick, the level
     * or any toggle differs.
     */
    private long localTargetCacheTick = Long.MIN_VALUE;
    private long localMissileCacheTick = Long.MIN_VALUE;
    private boolean cacheShowPlayers = true;
    private boolean cacheShowHostile = true;
    private boolean cacheShowPassive = true;
    /**
     * Level the caches belong to; a new level object forces a full refill so entities from an old
     * level are never kept.
     */
    private Level cachedEntityCacheLevel;
    /**
     * Percent of texture pixels for which the archive reported known terrain, 0 to 100, shown as
     * "CACHE n%" above the map.
     */
    private int terrainCoveragePercent;
    private String launchConfirmationText = "";
    /**
     * Last whitelist save message, set by syncAccessList and overwritten by the server's reply in
     * handleAccessListResult.
     */
    private String accessStatus = "";

    /**
     * Copies the radar's saved settings into fields before any widget exists, because m_7856_
     * fills the boxes from these fields. alertZones receives its own copy, so local edits stay on
     * the client until syncAlertConfig sends them.
     */
    public RadarScreen(RadarMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = PANEL_WIDTH;
        f_97727_ = PANEL_HEIGHT;
        currentRadius = menu.blockEntity.getScanRadius();
        undergroundCoverThreshold = menu.blockEntity.getUndergroundCoverThreshold();
        alertEnabled = menu.blockEntity.isAlertEnabled();
        alertAutoLaunch = menu.blockEntity.isAlertAutoLaunch();
        alertBlacklist = menu.blockEntity.isAlertBlacklist();
        alertUseRadarCenter = menu.blockEntity.isAlertUseRadarCenter();
        alertIgnoreTamedPets = menu.blockEntity.isAlertIgnoreTamedPets();
        alertCenter = menu.blockEntity.getAlertCenter();
        alertCenterOffset = menu.blockEntity.getAlertCenterOffset();
        alertRadius = menu.blockEntity.getAlertRadius();
        alertWarningRadius = menu.blockEntity.getAlertWarningRadius();
        alertFilter = menu.blockEntity.getAlertFilter();
        alertWarningMessage = menu.blockEntity.getAlertWarningMessage();
        alertInsideMessage = menu.blockEntity.getAlertInsideMessage();
        alertLaunchDelaySeconds = menu.blockEntity.getAlertLaunchDelaySeconds();
        radarDefenseRadius = menu.blockEntity.getRadarDefenseRadius();
        alertBatteryId = menu.blockEntity.getAlertBatteryId();
        damageOnlyWarhead = menu.blockEntity.isDamageOnlyWarhead();
        alertZones.addAll(menu.blockEntity.getAlertZones());
    }

    /**
     * Builds every widget relative to f_97735_/f_97736_, sorts each into its group, applies
     * visibility and pushes the current config. The group lists are emptied first because this can
     * run again on the same screen, and every widget field is reassigned, so the lambdas and
     * refresh methods always reach the current instances.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        mainWidgets.clear();
        alertMenuWidgets.clear();
        alertZoneRemoveButtons.clear();
        accessMenuWidgets.clear();
        int x = f_97735_;
        int y = f_97736_;
        // The network box is filled from the block entity rather than a field; syncConfig later
        // falls back to "1" when it is left empty.
        networkBox = new EditBox(f_96547_, x + 18, y + 48, 114, 16, Component.m_237113_("Network"));
        networkBox.m_94144_(f_97732_.blockEntity.getNetworkId());
        registerMainWidget(m_142416_(networkBox));

        radiusBox = new EditBox(f_96547_, x + 18, y + 90, 54, 16, Component.m_237113_("Range"));
        radiusBox.m_94144_(String.valueOf(currentRadius));
        registerMainWidget(m_142416_(radiusBox));

        undergroundCoverBox = new EditBox(f_96547_, x + 78, y + 90, 54, 16, Component.m_237113_("Underground cover"));
        undergroundCoverBox.m_94144_(String.valueOf(undergroundCoverThreshold));
        registerMainWidget(m_142416_(undergroundCoverBox));

        // Salvar re-reads, bounds and writes back the network, range and cover boxes in
        // syncConfig, then sends them with the radar's world center.
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Salvar"), button -> syncConfig())
                .m_252987_(x + 18, y + 114, 54, 18)
                .m_253136_()));

        // Drone hands the first lock to SpyCameraController through startSpyCamera; with an empty
        // queue the click does nothing.
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Drone"), button -> startSpyCamera())
                .m_252987_(x + 78, y + 114, 54, 18)
                .m_253136_()));

        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Multi"), button -> {
            multiLockMode = !multiLockMode;
            button.m_93666_(Component.m_237113_(multiLockMode ? "Multi" : "Single"));
        }).m_252987_(x + 18, y + 138, 54, 18).m_253136_()));

        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Alertas"), button -> setAlertMenuOpen(true))
                .m_252987_(x + 78, y + 138, 54, 18)
                .m_253136_()));

        // Kept in a field so refreshSelectedChunks can reset its label to "Chunks" after one area
        // refresh.
        chunkUpdateButton = m_142416_(Button.m_253074_(Component.m_237113_("Chunks"), button -> {
            chunkUpdateMode = !chunkUpdateMode;
            button.m_93666_(Component.m_237113_(chunkUpdateMode ? "Area" : "Chunks"));
        }).m_252987_(x + 18, y + 162, 54, 18).m_253136_());
        registerMainWidget(chunkUpdateButton);

        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Abortar"), button -> abortMissiles())
                .m_252987_(x + 78, y + 162, 54, 18)
                .m_253136_()));

        // Alert widgets sit inside the panel that renderAlertConfigPanel draws at the same
        // +142/+42 origin. renderAlertConfigText and handleAlertZoneListClick use that origin too,
        // so all four must move together.
        int alertX = x + 142;
        int alertY = y + 42;
        alertRadiusBox = new EditBox(f_96547_, alertX + 16, alertY + 66, 44, 16, Component.m_237113_("Forbidden radius"));
        alertRadiusBox.m_94144_(String.valueOf(alertRadius));
        // Each alert box is added to the screen and to the alert group, so refreshAlertMenuWidgets
        // can hide it together with the rest of the alert menu.
        m_142416_(alertRadiusBox);
        registerAlertWidget(alertRadiusBox);

        alertWarningRadiusBox = new EditBox(f_96547_, alertX + 70, alertY + 66, 44, 16, Component.m_237113_("Warning radius"));
        alertWarningRadiusBox.m_94144_(String.valueOf(alertWarningRadius));
        m_142416_(alertWarningRadiusBox);
        registerAlertWidget(alertWarningRadiusBox);

        alertDelayBox = new EditBox(f_96547_, alertX + 124, alertY + 66, 44, 16, Component.m_237113_("Launch delay"));
        alertDelayBox.m_94144_(String.valueOf(alertLaunchDelaySeconds));
        m_142416_(alertDelayBox);
        registerAlertWidget(alertDelayBox);

        alertBatteryBox = new EditBox(f_96547_, alertX + 178, alertY + 66, 44, 16, Component.m_237113_("Auto battery"));
        alertBatteryBox.m_94144_(String.valueOf(alertBatteryId));
        m_142416_(alertBatteryBox);
        registerAlertWidget(alertBatteryBox);

        alertFilterBox = new EditBox(f_96547_, alertX + 16, alertY + 102, 136, 16, Component.m_237113_("Alert filter"));
        // A null or blank saved filter is shown as "player", the same default readAlertFieldValues
        // applies when the box is emptied.
        alertFilterBox.m_94144_(alertFilter != null && !alertFilter.isBlank() ? alertFilter : "player");
        m_142416_(alertFilterBox);
        registerAlertWidget(alertFilterBox);

        radarDefenseBox = new EditBox(f_96547_, alertX + 162, alertY + 102, 60, 16, Component.m_237113_("Radar defense"));
        radarDefenseBox.m_94144_(String.valueOf(radarDefenseRadius));
        m_142416_(radarDefenseBox);
        registerAlertWidget(radarDefenseBox);

        // Closes the menu and arms placingAlertArea. The next short right click on the map then
        // creates a fixed zone there, or moves the selected zone, in handleRadarRightClick.
        alertPlaceButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("Colocar no mapa"), button -> {
            placingAlertArea = true;
            setAlertMenuOpen(false);
        }).m_252987_(alertX + 16, alertY + 132, 96, 18).m_253136_()));

        // Appends a zone that follows the radar, switches alerts on and syncs at once, so the zone
        // takes effect without pressing Salvar.
        alertCenterButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("Adicionar radar"), button -> {
            addRadarCenteredAlertZone();
            alertEnabled = true;
            syncAlertConfig();
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 120, alertY + 132, 104, 18).m_253136_()));

        alertAutoButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_(alertAutoLaunch ? "Auto" : "Manual"), button -> {
            alertAutoLaunch = !alertAutoLaunch;
            syncAlertConfig();
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 16, alertY + 160, 48, 18).m_253136_()));

        alertPetsButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_(alertIgnoreTamedPets ? "Pets ON" : "Pets OFF"), button -> {
            alertIgnoreTamedPets = !alertIgnoreTamedPets;
            syncAlertConfig();
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 68, alertY + 160, 62, 18).m_253136_()));

        alertModeButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_(alertBlacklist ? "Blacklist" : "Whitelist"), button -> {
            alertBlacklist = !alertBlacklist;
            syncAlertConfig();
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 134, alertY + 160, 74, 18).m_253136_()));

        alertEnableButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_(alertEnabled ? "Ligada" : "Desligada"), button -> {
            // Switching on needs an area: with no zones, no radar-centered mode and no fixed
            // center the toggle leaves alerts off. Switching off always works and also cancels any
            // pending map placement.
            alertEnabled = !alertEnabled && hasAnyAlertArea();
            placingAlertArea = false;
            syncAlertConfig();
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 212, alertY + 160, 58, 18).m_253136_()));

        alertWarningMessageBox = new EditBox(f_96547_, alertX + 16, alertY + 196, 220, 16, Component.m_237113_("Warning message"));
        alertWarningMessageBox.m_94199_(160);
        alertWarningMessageBox.m_94144_(alertWarningMessage != null && !alertWarningMessage.isBlank() ? alertWarningMessage : "ESPACO PROTEGIDO PROXIMO - AFASTE-SE");
        m_142416_(alertWarningMessageBox);
        registerAlertWidget(alertWarningMessageBox);

        alertInsideMessageBox = new EditBox(f_96547_, alertX + 16, alertY + 226, 220, 16, Component.m_237113_("Inside message"));
        alertInsideMessageBox.m_94199_(160);
        alertInsideMessageBox.m_94144_(alertInsideMessage != null && !alertInsideMessage.isBlank() ? alertInsideMessage : "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s");
        m_142416_(alertInsideMessageBox);
        registerAlertWidget(alertInsideMessageBox);

        // Salvar sends everything and closes. Voltar closes without reading the boxes, but the
        // typed values stay in them and go out with the next syncAlertConfig.
        registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("Salvar"), button -> {
            syncAlertConfig();
            setAlertMenuOpen(false);
        }).m_252987_(alertX + 16, alertY + 252, 96, 20).m_253136_()));

        registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("Voltar"), button -> setAlertMenuOpen(false))
                .m_252987_(alertX + 124, alertY + 252, 96, 20)
                .m_253136_()));

        // Each remove button captures its row and adds alertZoneScroll only when clicked. With
        // scroll 3, the second button therefore removes zone index 4, matching the row drawn
        // beside it.
        for (int i = 0; i < ALERT_ZONE_ROWS; i++) {
            int row = i;
            Button removeButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> removeAlertZone(alertZoneScroll + row))
                    .m_252987_(alertX + 374, alertY + 78 + i * 22, 18, 16)
                    .m_253136_()));
            alertZoneRemoveButtons.add(removeButton);
        }
        // Scroll buttons step one row and are bounded to 0..maxAlertZoneScroll;
        // refreshAlertMenuWidgets then disables the direction that cannot move further.
        alertZoneUpButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("^"), button -> {
            alertZoneScroll = Math.max(0, alertZoneScroll - 1);
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 252, alertY + 196, 24, 18).m_253136_()));
        alertZoneDownButton = registerAlertWidget(m_142416_(Button.m_253074_(Component.m_237113_("v"), button -> {
            alertZoneScroll = Math.min(maxAlertZoneScroll(), alertZoneScroll + 1);
            refreshAlertMenuWidgets();
        }).m_252987_(alertX + 282, alertY + 196, 24, 18).m_253136_()));
        // Applies the closed-menu state and current labels now that every alert widget exists.
        refreshAlertMenuWidgets();

        // Origin shared with renderAccessConfigPanel and renderAccessConfigText, which place their
        // panel at f_97735_ + RIGHT_PANEL_WIDTH, i.e. +172.
        int accessX = x + 172;
        int accessY = y + 74;
        accessWhitelistBox = new EditBox(f_96547_, accessX + 18, accessY + 86, 214, 18, Component.m_237113_("Whitelist"));
        accessWhitelistBox.m_94199_(512);
        accessWhitelistBox.m_94144_(f_97732_.blockEntity.getTerminalWhitelistText());
        m_142416_(accessWhitelistBox);
        registerAccessWidget(accessWhitelistBox);
        accessSaveButton = registerAccessWidget(m_142416_(Button.m_253074_(Component.m_237113_("Salvar whitelist"), button -> syncAccessList())
                .m_252987_(accessX + 18, accessY + 118, 104, 20)
                .m_253136_()));
        registerAccessWidget(m_142416_(Button.m_253074_(Component.m_237113_("Voltar"), button -> setAccessMenuOpen(false))
                .m_252987_(accessX + 134, accessY + 118, 98, 20)
                .m_253136_()));
        refreshAccessMenuWidgets();

        // Lancar goes through requestLaunchSelected, which either launches or opens the
        // confirmation dialog depending on the warhead mode.
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Lancar"), button -> requestLaunchSelected())
                .m_252987_(x + 18, y + 292, 114, 22)
                .m_253136_()));

        // Sits at f_97735_ + 560 - 172 + 92 = f_97735_ + 480, inside the right panel below the
        // launcher list.
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("Acesso"), button -> setAccessMenuOpen(true))
                .m_252987_(x + f_97726_ - RIGHT_PANEL_WIDTH + 92, y + 268, 54, 16)
                .m_253136_()));

        // The P/H/N toggles only flip fields. refreshLocalEntityCaches notices that they differ
        // from the cached values and refills the target cache on the next read.
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("P"), button -> showPlayers = !showPlayers)
                .m_252987_(x + 404, y + 292, 24, 20)
                .m_253136_()));
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("H"), button -> showHostile = !showHostile)
                .m_252987_(x + 434, y + 292, 24, 20)
                .m_253136_()));
        registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_("N"), button -> showPassive = !showPassive)
                .m_252987_(x + 464, y + 292, 24, 20)
                .m_253136_()));
        // Switching warhead mode closes any open confirmation, since its warning text depends on
        // the old mode, and saves the mode through syncConfig.
        warheadModeButton = registerMainWidget(m_142416_(Button.m_253074_(Component.m_237113_(warheadModeLabel()), button -> {
            damageOnlyWarhead = !damageOnlyWarhead;
            button.m_93666_(Component.m_237113_(warheadModeLabel()));
            closeLaunchConfirmation();
            syncConfig();
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }).m_252987_(x + 500, y + 292, 46, 20).m_253136_()));

        // Confirm and cancel belong to no group, so the overlay menus never show them. Only
        // refreshLaunchConfirmationWidgets switches them, following launchConfirmationOpen.
        confirmLaunchButton = m_142416_(Button.m_253074_(Component.m_237113_("Confirmar"), button -> confirmLaunchSelected())
                .m_252987_(x + 228, y + 218, 76, 20)
                .m_253136_());
        cancelLaunchButton = m_142416_(Button.m_253074_(Component.m_237113_("Cancelar"), button -> closeLaunchConfirmation())
                .m_252987_(x + 314, y + 218, 76, 20)
                .m_253136_());
        refreshLaunchConfirmationWidgets();

        // On open, the config is normalized and sent once, and remote targets are requested
        // immediately instead of waiting for the first 20-tick cycle.
        syncConfig();
        requestRadarTargetSync();
        refreshMainWidgets();
    }

    /**
     * Adds the widget to the main group and returns it unchanged, so the call can wrap m_142416_
     * inline; the alert and access variants below work the same way for their groups.
     */
    private <T extends AbstractWidget> T registerMainWidget(T widget) {
        mainWidgets.add(widget);
        return widget;
    }

    private <T extends AbstractWidget> T registerAlertWidget(T widget) {
        alertMenuWidgets.add(widget);
        return widget;
    }

    private <T extends AbstractWidget> T registerAccessWidget(T widget) {
        accessMenuWidgets.add(widget);
        return widget;
    }

    /**
     * Main controls are live only while neither the alert menu nor the access menu is open; both
     * flags of each widget follow that one value.
     */
    private void refreshMainWidgets() {
        boolean showMainControls = !alertMenuOpen && !accessMenuOpen;
        for (AbstractWidget widget : mainWidgets) {
            widget.f_93624_ = showMainControls;
            widget.f_93623_ = showMainControls;
        }
    }

    /**
     * Opening closes the access menu first, so at most one overlay is open. Closing drops focus
     * from every alert box; otherwise focusedEditBox would keep routing typed keys into a hidden
     * box.
     */
    private void setAlertMenuOpen(boolean open) {
        alertMenuOpen = open;
        if (open) {
            setAccessMenuOpen(false);
        }
        if (!open) {
            alertRadiusBox.m_93692_(false);
            alertWarningRadiusBox.m_93692_(false);
            alertFilterBox.m_93692_(false);
            alertDelayBox.m_93692_(false);
            radarDefenseBox.m_93692_(false);
            alertBatteryBox.m_93692_(false);
            alertWarningMessageBox.m_93692_(false);
            alertInsideMessageBox.m_93692_(false);
        }
        refreshAlertMenuWidgets();
        refreshMainWidgets();
    }

    /**
     * Opening closes the alert menu, reloads the whitelist text from the block entity so unsaved
     * edits from an earlier visit are discarded, and focuses the box only for a player who may
     * edit it.
     */
    private void setAccessMenuOpen(boolean open) {
        accessMenuOpen = open;
        if (open) {
            alertMenuOpen = false;
            refreshAlertMenuWidgets();
            if (accessWhitelistBox != null) {
                accessWhitelistBox.m_94144_(f_97732_.blockEntity.getTerminalWhitelistText());
                accessWhitelistBox.m_93692_(canCurrentPlayerEditAccessList());
            }
        } else if (accessWhitelistBox != null) {
            accessWhitelistBox.m_93692_(false);
        }
        refreshAccessMenuWidgets();
        refreshMainWidgets();
    }

    /**
     * Applies alert-menu visibility and relabels the toggles from the fields, so a toggle's
     * caption always reflects state that was already synced. The scroll is re-bounded because the
     * zone count may have shrunk.
     */
    private void refreshAlertMenuWidgets() {
        for (AbstractWidget widget : alertMenuWidgets) {
            widget.f_93624_ = alertMenuOpen;
            widget.f_93623_ = alertMenuOpen;
        }
        if (alertAutoButton != null) {
            alertAutoButton.m_93666_(Component.m_237113_(alertAutoLaunch ? "Auto" : "Manual"));
        }
        if (alertPetsButton != null) {
            alertPetsButton.m_93666_(Component.m_237113_(alertIgnoreTamedPets ? "Pets ON" : "Pets OFF"));
        }
        if (alertModeButton != null) {
            alertModeButton.m_93666_(Component.m_237113_(alertBlacklist ? "Blacklist" : "Whitelist"));
        }
        if (alertEnableButton != null) {
            alertEnableButton.m_93666_(Component.m_237113_(alertEnabled ? "Ligada" : "Desligada"));
        }
        if (alertPlaceButton != null) {
            // The place button shows the pending click while placing, and "move" when a zone is
            // selected, because addFixedAlertZone then replaces that zone instead of adding one.
            String placeLabel = placingAlertArea ? "Clique no mapa" : hasSelectedAlertZone() ? "Mover no mapa" : "Colocar no mapa";
            alertPlaceButton.m_93666_(Component.m_237113_(placeLabel));
        }
        if (alertCenterButton != null) {
            alertCenterButton.m_93666_(Component.m_237113_("Adicionar radar"));
        }
        alertZoneScroll = Mth.m_14045_(alertZoneScroll, 0, maxAlertZoneScroll());
        // A remove button is shown only when its row has a zone. With 2 zones and scroll 0,
        // buttons 0 and 1 are live and buttons 2 to 4 are hidden.
        for (int i = 0; i < alertZoneRemoveButtons.size(); i++) {
            Button removeButton = alertZoneRemoveButtons.get(i);
            int zoneIndex = alertZoneScroll + i;
            removeButton.f_93624_ = alertMenuOpen && zoneIndex < alertZones.size();
            removeButton.f_93623_ = removeButton.f_93624_;
        }
        // Up and down stay visible while the menu is open but take input only when they can move,
        // e.g. up is inactive at scroll 0.
        if (alertZoneUpButton != null) {
            alertZoneUpButton.f_93624_ = alertMenuOpen;
            alertZoneUpButton.f_93623_ = alertMenuOpen && alertZoneScroll > 0;
        }
        if (alertZoneDownButton != null) {
            alertZoneDownButton.f_93624_ = alertMenuOpen;
            alertZoneDownButton.f_93623_ = alertMenuOpen && alertZoneScroll < maxAlertZoneScroll();
        }
    }

    /**
     * Highest first-row index that still fills the list: 7 zones give 2, and 5 or fewer give 0.
     */
    private int maxAlertZoneScroll() {
        return Math.max(0, alertZones.size() - ALERT_ZONE_ROWS);
    }

    /**
     * True when a zone list entry, radar-centered mode or a fixed center exists; the enable toggle
     * refuses to switch on without one.
     */
    private boolean hasAnyAlertArea() {
        return !alertZones.isEmpty() || alertUseRadarCenter || alertCenter != null;
    }

    /**
     * Reads the boxes first so the new zone carries the radii currently typed. It then selects the
     * new zone, scrolls to the end and puts the scalar center fields into radar mode, so
     * syncAlertConfig sends values matching that zone.
     */
    private void addRadarCenteredAlertZone() {
        readAlertFieldValues();
        alertZones.add(new RadarBlockEntity.AlertZone(true, null, null, alertRadius, alertWarningRadius));
        alertUseRadarCenter = true;
        alertCenter = null;
        alertCenterOffset = null;
        alertZoneScroll = maxAlertZoneScroll();
        selectedAlertZoneIndex = alertZones.size() - 1;
    }

    /**
     * Stores both the clicked center and its offset from the radar. Since alertZoneCenterForRender
     * prefers the offset, the zone is later drawn relative to wherever the radar is. With a
     * selected zone the zone is replaced, which is how "Mover no mapa" moves it; otherwise it is
     * appended and selected.
     */
    private void addFixedAlertZone(Vec3 center) {
        readAlertFieldValues();
        Vec3 offset = center == null ? null : center.m_82546_(radarWorldCenter());
        RadarBlockEntity.AlertZone zone = new RadarBlockEntity.AlertZone(false, center, offset, alertRadius, alertWarningRadius);
        if (hasSelectedAlertZone()) {
            alertZones.set(selectedAlertZoneIndex, zone);
        } else {
            alertZones.add(zone);
            selectedAlertZoneIndex = alertZones.size() - 1;
        }
        alertUseRadarCenter = false;
        alertCenter = center;
        alertCenterOffset = offset;
        alertZoneScroll = maxAlertZoneScroll();
    }

    /**
     * Out-of-range indices are ignored. The selection index is kept on the same zone: with zone 3
     * selected, removing zone 1 leaves zone 2 selected, while removing the selected zone clears
     * the selection.
     */
    private void removeAlertZone(int index) {
        if (index < 0 || index >= alertZones.size()) {
            return;
        }
        alertZones.remove(index);
        if (selectedAlertZoneIndex == index) {
            selectedAlertZoneIndex = -1;
        } else if (selectedAlertZoneIndex > index) {
            selectedAlertZoneIndex--;
        }
        alertZoneScroll = Mth.m_14045_(alertZoneScroll, 0, maxAlertZoneScroll());
        // Without a selection the scalar alert fields reload from the first zone, so the next sync
        // does not send the removed zone's center.
        if (!hasSelectedAlertZone()) {
            applyPrimaryAlertZoneFromList();
        }
        // An empty list forces alerts off; otherwise the enabled state is kept as it was.
        alertEnabled = !alertZones.isEmpty() && alertEnabled;
        syncAlertConfig();
        refreshAlertMenuWidgets();
    }

    private boolean hasSelectedAlertZone() {
        return selectedAlertZoneIndex >= 0 && selectedAlertZoneIndex < alertZones.size();
    }

    /**
     * Loads the chosen zone into the scalar fields and radius boxes so later edits apply to it
     * through applySelectedAlertZoneEdit. An invalid index only clears the selection, without
     * sound.
     */
    private void selectAlertZone(int index) {
        if (index < 0 || index >= alertZones.size()) {
            selectedAlertZoneIndex = -1;
            refreshAlertMenuWidgets();
            return;
        }
        selectedAlertZoneIndex = index;
        RadarBlockEntity.AlertZone zone = alertZones.get(index);
        alertUseRadarCenter = zone.useRadarCenter();
        alertCenter = zone.useRadarCenter() ? null : alertZoneCenterForRender(zone);
        alertCenterOffset = zone.useRadarCenter() ? null : zone.centerOffset();
        alertRadius = zone.radius();
        alertWarningRadius = effectiveZoneWarningRadius(zone);
        if (alertRadiusBox != null) {
            alertRadiusBox.m_94144_(String.valueOf(alertRadius));
        }
        if (alertWarningRadiusBox != null) {
            alertWarningRadiusBox.m_94144_(String.valueOf(alertWarningRadius));
        }
        refreshAlertMenuWidgets();
        TacticalUiSoundPlayer.playTargetSelectedCue();
    }

    /**
     * Rebuilds the selected zone from the scalar fields. The center is recomputed from the current
     * radar position and its offset stored again, so a moved radar does not leave an old offset
     * behind.
     */
    private void applySelectedAlertZoneEdit() {
        if (!hasSelectedAlertZone()) {
            return;
        }
        Vec3 center = alertUseRadarCenter ? null : currentAlertCenterForRender();
        Vec3 offset = center == null ? null : center.m_82546_(radarWorldCenter());
        alertZones.set(selectedAlertZoneIndex, new RadarBlockEntity.AlertZone(alertUseRadarCenter, center, offset, alertRadius, alertWarningRadius));
    }

    /**
     * Mirrors the first zone into the scalar fields and boxes, or clears the center when no zone
     * is left.
     */
    private void applyPrimaryAlertZoneFromList() {
        if (alertZones.isEmpty()) {
            alertUseRadarCenter = false;
            alertCenter = null;
            alertCenterOffset = null;
            return;
        }
        RadarBlockEntity.AlertZone primary = alertZones.get(0);
        alertUseRadarCenter = primary.useRadarCenter();
        alertCenter = primary.useRadarCenter() ? null : alertZoneCenterForRender(primary);
        alertCenterOffset = primary.useRadarCenter() ? null : primary.centerOffset();
        alertRadius = primary.radius();
        // A zone warning radius of 0 or less means the default radius + min(48, max(12, radius *
        // 0.35)). A radius of 100 gives 135, 20 gives 32 and 200 gives 248.
        alertWarningRadius = primary.warningRadius() <= 0 ? (int) Math.round(alertRadius + Math.max(12.0, Math.min(48.0, alertRadius * 0.35))) : primary.warningRadius();
        if (alertRadiusBox != null) {
            alertRadiusBox.m_94144_(String.valueOf(alertRadius));
        }
        if (alertWarningRadiusBox != null) {
            alertWarningRadiusBox.m_94144_(String.valueOf(alertWarningRadius));
        }
    }

    /**
     * The whole access menu becomes visible when open, but the whitelist box and save button
     * accept input only for a player allowed to edit; Voltar stays usable for everyone.
     */
    private void refreshAccessMenuWidgets() {
        boolean owner = canCurrentPlayerEditAccessList();
        for (AbstractWidget widget : accessMenuWidgets) {
            widget.f_93624_ = accessMenuOpen;
            widget.f_93623_ = accessMenuOpen && (owner || widget != accessWhitelistBox && widget != accessSaveButton);
        }
        if (accessSaveButton != null) {
            accessSaveButton.f_93623_ = accessMenuOpen && owner;
        }
    }

    /**
     * Needs a local player; without one the check is false, and editing then depends only on
     * whether the terminal has an owner.
     */
    private boolean isCurrentPlayerOwner() {
        return f_96541_ != null && f_96541_.f_91074_ != null && f_97732_.blockEntity.isTerminalOwner(f_96541_.f_91074_);
    }

    /**
     * A terminal with no owner yet can be edited by anyone who opens it.
     */
    private boolean canCurrentPlayerEditAccessList() {
        return isCurrentPlayerOwner() || !f_97732_.blockEntity.hasTerminalOwner();
    }

    /**
     * Keeps only selected IDs that still exist and picks a default when none remain. With {3}
     * selected and a new list holding batteries 1 and 2, the set empties and battery 1 is chosen.
     */
    public void updateLaunchers(List<SyncLaunchersPacket.LauncherData> list) {
        launchers = list;
        Set<Integer> available = new HashSet<>();
        for (SyncLaunchersPacket.LauncherData data : list) {
            available.add(data.batteryId);
        }
        selectedBatteryIds.retainAll(available);
        if (selectedBatteryIds.isEmpty()) {
            selectDefaultBattery(list);
        }
    }

    /**
     * Packet entry point: the list reaches the screen only if a RadarScreen is the current screen,
     * otherwise it is dropped.
     */
    public static void handleLauncherSync(List<SyncLaunchersPacket.LauncherData> list) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen radar) {
            radar.updateLaunchers(list);
        }
    }

    /**
     * Null lists become empty ones, so later loops never need a null check.
     */
    public void updateRemoteRadarTargets(List<SyncRadarPacket.PlayerTargetData> players, List<SyncRadarPacket.MobTargetData> mobs) {
        remotePlayerTargets = players == null ? new ArrayList<>() : new ArrayList<>(players);
        remoteMobTargets = mobs == null ? new ArrayList<>() : new ArrayList<>(mobs);
    }

    public static void handleRadarTargetSync(List<SyncRadarPacket.PlayerTargetData> players, List<SyncRadarPacket.MobTargetData> mobs) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen radar) {
            radar.updateRemoteRadarTargets(players, mobs);
        }
    }

    /**
     * Runs once per call of m_181908_ after the superclass, and requests remote targets every 20
     * calls so off-screen positions keep refreshing while the screen is open.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (++radarTargetSyncTicks >= 20) {
            radarTargetSyncTicks = 0;
            requestRadarTargetSync();
        }
    }

    private void requestRadarTargetSync() {
        ModMessages.sendToServer(new RequestRadarTargetsPacket(f_97732_.blockEntity.m_58899_()));
    }

    /**
     * Prefers battery 1 when the list has it, otherwise the first listed launcher's battery; an
     * empty list leaves no selection.
     */
    private void selectDefaultBattery(List<SyncLaunchersPacket.LauncherData> list) {
        selectedBatteryIds.clear();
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
        selectedBatteryIds.add(selected.batteryId);
    }

    /**
     * Scrolling over the map zooms in steps of 50 blocks below a 500-block radius and 100 above,
     * within 100 to 10000; scrolling up (positive delta) zooms in. A radius of 450 scrolled up
     * becomes 400, one of 500 scrolled down becomes 600, and each change is saved at once.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isInsideRadar(mouseX, mouseY)) {
            int step = currentRadius < 500 ? 50 : 100;
            currentRadius = Mth.m_14045_(currentRadius + (delta > 0 ? -step : step), 100, 10000);
            radiusBox.m_94144_(String.valueOf(currentRadius));
            syncConfig();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * While a box has focus every key except code 256 is given only to that box and consumed, so
     * the superclass never acts on keys typed into a box; code 256 still goes to the superclass.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        EditBox focusedBox = focusedEditBox();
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
     * Typed characters go straight to the focused box for the same reason.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        EditBox focusedBox = focusedEditBox();
        if (focusedBox != null) {
            focusedBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Returns the first focused box in this fixed order, or null when none is focused.
     */
    private EditBox focusedEditBox() {
        if (networkBox != null && networkBox.m_93696_()) {
            return networkBox;
        }
        if (radiusBox != null && radiusBox.m_93696_()) {
            return radiusBox;
        }
        if (alertRadiusBox != null && alertRadiusBox.m_93696_()) {
            return alertRadiusBox;
        }
        if (alertWarningRadiusBox != null && alertWarningRadiusBox.m_93696_()) {
            return alertWarningRadiusBox;
        }
        if (alertFilterBox != null && alertFilterBox.m_93696_()) {
            return alertFilterBox;
        }
        if (alertDelayBox != null && alertDelayBox.m_93696_()) {
            return alertDelayBox;
        }
        if (radarDefenseBox != null && radarDefenseBox.m_93696_()) {
            return radarDefenseBox;
        }
        if (alertBatteryBox != null && alertBatteryBox.m_93696_()) {
            return alertBatteryBox;
        }
        if (alertWarningMessageBox != null && alertWarningMessageBox.m_93696_()) {
            return alertWarningMessageBox;
        }
        if (alertInsideMessageBox != null && alertInsideMessageBox.m_93696_()) {
            return alertInsideMessageBox;
        }
        if (accessWhitelistBox != null && accessWhitelistBox.m_93696_()) {
            return accessWhitelistBox;
        }
        return null;
    }

    /**
     * Clicks are routed by mode. The alert menu gets the zone list first, the access menu and the
     * confirmation dialog block all map input, and otherwise the launcher list and lock queue are
     * tried before the map. On the map, left press starts panning and right press starts a
     * selection rectangle.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (alertMenuOpen) {
            if (button == 0 && handleAlertZoneListClick(mouseX, mouseY)) {
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (accessMenuOpen || launchConfirmationOpen) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        if (handleLauncherListClick(mouseX, mouseY) || handleMarkedTargetClick(mouseX, mouseY)) {
            return true;
        }

        if (isInsideRadar(mouseX, mouseY)) {
            if (button == 0) {
                draggingRadar = true;
                return true;
            }
            if (button == 1) {
                selectingRadarArea = true;
                selectionStartX = mouseX;
                selectionStartY = mouseY;
                selectionEndX = mouseX;
                selectionEndY = mouseY;
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Mirrors renderAlertZoneList's geometry: rows are 22 px apart from listY + 20. The click area
     * stops 24 px short of the box's right edge, at listX + 122, leaving the X buttons at listX +
     * 126 their own space. The first row without a zone ends the search.
     */
    private boolean handleAlertZoneListClick(double mouseX, double mouseY) {
        int listX = f_97735_ + 142 + 248;
        int listY = f_97736_ + 42 + 54;
        int boxY = listY + 14;
        int boxWidth = 146;
        for (int row = 0; row < ALERT_ZONE_ROWS; row++) {
            int zoneIndex = alertZoneScroll + row;
            if (zoneIndex >= alertZones.size()) {
                return false;
            }
            int rowY = boxY + 6 + row * 22;
            boolean insideRow = mouseX >= listX + 4
                    && mouseX <= listX + boxWidth - 24
                    && mouseY >= rowY - 2
                    && mouseY <= rowY + 16;
            if (insideRow) {
                selectAlertZone(zoneIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Right release ends a selection. A drag shorter than 8 px (squared length 64) counts as a
     * click: moving 5 px by 5 px gives 50, so it is handled as a single click by
     * handleRadarRightClick. Longer drags lock the boxed targets or refresh the boxed terrain,
     * depending on chunkUpdateMode.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 1 && selectingRadarArea) {
            selectingRadarArea = false;
            selectionEndX = mouseX;
            selectionEndY = mouseY;
            double dx = selectionEndX - selectionStartX;
            double dy = selectionEndY - selectionStartY;
            if (dx * dx + dy * dy > 64.0) {
                if (chunkUpdateMode) {
                    refreshSelectedChunks();
                } else {
                    selectTargetsInRectangle();
                }
                return true;
            }
            return handleRadarRightClick(mouseX, mouseY);
        }
        // Any other release ends panning before the superclass handles it.
        draggingRadar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Dragging divides the mouse delta by radarScale to pan in world blocks: at 0.36 px per block
     * a 9 px drag pans 25 blocks. Leaving the map stops the pan update but keeps draggingRadar set
     * until release.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingRadar && button == 0 && isInsideRadar(mouseX, mouseY)) {
            mapOffsetX += dragX / radarScale();
            mapOffsetY += dragY / radarScale();
            return true;
        }
        if (selectingRadarArea && button == 1) {
            selectionEndX = mouseX;
            selectionEndY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Draws the frame, panels and map. The map layers are drawn between m_280588_, which receives
     * the radar square, and m_280618_, bottom to top: terrain, grid, alert zones, blast zones,
     * missiles, targets, launchers, radar marker, lock crosses and, last, the selection rectangle.
     * Overlay panel backgrounds come after, and their text is drawn later in m_88315_.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280024_(x, y, x + f_97726_, y + f_97727_, -234419182, -266984929);
        graphics.m_280024_(x + 2, y + 2, x + f_97726_ - 2, y + 38, -736086464, 1613220024);
        renderGlassPanel(graphics, x + 8, y + 8, 142, f_97727_ - 16, 1510412310, 2048813426);
        renderGlassPanel(graphics, x + f_97726_ - RIGHT_PANEL_WIDTH, y + 8, RIGHT_PANEL_WIDTH - 8, f_97727_ - 16, 1342640150, 1780377970);

        renderGlassPanel(graphics, radarCenterX() - RADAR_RADIUS - 10, radarCenterY() - RADAR_RADIUS - 10, RADAR_RADIUS * 2 + 20, RADAR_RADIUS * 2 + 20, 570690061, 1078392014);
        graphics.m_280637_(x, y, f_97726_, f_97727_, -10292528);
        graphics.m_280509_(x + 12, y + 36, x + f_97726_ - 12, y + 37, 1718943714);

        graphics.m_280588_(radarCenterX() - RADAR_RADIUS, radarCenterY() - RADAR_RADIUS, radarCenterX() + RADAR_RADIUS, radarCenterY() + RADAR_RADIUS);
        renderTerrainMap(graphics);
        renderGrid(graphics);
        renderAlertArea(graphics);
        renderMarkedBlastZones(graphics);
        renderMissiles(graphics);
        renderTargets(graphics, mouseX, mouseY);
        renderLaunchers(graphics);
        renderRadarMarker(graphics);
        renderMarkedPositions(graphics);
        renderSelectionRectangle(graphics);
        graphics.m_280618_();

        renderRadarFrame(graphics);
        renderLauncherList(graphics, mouseX, mouseY);
        renderMarkedTargetsPanel(graphics, mouseX, mouseY);
        if (alertMenuOpen) {
            renderAlertConfigPanel(graphics);
        }
        if (accessMenuOpen) {
            renderAccessConfigPanel(graphics);
        }
        if (launchConfirmationOpen) {
            renderLaunchConfirmationPanel(graphics);
        }
    }

    /**
     * Empty; every label of this screen is drawn in m_88315_ and the render*Text methods.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Rebuilds the texture when none exists, the scan radius changed, the pan drifted more than 48
     * px and 3 ticks have passed, or a new archive version exists and 20 ticks have passed.
     * Otherwise the baked image is drawn shifted by the drift; without a texture a plain fill
     * covers the map square.
     */
    private void renderTerrainMap(GuiGraphics graphics) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }

        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        long archiveVersion = RadarTerrainArchive.archiveVersion();
        int textureShiftX = (int) Math.round((mapOffsetX - terrainTextureOffsetX) * scale);
        int textureShiftY = (int) Math.round((mapOffsetY - terrainTextureOffsetY) * scale);
        boolean archiveChanged = archiveVersion != terrainTextureArchiveVersion
                && f_96541_.f_91073_.m_46467_() - lastTerrainTextureBuildTick >= TERRAIN_ARCHIVE_REFRESH_TICKS;
        boolean canRebuildThisTick = f_96541_.f_91073_.m_46467_() - lastTerrainTextureBuildTick >= TERRAIN_REBUILD_MIN_INTERVAL_TICKS;
        boolean textureShiftExceeded = Math.abs(textureShiftX) > TERRAIN_REBUILD_SHIFT_PIXELS
                || Math.abs(textureShiftY) > TERRAIN_REBUILD_SHIFT_PIXELS;
        boolean needsRebuild = terrainTextureLocation == null
                || terrainTextureRadius != currentRadius
                || (textureShiftExceeded && canRebuildThisTick)
                || archiveChanged;
        if (needsRebuild) {
            rebuildTerrainTexture(archiveVersion);
            // The shift is recomputed after a rebuild, which resets the baked offset and so brings
            // the shift back to zero.
            textureShiftX = (int) Math.round((mapOffsetX - terrainTextureOffsetX) * scale);
            textureShiftY = (int) Math.round((mapOffsetY - terrainTextureOffsetY) * scale);
        }

        if (terrainTextureLocation == null) {
            graphics.m_280509_(cx - RADAR_RADIUS, cy - RADAR_RADIUS, cx + RADAR_RADIUS, cy + RADAR_RADIUS, -15919843);
            return;
        }

        // The 312 px texture is centred on the map and moved by the shift. A drift of up to 48 px
        // still covers the 108 px map radius thanks to the padding.
        int drawX = cx - TERRAIN_TEXTURE_SIZE / 2 + textureShiftX;
        int drawY = cy - TERRAIN_TEXTURE_SIZE / 2 + textureShiftY;
        graphics.m_280163_(
                terrainTextureLocation,
                drawX,
                drawY,
                0.0F,
                0.0F,
                TERRAIN_TEXTURE_SIZE,
                TERRAIN_TEXTURE_SIZE,
                TERRAIN_TEXTURE_SIZE,
                TERRAIN_TEXTURE_SIZE
        );
    }

    /**
     * Samples the archive once per texture pixel, mapping the pixel's offset from the texture
     * centre to world blocks: world = radar + offset / scale - pan. At scale 0.36 with no pan, the
     * pixel 36 px right of centre samples the block 100 blocks east of the radar. The radius, pan
     * and tick are recorded first so renderTerrainMap can measure drift against this bake.
     */
    private void rebuildTerrainTexture(long archiveVersion) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        ensureTerrainTexture();
        if (terrainImage == null || terrainTexture == null) {
            return;
        }
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();
        terrainTextureRadius = currentRadius;
        terrainTextureOffsetX = mapOffsetX;
        terrainTextureOffsetY = mapOffsetY;
        lastTerrainTextureBuildTick = f_96541_.f_91073_.m_46467_();
        int half = TERRAIN_TEXTURE_SIZE / 2;
        int knownPixels = 0;
        for (int texY = 0; texY < TERRAIN_TEXTURE_SIZE; texY++) {
            double py = texY - half;
            for (int texX = 0; texX < TERRAIN_TEXTURE_SIZE; texX++) {
                double px = texX - half;
                int worldX = Mth.m_14107_(radarX + px / scale - terrainTextureOffsetX);
                int worldZ = Mth.m_14107_(radarZ + py / scale - terrainTextureOffsetY);
                RadarTerrainArchive.TerrainSample sample = RadarTerrainArchive.sampleColorAt(
                        f_96541_.f_91073_,
                        worldX,
                        worldZ,
                        samplePos
                );
                if (sample.known()) {
                    knownPixels++;
                }
                terrainImage.m_84988_(texX, texY, toNativeRgba(sample.argb()));
            }
        }
        // Coverage is known pixels over all 312 * 312 = 97344 pixels; 48672 known pixels give 50%.
        terrainCoveragePercent = Math.round(knownPixels * 100.0F / (TERRAIN_TEXTURE_SIZE * TERRAIN_TEXTURE_SIZE));
        // The filled image is uploaded here; pixels set on the NativeImage are not shown until
        // this call.
        terrainTexture.m_117985_();
        terrainTextureArchiveVersion = RadarTerrainArchive.archiveVersion();
    }

    /**
     * Creates the image and texture once and registers them through f_96541_.m_91097_() under a
     * name that includes System.identityHashCode(this), so two open screens never share one
     * texture name.
     */
    private void ensureTerrainTexture() {
        if (terrainTexture != null || f_96541_ == null) {
            return;
        }
        terrainImage = new NativeImage(NativeImage.Format.RGBA, TERRAIN_TEXTURE_SIZE, TERRAIN_TEXTURE_SIZE, false);
        terrainTexture = new DynamicTexture(terrainImage);
        terrainTextureLocation = f_96541_.m_91097_()
                .m_118490_("guidedmissiles_radar_" + System.identityHashCode(this), terrainTexture);
    }

    // Swaps the red and blue channels, keeping alpha and green in place.
    private static int toNativeRgba(int argb) {
        // For 0xFF112233 the result is 0xFF332211. The red byte is masked before the right shift,
        // so sign extension cannot leak into the upper bits.
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >> 16) | ((argb & 0x000000FF) << 16);
    }

    /**
     * The grid step is a quarter of the scan radius rounded down to a multiple of 50 blocks, at
     * least 50, and at least 12 px on screen. A 1000-block radius gives 250 blocks, which is 27 px
     * at scale 0.108. floorMod keeps the pan shift within one step, so the lines move with the map
     * and wrap around.
     */
    private void renderGrid(GuiGraphics graphics) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        int step = Math.max(50, (currentRadius / 4 / 50) * 50);
        int pixelStep = Math.max(12, (int) Math.round(step * scale));
        int shiftX = Math.floorMod((int) Math.round(mapOffsetX * scale), pixelStep);
        int shiftY = Math.floorMod((int) Math.round(mapOffsetY * scale), pixelStep);
        for (int offset = -RADAR_RADIUS; offset <= RADAR_RADIUS; offset += pixelStep) {
            graphics.m_280509_(cx - RADAR_RADIUS, cy + offset + shiftY, cx + RADAR_RADIUS, cy + offset + shiftY + 1, 405927894);
            graphics.m_280509_(cx + offset + shiftX, cy - RADAR_RADIUS, cx + offset + shiftX + 1, cy + RADAR_RADIUS, 405927894);
        }
    }

    private void renderRadarSweep(GuiGraphics graphics, float partialTick) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        double scale = radarScale();
        int radarX = radarCenterX() + (int) Math.round(mapOffsetX * scale);
        int radarY = radarCenterY() + (int) Math.round(mapOffsetY * scale);
        int scanRadius = Math.min(RADAR_RADIUS - 3, Math.max(5, (int) Math.round(300.0 * scale)));
        long gameTime = f_96541_.f_91073_.m_46467_();
        double angle = (gameTime + partialTick) * 0.105;
        drawCircleClipped(graphics, radarX, radarY, scanRadius, 1716060128);
        drawCircleClipped(graphics, radarX, radarY, Math.max(2, scanRadius / 2), 860422112);

        if (insideRadarCircle(radarX, radarY)) {
            fillCircle(graphics, radarX, radarY, 4, -9437200);
            fillCircle(graphics, radarX, radarY, 2, 0xFFFFFFFF);
        }

        for (int trail = 0; trail < 5; trail++) {
            double trailAngle = angle - trail * 0.105;
            int alpha = Math.max(34, 170 - trail * 28);
            int color = (alpha << 24) | 0x48FFE0;
            int endX = radarX + (int) Math.round(Math.cos(trailAngle) * scanRadius);
            int endY = radarY + (int) Math.round(Math.sin(trailAngle) * scanRadius);
            drawLine(graphics, radarX, radarY, endX, endY, color);
        }
    }

    /**
     * Draws 90 single-pixel dots, one every 4 degrees, and skips dots outside the map circle,
     * which keeps large rings from spilling past the round map.
     */
    private void drawCircleClipped(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int angle = 0; angle < 360; angle += 4) {
            double radians = Math.toRadians(angle);
            int px = centerX + (int) Math.round(Math.cos(radians) * radius);
            int py = centerY + (int) Math.round(Math.sin(radians) * radius);
            if (insideRadarCircle(px, py)) {
                graphics.m_280509_(px, py, px + 1, py + 1, color);
            }
        }
    }

    /**
     * Fills the circle one row at a time, clipped to the map's bounding square rather than the
     * circle; the drawing region set in m_7286_ also limits it to that square.
     */
    private void fillCircleClipped(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        int minY = Math.max(centerY - radius, radarCenterY() - RADAR_RADIUS);
        int maxY = Math.min(centerY + radius, radarCenterY() + RADAR_RADIUS);
        for (int y = minY; y <= maxY; y++) {
            int dy = y - centerY;
            int halfWidth = (int) Math.sqrt(Math.max(0, radius * radius - dy * dy));
            int minX = Math.max(centerX - halfWidth, radarCenterX() - RADAR_RADIUS);
            int maxX = Math.min(centerX + halfWidth, radarCenterX() + RADAR_RADIUS);
            graphics.m_280509_(minX, y, maxX + 1, y + 1, color);
        }
    }

    /**
     * Refreshes caches and prunes dead locks first, then projects each loaded target through the
     * shared projection and skips any outside the circle. Remote markers are drawn afterwards, so
     * they sit on top of local ones.
     */
    private void renderTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        collectTargets();
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;

        for (LivingEntity target : targets) {
            double dx = target.m_20185_() - radarX + mapOffsetX;
            double dz = target.m_20189_() - radarZ + mapOffsetY;
            int px = cx + (int) (dx * scale);
            int pz = cy + (int) (dz * scale);
            if (!insideRadarCircle(px, pz)) {
                continue;
            }

            boolean selected = lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.m_20148_()));
            int color;
            if (target instanceof Player) {
                // Player color depends on undergroundDepth above 20 blocks; an unloaded column
                // reports 999, so such players get the deep color.
                color = undergroundDepth(target) > 20.0 ? -15451242 : -9443073;
            } else if (target instanceof Enemy) {
                color = -39579;
            } else {
                color = -8061030;
            }
            if (selected) {
                color = 0xFFFFD857;
            }

            fillCircle(graphics, px, pz, selected ? 4 : 3, color);
            // Names appear for locked targets and for targets within 5 px of the mouse on both
            // axes.
            if (selected || Math.abs(mouseX - px) < 5 && Math.abs(mouseY - pz) < 5) {
                graphics.m_280056_(f_96547_, target.m_5446_().getString(), px + 6, pz - 5, 0xFFFFFFFF, true);
            }
        }

        renderRemotePlayerTargets(graphics, mouseX, mouseY);
        renderRemoteMobTargets(graphics, mouseX, mouseY);
    }

    /**
     * Draws server-reported players that are not also loaded locally. Markers outside the map are
     * pinned to a ring 8 px inside the edge, given a cross and drawn with the alpha byte replaced
     * by 0xAA. Their label adds the true horizontal distance from the radar, since the pinned
     * position no longer shows it.
     */
    private void renderRemotePlayerTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!showPlayers || remotePlayerTargets.isEmpty()) {
            return;
        }
        Vec3 radarCenter = radarWorldCenter();
        for (SyncRadarPacket.PlayerTargetData target : remotePlayerTargets) {
            if (hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), true);
            boolean selected = lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.id()));
            int baseColor = target.deepUnderground() ? -15451242 : -9443073;
            int color = selected ? 0xFFFFD857 : (marker.inside ? baseColor : (0xAA000000 | (baseColor & 0x00FFFFFF)));
            fillCircle(graphics, marker.x, marker.y, selected ? 4 : 3, color);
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
                graphics.m_280056_(f_96547_, label, marker.x + 6, marker.y - 5, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Same scheme as remote players, for mobs: kind 2 uses the hostile color and the H toggle, any
     * other kind the passive color and the N toggle, and pinned markers use alpha 0x99 and a
     * slightly smaller cross.
     */
    private void renderRemoteMobTargets(GuiGraphics graphics, int mouseX, int mouseY) {
        if (remoteMobTargets.isEmpty()) {
            return;
        }
        Vec3 radarCenter = radarWorldCenter();
        for (SyncRadarPacket.MobTargetData target : remoteMobTargets) {
            if (hasLocalTarget(target.id()) || !shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), true);
            boolean selected = lockedTargets.stream().anyMatch(lock -> lock.matchesEntity(target.id()));
            int baseColor = target.kind() == 2 ? -39579 : -8061030;
            int color = selected ? 0xFFFFD857 : (marker.inside ? baseColor : (0x99000000 | (baseColor & 0x00FFFFFF)));
            fillCircle(graphics, marker.x, marker.y, selected ? 4 : 3, color);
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
                graphics.m_280056_(f_96547_, label, marker.x + 6, marker.y - 5, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Telemetry tracks are drawn first and their entity IDs recorded, so a loaded missile with the
     * same ID is not drawn twice. Remaining loaded missiles get a tail 8 px long opposite their
     * horizontal motion; a motion shorter than 0.001 draws no tail.
     */
    private void renderMissiles(GuiGraphics graphics) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        refreshLocalEntityCaches(false);
        List<RadarMissileTelemetry.TrackView> telemetryTracks = RadarMissileTelemetry.tracks();
        Set<Integer> renderedTelemetry = new HashSet<>();
        for (RadarMissileTelemetry.TrackView track : telemetryTracks) {
            renderedTelemetry.add(track.data().id());
            renderMissileTrack(graphics, track);
        }
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (MissileEntity missile : localMissiles) {
            if (renderedTelemetry.contains(missile.m_19879_())) {
                continue;
            }
            int px = cx + (int) ((missile.m_20185_() - radarX + mapOffsetX) * scale);
            int pz = cy + (int) ((missile.m_20189_() - radarZ + mapOffsetY) * scale);
            if (!insideRadarCircle(px, pz)) {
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
            drawLine(graphics, tailX, tailZ, px, pz, -1140880896);
            fillCircle(graphics, px, pz, 5, 1157607964);
            fillCircle(graphics, px, pz, 3, missile.isTerminalPhase() ? -47816 : 0xFFFFD857);
            fillCircle(graphics, px, pz, 1, 0xFFFFFFFF);
        }
    }

    /**
     * Draws each history segment whose start or end lies on the map, then the impact marker even
     * when the missile itself is off-map, then the missile with a 9 px tail and an ETA label. The
     * order keeps the missile above its own trail.
     */
    private void renderMissileTrack(GuiGraphics graphics, RadarMissileTelemetry.TrackView track) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        Vec3 previous = null;
        for (Vec3 point : track.history()) {
            if (previous != null) {
                int x0 = cx + (int) ((previous.f_82479_ - radarX + mapOffsetX) * scale);
                int z0 = cy + (int) ((previous.f_82481_ - radarZ + mapOffsetY) * scale);
                int x1 = cx + (int) ((point.f_82479_ - radarX + mapOffsetX) * scale);
                int z1 = cy + (int) ((point.f_82481_ - radarZ + mapOffsetY) * scale);
                if (insideRadarCircle(x0, z0) || insideRadarCircle(x1, z1)) {
                    drawLine(graphics, x0, z0, x1, z1, 1728027169);
                }
            }
            previous = point;
        }

        SyncMissilesPacket.MissileData data = track.data();
        if (data.hasImpact()) {
            renderImpactMarker(graphics, data.impactX(), data.impactZ(), data.tier(), data.impactTicks());
        }

        int px = cx + (int) ((data.x() - radarX + mapOffsetX) * scale);
        int pz = cy + (int) ((data.z() - radarZ + mapOffsetY) * scale);
        if (!insideRadarCircle(px, pz)) {
            return;
        }
        double length = Math.sqrt(data.motionX() * data.motionX() + data.motionZ() * data.motionZ());
        int tailX = px;
        int tailZ = pz;
        if (length > 0.001) {
            tailX = px - (int) Math.round(data.motionX() / length * 9.0);
            tailZ = pz - (int) Math.round(data.motionZ() / length * 9.0);
        }
        drawLine(graphics, tailX, tailZ, px, pz, -855668224);
        fillCircle(graphics, px, pz, 6, 1291825692);
        fillCircle(graphics, px, pz, 3, data.terminal() ? -47816 : 0xFFFFD857);
        fillCircle(graphics, px, pz, 1, 0xFFFFFFFF);
        String eta = "ETA " + RadarMissileTelemetry.formatEta(data.impactTicks());
        graphics.m_280056_(f_96547_, eta, px + 8, pz + 5, data.terminal() ? -36520 : 0xFFFFD857, true);
    }

    /**
     * Launchers inside the map are drawn as rings; selected batteries use the highlighted inner
     * and outline colors.
     */
    private void renderLaunchers(GuiGraphics graphics) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (SyncLaunchersPacket.LauncherData data : launchers) {
            Vec3 launcherCenter = launcherWorldCenter(data);
            double dx = launcherCenter.f_82479_ - radarX + mapOffsetX;
            double dz = launcherCenter.f_82481_ - radarZ + mapOffsetY;
            int px = cx + (int) (dx * scale);
            int pz = cy + (int) (dz * scale);
            if (!insideRadarCircle(px, pz)) {
                continue;
            }
            int inner = selectedBatteryIds.contains(data.batteryId) ? 0xFFFFFFFF : -9141876;
            int outline = selectedBatteryIds.contains(data.batteryId) ? -10364929 : -12036250;
            fillCircle(graphics, px, pz, 4, outline);
            fillCircle(graphics, px, pz, 2, inner);
        }
    }

    /**
     * Not pinned to the edge: once the pan moves the radar off the map, its marker disappears.
     */
    private void renderRadarMarker(GuiGraphics graphics) {
        RadarMarker marker = radarMarker(radarWorldCenter().f_82479_, radarWorldCenter().f_82481_, false);
        if (!marker.inside()) {
            return;
        }
        drawCircleClipped(graphics, marker.x(), marker.y(), 8, -579665952);
        graphics.m_280509_(marker.x() - 6, marker.y(), marker.x() + 7, marker.y() + 1, -9240608);
        graphics.m_280509_(marker.x(), marker.y() - 6, marker.x() + 1, marker.y() + 7, -9240608);
        fillCircle(graphics, marker.x(), marker.y(), 3, -16051176);
        fillCircle(graphics, marker.x(), marker.y(), 1, 0xFFFFD857);
        graphics.m_280056_(f_96547_, "RADAR", marker.x() + 8, marker.y() - 4, -9240608, true);
    }

    /**
     * Draws a cross at each lock's stored position. For entity locks this is where the entity was
     * when locked, while the live entity is drawn separately by renderTargets.
     */
    private void renderMarkedPositions(GuiGraphics graphics) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        for (LockedTarget lock : lockedTargets) {
            if (lock.targetPos == null) {
                continue;
            }
            int px = cx + (int) ((lock.targetPos.f_82479_ - radarX + mapOffsetX) * scale);
            int pz = cy + (int) ((lock.targetPos.f_82481_ - radarZ + mapOffsetY) * scale);
            if (!insideRadarCircle(px, pz)) {
                continue;
            }
            fillCircle(graphics, px, pz, 6, 956291159);
            fillCircle(graphics, px, pz, 2, 0xFFFFD857);
            graphics.m_280509_(px - 1, pz - 8, px + 1, pz + 9, -1426073513);
            graphics.m_280509_(px - 8, pz - 1, px + 9, pz + 1, -1426073513);
        }
    }

    /**
     * Each lock with a resolvable position gets blast rings for the tier of the launcher that
     * would fire at it. With selected launchers of tiers 3 and 5 and three locks, the rings show
     * tiers 3, 5 and 3; a lock with no position does not advance the count.
     */
    private void renderMarkedBlastZones(GuiGraphics graphics) {
        if (lockedTargets.isEmpty()) {
            return;
        }
        List<SyncLaunchersPacket.LauncherData> selectedLaunchers = selectedLaunchersInLaunchOrder();
        int launchIndex = 0;
        for (LockedTarget lock : lockedTargets) {
            Vec3 target = resolveLockTargetPosition(lock);
            if (target == null) {
                continue;
            }
            int tier = tierForLaunchIndex(selectedLaunchers, launchIndex++);
            renderBlastZones(graphics, target.f_82479_, target.f_82481_, tier, false);
        }
    }

    /**
     * Draws three rings for the tier's light, lethal and destruction radii, each at least 2 px, so
     * small blasts stay visible at large scan radii. The centre dot and optional label appear only
     * when the centre is on the map.
     */
    private void renderBlastZones(GuiGraphics graphics, double worldX, double worldZ, int tier, boolean label) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        int px = cx + (int) ((worldX - radarCenter.f_82479_ + mapOffsetX) * scale);
        int pz = cy + (int) ((worldZ - radarCenter.f_82481_ + mapOffsetY) * scale);

        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(tier);
        int lightRadiusPx = Math.max(2, (int) Math.round(profile.lightDamageRadius() * scale));
        int lethalRadiusPx = Math.max(2, (int) Math.round(profile.lethalRadius() * scale));
        int destructionRadiusPx = Math.max(2, (int) Math.round(profile.destructionRadius() * scale));
        int lethalColor = profile.instantKillTier() ? -1426115532 : -1426089165;

        drawCircleClipped(graphics, px, pz, lightRadiusPx, -1996494982);
        drawCircleClipped(graphics, px, pz, lethalRadiusPx, lethalColor);
        drawCircleClipped(graphics, px, pz, destructionRadiusPx, -855668224);
        if (insideRadarCircle(px, pz)) {
            fillCircle(graphics, px, pz, 2, -30208);
            if (label) {
                String text = blastZoneLabel(profile);
                graphics.m_280056_(f_96547_, text, px + 8, pz - 21, 0xFFFFD857, true);
            }
        }
    }

    /**
     * Draws nothing while alerts are off. Otherwise every zone, or the single zone built from the
     * scalar fields when the list is empty, is drawn at its resolved center; zones without a
     * center are skipped.
     */
    private void renderAlertArea(GuiGraphics graphics) {
        if (!alertEnabled) {
            return;
        }
        for (RadarBlockEntity.AlertZone zone : alertZonesForRender()) {
            Vec3 center = alertZoneCenterForRender(zone);
            if (center == null) {
                continue;
            }
            renderAlertZone(graphics, center, zone.radius(), zone.warningRadius());
        }
    }

    /**
     * The warning ring uses the same default as effectiveZoneWarningRadius and is never smaller
     * than the inner ring, e.g. a radius of 100 with no warning value gives 135. The warning ring
     * is drawn only when it is wider on screen than the inner one. The zone fill depends on
     * isAlertPowered.
     */
    private void renderAlertZone(GuiGraphics graphics, Vec3 center, int zoneRadius, int zoneWarningRadius) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        int px = cx + (int) ((center.f_82479_ - radarCenter.f_82479_ + mapOffsetX) * scale);
        int pz = cy + (int) ((center.f_82481_ - radarCenter.f_82481_ + mapOffsetY) * scale);
        int radiusPx = Math.max(3, (int) Math.round(Math.max(4, zoneRadius) * scale));
        int effectiveWarning = zoneWarningRadius <= 0 ? (int) Math.round(zoneRadius + Math.max(12.0, Math.min(48.0, zoneRadius * 0.35))) : zoneWarningRadius;
        int warningRadiusPx = Math.max(radiusPx, (int) Math.round(effectiveWarning * scale));
        int color = f_97732_.blockEntity.isAlertPowered() ? -584151809 : -916994049;
        if (warningRadiusPx > radiusPx) {
            fillCircleClipped(graphics, px, pz, warningRadiusPx, 343080928);
            drawCircleClipped(graphics, px, pz, warningRadiusPx, -1435303968);
        }
        fillCircleClipped(graphics, px, pz, radiusPx, f_97732_.blockEntity.isAlertPowered() ? 774802687 : 609732607);
        drawCircleClipped(graphics, px, pz, radiusPx, color);
        drawCircleClipped(graphics, px, pz, Math.max(2, radiusPx / 2), 1714453503);
        if (insideRadarCircle(px, pz)) {
            fillCircle(graphics, px, pz, 4, color);
            fillCircle(graphics, px, pz, 2, 0xFFFFFFFF);
        }
    }

    /**
     * Background only: a dim layer over the whole panel below the title bar, then the framed alert
     * panel. Its text comes from renderAlertConfigText during m_88315_.
     */
    private void renderAlertConfigPanel(GuiGraphics graphics) {
        int panelX = f_97735_ + 142;
        int panelY = f_97736_ + 42;
        int panelWidth = 410;
        int panelHeight = 286;
        graphics.m_280509_(f_97735_ + 8, f_97736_ + 38, f_97735_ + f_97726_ - 8, f_97736_ + f_97727_ - 8, -1442707444);
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -16314348, -15718358);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -9240608);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, 1720647656);
        drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 18, -654321577);
    }

    /**
     * The center line shows "radar dinamico" in radar mode, the fixed center coordinates when
     * known, and otherwise a warning-colored "nao definido".
     */
    private void renderAlertConfigText(GuiGraphics graphics) {
        int panelX = f_97735_ + 142;
        int panelY = f_97736_ + 42;
        graphics.m_280056_(f_96547_, "AREA DE ALERTA", panelX + 18, panelY + 12, 0xFFFFD857, true);
        graphics.m_280056_(f_96547_, "Crie varias areas bloqueadas e remova quando quiser.", panelX + 18, panelY + 26, -4657692, false);

        Vec3 renderedAlertCenter = currentAlertCenterForRender();
        String centerText = alertUseRadarCenter
                ? "Centro: radar dinamico"
                : renderedAlertCenter == null
                ? "Centro: nao definido"
                : String.format("Centro: X %.0f  Z %.0f", renderedAlertCenter.f_82479_, renderedAlertCenter.f_82481_);
        graphics.m_280056_(f_96547_, centerText, panelX + 18, panelY + 40, renderedAlertCenter == null && !alertUseRadarCenter ? -34962 : -7405592, false);

        graphics.m_280056_(f_96547_, "Proib.", panelX + 16, panelY + 56, -7428440, false);
        graphics.m_280056_(f_96547_, "Aviso", panelX + 70, panelY + 56, -7428440, false);
        graphics.m_280056_(f_96547_, "Delay", panelX + 124, panelY + 56, -7428440, false);
        graphics.m_280056_(f_96547_, "Bat.", panelX + 178, panelY + 56, -7428440, false);
        graphics.m_280056_(f_96547_, "Alvos/lista", panelX + 16, panelY + 92, -7428440, false);
        graphics.m_280056_(f_96547_, "Defesa", panelX + 162, panelY + 92, -7428440, false);
        graphics.m_280056_(f_96547_, "Aviso antes de entrar", panelX + 16, panelY + 186, -7428440, false);
        graphics.m_280056_(f_96547_, "Mensagem dentro ({seconds})", panelX + 16, panelY + 216, -7428440, false);

        String petText = alertIgnoreTamedPets ? "Pets domados ignorados" : "Pets tambem disparam";
        graphics.m_280056_(f_96547_, (alertBlacklist ? "Bloqueia lista" : "Permite lista") + " | " + petText, panelX + 16, panelY + 244, -4657692, false);
        renderAlertZoneList(graphics, panelX + 248, panelY + 54);
    }

    /**
     * Row geometry must match handleAlertZoneListClick: rows 22 px apart starting 20 px below
     * listY, with the right 24 px left for the X buttons. The page label appears only when the
     * zones exceed five, e.g. "3-7/9" at scroll 2.
     */
    private void renderAlertZoneList(GuiGraphics graphics, int listX, int listY) {
        graphics.m_280056_(f_96547_, "LISTA DE AREAS BLOQUEADAS", listX, listY, 0xFFFFD857, true);
        int boxY = listY + 14;
        int boxWidth = 146;
        int boxHeight = 118;
        graphics.m_280509_(listX, boxY, listX + boxWidth, boxY + boxHeight, 1174735888);
        graphics.m_280637_(listX, boxY, boxWidth, boxHeight, -1972174880);

        if (alertZones.isEmpty()) {
            graphics.m_280056_(f_96547_, "Nenhuma area.", listX + 8, boxY + 12, -7428440, false);
            graphics.m_280056_(f_96547_, "Use Colocar no mapa", listX + 8, boxY + 24, -7428440, false);
            graphics.m_280056_(f_96547_, "ou Adicionar radar.", listX + 8, boxY + 36, -7428440, false);
            return;
        }

        for (int row = 0; row < ALERT_ZONE_ROWS; row++) {
            int zoneIndex = alertZoneScroll + row;
            if (zoneIndex >= alertZones.size()) {
                break;
            }
            RadarBlockEntity.AlertZone zone = alertZones.get(zoneIndex);
            int rowY = boxY + 6 + row * 22;
            boolean selected = zoneIndex == selectedAlertZoneIndex;
            graphics.m_280509_(listX + 4, rowY - 2, listX + boxWidth - 24, rowY + 16, selected ? 1714870199 : 706165306);
            if (selected) {
                graphics.m_280637_(listX + 4, rowY - 2, boxWidth - 28, 18, -9240608);
            }
            Vec3 center = alertZoneCenterForRender(zone);
            String title = "#" + (zoneIndex + 1) + " " + (zone.useRadarCenter() ? "Radar dinamico" : center == null ? "Area fixa" : String.format("X%.0f Z%.0f", center.f_82479_, center.f_82481_));
            graphics.m_280056_(f_96547_, trimToWidth(title, 108), listX + 8, rowY, selected ? 0xFFFFFFFF : -1245190, false);
            // Shows the zone radius and its effective warning radius, so a zone saved with 0 shows
            // the computed default rather than 0.
            graphics.m_280056_(f_96547_, "R" + zone.radius() + " A" + effectiveZoneWarningRadius(zone), listX + 8, rowY + 9, -7405592, false);
        }
        if (alertZones.size() > ALERT_ZONE_ROWS) {
            String page = (alertZoneScroll + 1) + "-" + Math.min(alertZoneScroll + ALERT_ZONE_ROWS, alertZones.size()) + "/" + alertZones.size();
            graphics.m_280056_(f_96547_, page, listX + 62, boxY + boxHeight + 10, -4657692, false);
        }
    }

    /**
     * Background of the access overlay, placed at f_97735_ + 172, which matches the origin of the
     * access widgets built in m_7856_.
     */
    private void renderAccessConfigPanel(GuiGraphics graphics) {
        int panelX = f_97735_ + RIGHT_PANEL_WIDTH;
        int panelY = f_97736_ + 74;
        int panelWidth = 250;
        int panelHeight = 158;
        graphics.m_280509_(f_97735_ + 8, f_97736_ + 38, f_97735_ + f_97726_ - 8, f_97736_ + f_97727_ - 8, -1442707444);
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -16314348);
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + 34, -233555901, -1439246409);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -395116576);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, 1720647656);
        drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 18, -663552032);
    }

    /**
     * A blank owner name is shown as "primeiro operador". The hint line changes with
     * canCurrentPlayerEditAccessList, and the last save status is shown at the bottom when it is
     * not blank.
     */
    private void renderAccessConfigText(GuiGraphics graphics) {
        int panelX = f_97735_ + RIGHT_PANEL_WIDTH;
        int panelY = f_97736_ + 74;
        String owner = f_97732_.blockEntity.getTerminalOwnerName();
        boolean ownerView = canCurrentPlayerEditAccessList();
        graphics.m_280056_(f_96547_, "ACESSO DO RADAR", panelX + 18, panelY + 12, -9240608, true);
        graphics.m_280056_(f_96547_, owner.isBlank() ? "Dono: primeiro operador" : "Dono: " + owner, panelX + 18, panelY + 32, -4657692, false);
        graphics.m_280056_(f_96547_, ownerView ? "Digite nomes separados por virgula." : "Somente o dono pode editar.", panelX + 18, panelY + 46, ownerView ? -7405592 : -34962, false);
        graphics.m_280056_(f_96547_, "Whitelist", panelX + 18, panelY + 74, -7428440, false);
        if (!accessStatus.isBlank()) {
            graphics.m_280056_(f_96547_, accessStatus, panelX + 18, panelY + 146, 0xFFFFD857, false);
        }
    }

    /**
     * Background of the confirmation dialog; its buttons were placed at y + 218, inside this 112
     * px high box that starts at y + 130.
     */
    private void renderLaunchConfirmationPanel(GuiGraphics graphics) {
        int panelX = f_97735_ + 192;
        int panelY = f_97736_ + 130;
        int panelWidth = 218;
        int panelHeight = 112;
        graphics.m_280024_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, -233567992, -232123635);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, -30208);
        graphics.m_280509_(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + 2, -1996498857);
        drawCornerBrackets(graphics, panelX - 4, panelY - 4, panelWidth + 8, panelHeight + 8, 16, -385918403);
    }

    private void renderLaunchConfirmationText(GuiGraphics graphics) {
        int panelX = f_97735_ + 192;
        int panelY = f_97736_ + 130;
        graphics.m_280056_(f_96547_, "CONFIRMAR LANCAMENTO", panelX + 18, panelY + 13, 0xFFFFD857, true);
        graphics.m_280056_(f_96547_, trimToWidth(launchConfirmationText, 186), panelX + 18, panelY + 36, -3880, false);
        graphics.m_280056_(f_96547_, "Este missil vai explodir blocos.", panelX + 18, panelY + 50, -30080, false);
        graphics.m_280056_(f_96547_, "Tem certeza que quer lancar?", panelX + 18, panelY + 64, -4657692, false);
    }

    /**
     * Draws the map frame and crosshair, a header with terrain coverage and the blast label for
     * the highest selected tier, the nearest impact ETA when RadarMissileTelemetry reports one (a
     * negative value means none), and the scan radius.
     */
    private void renderRadarFrame(GuiGraphics graphics) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        graphics.m_280637_(cx - RADAR_RADIUS, cy - RADAR_RADIUS, RADAR_RADIUS * 2, RADAR_RADIUS * 2, 1144582099);
        graphics.m_280509_(cx - RADAR_RADIUS, cy, cx + RADAR_RADIUS, cy + 1, 1716322276);
        graphics.m_280509_(cx, cy - RADAR_RADIUS, cx + 1, cy + RADAR_RADIUS, 1716322276);
        drawCornerBrackets(graphics, cx - RADAR_RADIUS - 6, cy - RADAR_RADIUS - 6, RADAR_RADIUS * 2 + 12, RADAR_RADIUS * 2 + 12, 18, -428671008);
        MissileBlastProfile.Profile profile = MissileBlastProfile.forTier(selectedWarheadTier());
        String terrainLabel = "CACHE " + terrainCoveragePercent + "% | " + blastZoneLabel(profile);
        graphics.m_280056_(f_96547_, terrainLabel, cx - RADAR_RADIUS + 6, cy - RADAR_RADIUS - 14, -7405592, false);
        int impactTicks = RadarMissileTelemetry.nearestImpactTicks();
        if (impactTicks >= 0) {
            String eta = "IMPACT " + RadarMissileTelemetry.formatEta(impactTicks);
            graphics.m_280056_(f_96547_, eta, cx - f_96547_.m_92895_(eta) / 2, cy + RADAR_RADIUS + 6, 0xFFFFD857, false);
        }
        graphics.m_280056_(f_96547_, currentRadius + "m", cx + RADAR_RADIUS - f_96547_.m_92895_(currentRadius + "m") - 4, cy + RADAR_RADIUS + 6, -2555915, false);
    }

    /**
     * Row geometry must match handleLauncherListClick: up to 8 rows, 24 px apart and 19 px tall
     * from y + 52. The footer shows the selected battery and the full launcher count, including
     * launchers beyond the eighth row.
     */
    private void renderLauncherList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listX = f_97735_ + f_97726_ - RIGHT_PANEL_WIDTH + 12;
        int listY = f_97736_ + 52;
        int listWidth = RIGHT_PANEL_WIDTH - 28;

        graphics.m_280056_(f_96547_, "BATTERY NETWORK", listX, f_97736_ + 20, -9240608, true);
        graphics.m_280056_(f_96547_, "click to choose battery", listX, f_97736_ + 34, -7428440, false);

        for (int i = 0; i < Math.min(LIST_ROWS, launchers.size()); i++) {
            SyncLaunchersPacket.LauncherData data = launchers.get(i);
            int rowY = listY + i * 24;
            boolean hovered = mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY <= rowY + 19;
            boolean selected = selectedBatteryIds.contains(data.batteryId);
            graphics.m_280509_(listX, rowY, listX + listWidth, rowY + 19, selected ? 1664538551 : hovered ? 1077698394 : 606089268);
            graphics.m_280637_(listX, rowY, listWidth, 19, selected ? -9240608 : 1431330672);
            fillCircle(graphics, listX + 10, rowY + 9, 4, selected ? 0xFFFFD857 : -10063245);
            graphics.m_280056_(f_96547_, "#" + data.batteryId, listX + 20, rowY + 6, 0xFFFFD857, false);
            graphics.m_280056_(f_96547_, trimToWidth(data.customName, listWidth - 56), listX + 48, rowY + 6, -1507336, false);
        }

        graphics.m_280056_(f_96547_, selectedBatteryLabel() + " / " + launchers.size() + " linked", listX, f_97736_ + 260, -4657692, false);
    }

    /**
     * Shows the first three locks with their distance from the selected launcher; row geometry
     * matches handleMarkedTargetClick, where clicking a row removes that lock.
     */
    private void renderMarkedTargetsPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = f_97735_ + 18;
        int panelY = f_97736_ + 226;
        int panelWidth = 114;
        int panelHeight = 52;
        graphics.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 906366226);
        graphics.m_280637_(panelX, panelY, panelWidth, panelHeight, 1785921504);
        graphics.m_280056_(f_96547_, "TARGET QUEUE", panelX + 7, panelY + 7, -9240608, true);
        for (int i = 0; i < Math.min(3, lockedTargets.size()); i++) {
            LockedTarget target = lockedTargets.get(i);
            int rowY = panelY + 22 + i * 10;
            boolean hovered = mouseX >= panelX + 5 && mouseX <= panelX + panelWidth - 5 && mouseY >= rowY - 1 && mouseY <= rowY + 8;
            graphics.m_280509_(panelX + 5, rowY - 1, panelX + panelWidth - 5, rowY + 8, hovered ? 910845533 : 505423924);
            String distance = formatLaunchDistance(target);
            graphics.m_280056_(f_96547_, trimToWidth(target.label, panelWidth - 40), panelX + 9, rowY, -656385, false);
            graphics.m_280056_(f_96547_, distance, panelX + panelWidth - f_96547_.m_92895_(distance) - 8, rowY, 0xFFFFD857, false);
        }
    }

    /**
     * Draws the background, then the superclass pass, then all text, so labels land on top of
     * panels and widgets; m_280072_ comes last so it is above everything.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280056_(f_96547_, "GUIDED MISSILES // COMMAND RADAR", x + 18, y + 14, -7405592, true);

        if (!alertMenuOpen && !accessMenuOpen) {
            graphics.m_280056_(f_96547_, "Network ID", x + 18, y + 36, -6310974, false);
            graphics.m_280056_(f_96547_, "Scan", x + 18, y + 78, -6310974, false);
            graphics.m_280056_(f_96547_, "Solo", x + 78, y + 78, -6310974, false);
            graphics.m_280056_(f_96547_, "Bateria ativa", x + 18, y + 184, -6310974, false);
            graphics.m_280056_(f_96547_, selectedBatteryLabel(), x + 18, y + 196, 0xFFFFD857, false);

            // The status line shows the pending placement while the alert menu is closed for a map
            // click, then the enabled state.
            String alertText = placingAlertArea
                    ? "RMB no mapa para area"
                    : alertEnabled ? "alerta ativo" : "alerta off";
            graphics.m_280056_(f_96547_, "Area protegida", x + 18, y + 208, -6310974, false);
            graphics.m_280056_(f_96547_, alertText, x + 18, y + 220, alertEnabled ? -11024385 : -4657692, false);

            String hint = chunkUpdateMode ? "RMB: atualizar chunks" : "LMB: mover mapa | RMB: marcar";
            graphics.m_280056_(f_96547_, trimToWidth(hint, 184), x + 176, y + 304, -7428440, false);
        }

        if (alertMenuOpen) {
            renderAlertConfigText(graphics);
        }
        if (accessMenuOpen) {
            renderAccessConfigText(graphics);
        }
        if (launchConfirmationOpen) {
            renderLaunchConfirmationText(graphics);
        }

        m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Frees the texture through the manager when it was registered, or closes it directly
     * otherwise, then nulls all three fields so a later rebuild would create a fresh texture.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        if (f_96541_ != null && terrainTextureLocation != null) {
            f_96541_.m_91097_().m_118513_(terrainTextureLocation);
        } else if (terrainTexture != null) {
            terrainTexture.close();
        }
        terrainTexture = null;
        terrainImage = null;
        terrainTextureLocation = null;
    }

    /**
     * Refreshes caches and prunes dead locks before any pass that reads targets or locks.
     */
    private void collectTargets() {
        refreshLocalEntityCaches(false);
        pruneDeadEntityLocks();
    }

    /**
     * With no level, every cache is emptied and the cached level forgotten. Otherwise the target
     * and missile caches are refilled once per game tick, or at once when forced, when the level
     * object changes or when a P/H/N toggle differs from the cached one. Both caches share a
     * single entity loop.
     */
    private void refreshLocalEntityCaches(boolean force) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            targets.clear();
            localMissiles.clear();
            localTargetIds.clear();
            localAliveTargetIds.clear();
            localTargetsById.clear();
            localAliveTargetsById.clear();
            localTargetCacheTick = Long.MIN_VALUE;
            localMissileCacheTick = Long.MIN_VALUE;
            cachedEntityCacheLevel = null;
            return;
        }

        long tick = f_96541_.f_91073_.m_46467_();
        if (cachedEntityCacheLevel != f_96541_.f_91073_) {
            cachedEntityCacheLevel = f_96541_.f_91073_;
            localTargetCacheTick = Long.MIN_VALUE;
            localMissileCacheTick = Long.MIN_VALUE;
            force = true;
        }
        boolean filtersChanged = cacheShowPlayers != showPlayers || cacheShowHostile != showHostile || cacheShowPassive != showPassive;
        if (filtersChanged) {
            force = true;
        }

        boolean rebuildTargets = force || localTargetCacheTick != tick;
        boolean rebuildMissiles = force || localMissileCacheTick != tick;
        if (!rebuildTargets && !rebuildMissiles) {
            return;
        }

        if (rebuildTargets) {
            targets.clear();
            localTargetIds.clear();
            localAliveTargetIds.clear();
            localTargetsById.clear();
            localAliveTargetsById.clear();
        }
        if (rebuildMissiles) {
            localMissiles.clear();
        }

        for (Entity entity : f_96541_.f_91073_.m_104735_()) {
            if (rebuildTargets && entity instanceof LivingEntity living) {
                // Inactive entities are skipped entirely. The alive sets are filled before the
                // underground and toggle checks, so hidden but living entities still keep their
                // locks.
                if (!isActiveTarget(living)) {
                    continue;
                }
                localAliveTargetIds.add(living.m_20148_());
                localAliveTargetsById.put(living.m_20148_(), living);
                boolean isPlayer = living instanceof Player;
                boolean isHostile = living instanceof Enemy;
                boolean isPassive = !isPlayer && !isHostile;
                if (isHiddenByUndergroundSetting(living)) {
                    continue;
                }
                if (isPlayer && showPlayers || isHostile && showHostile || isPassive && showPassive) {
                    targets.add(living);
                    localTargetIds.add(living.m_20148_());
                    localTargetsById.put(living.m_20148_(), living);
                }
            }
            if (rebuildMissiles && entity instanceof MissileEntity missile) {
                localMissiles.add(missile);
            }
        }

        // The cache tick and toggles are stored only after a refill, so a skipped refill leaves
        // the next comparison unchanged.
        if (rebuildTargets) {
            localTargetCacheTick = tick;
            cacheShowPlayers = showPlayers;
            cacheShowHostile = showHostile;
            cacheShowPassive = showPassive;
        }
        if (rebuildMissiles) {
            localMissileCacheTick = tick;
        }
    }

    /**
     * Drops dead locks first; with no lock or no battery it only closes the dialog. Damage-only
     * warheads launch at once, while block-breaking warheads open the confirmation dialog and stop
     * any pan or selection in progress, since map clicks are ignored while it is open.
     */
    private void requestLaunchSelected() {
        pruneDeadEntityLocks();
        if (lockedTargets.isEmpty() || selectedBatteryIds.isEmpty()) {
            closeLaunchConfirmation();
            return;
        }
        if (damageOnlyWarhead) {
            launchSelected();
            return;
        }
        draggingRadar = false;
        selectingRadarArea = false;
        launchConfirmationText = buildLaunchConfirmationText();
        launchConfirmationOpen = true;
        refreshLaunchConfirmationWidgets();
        TacticalUiSoundPlayer.playTargetSelectedCue();
    }

    /**
     * Acts only while the dialog is open, and closes it before launching so a second click cannot
     * send a second launch.
     */
    private void confirmLaunchSelected() {
        if (!launchConfirmationOpen) {
            return;
        }
        launchConfirmationOpen = false;
        refreshLaunchConfirmationWidgets();
        launchSelected();
    }

    private void closeLaunchConfirmation() {
        launchConfirmationOpen = false;
        launchConfirmationText = "";
        refreshLaunchConfirmationWidgets();
    }

    private void refreshLaunchConfirmationWidgets() {
        if (confirmLaunchButton != null) {
            confirmLaunchButton.f_93624_ = launchConfirmationOpen;
            confirmLaunchButton.f_93623_ = launchConfirmationOpen;
        }
        if (cancelLaunchButton != null) {
            cancelLaunchButton.f_93624_ = launchConfirmationOpen;
            cancelLaunchButton.f_93623_ = launchConfirmationOpen;
        }
    }

    private String buildLaunchConfirmationText() {
        String target = lockedTargets.size() == 1 ? lockedTargets.get(0).label : lockedTargets.size() + " alvos";
        return "Voce ira lancar missil em " + target + " do " + selectedWarheadTierLabel() + ".";
    }

    /**
     * Re-checks the locks and batteries because entities may have died while the dialog was open.
     * Battery IDs are sent sorted, and each lock carries its UUID and stored position. The queue
     * is cleared after sending, so the same targets are not fired at twice.
     */
    private void launchSelected() {
        pruneDeadEntityLocks();
        if (lockedTargets.isEmpty() || selectedBatteryIds.isEmpty()) {
            closeLaunchConfirmation();
            return;
        }
        int[] batteryIds = selectedBatteryIds.stream().sorted().mapToInt(Integer::intValue).toArray();
        List<LaunchMissilePacket.TargetLock> targetLocks = new ArrayList<>();
        for (LockedTarget target : lockedTargets) {
            targetLocks.add(new LaunchMissilePacket.TargetLock(target.targetId, target.targetPos));
        }
        ModMessages.sendToServer(new LaunchMissilePacket(f_97732_.blockEntity.m_58899_(), networkBox.m_94155_().trim(), targetLocks, batteryIds, damageOnlyWarhead));
        lockedTargets.clear();
        closeLaunchConfirmation();
    }

    /**
     * Saves the config first so the camera uses the current network and range, then passes the
     * first lock, the sorted selected batteries and every distinct available battery ID.
     */
    private void startSpyCamera() {
        pruneDeadEntityLocks();
        if (lockedTargets.isEmpty()) {
            return;
        }
        syncConfig();
        LockedTarget target = lockedTargets.get(0);
        int[] batteryIds = selectedBatteryIds.stream().sorted().mapToInt(Integer::intValue).toArray();
        int[] availableBatteryIds = launchers.stream().mapToInt(data -> data.batteryId).sorted().distinct().toArray();
        SpyCameraController.start(
                f_97732_.blockEntity.m_58899_(),
                networkBox.m_94155_().trim(),
                target.targetId,
                target.targetPos,
                target.label,
                batteryIds,
                availableBatteryIds,
                damageOnlyWarhead
        );
    }

    /**
     * An empty network becomes "1". An unparsable range or cover value falls back to the block
     * entity's saved value and is then bounded: range 100 to 10000, cover 0 to 64. Each value is
     * written back to its box so the player sees what was sent, e.g. a typed range of 50 shows as
     * 100.
     */
    private void syncConfig() {
        String networkId = networkBox.m_94155_().trim();
        if (networkId.isEmpty()) {
            networkId = "1";
            networkBox.m_94144_(networkId);
        }
        try {
            currentRadius = Integer.parseInt(radiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            currentRadius = f_97732_.blockEntity.getScanRadius();
        }
        currentRadius = Mth.m_14045_(currentRadius, 100, 10000);
        radiusBox.m_94144_(String.valueOf(currentRadius));
        try {
            undergroundCoverThreshold = Integer.parseInt(undergroundCoverBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            undergroundCoverThreshold = f_97732_.blockEntity.getUndergroundCoverThreshold();
        }
        undergroundCoverThreshold = Mth.m_14045_(undergroundCoverThreshold, 0, 64);
        undergroundCoverBox.m_94144_(String.valueOf(undergroundCoverThreshold));
        ModMessages.sendToServer(new SetRadarConfigPacket(f_97732_.blockEntity.m_58899_(), networkId, currentRadius, damageOnlyWarhead, radarWorldCenter(), undergroundCoverThreshold));
    }

    private String warheadModeLabel() {
        return damageOnlyWarhead ? "DANO" : "BLOCO";
    }

    /**
     * Players who may not edit get a local refusal and nothing is sent. Otherwise the status shows
     * "Salvando..." until handleAccessListResult replaces it with the server's reply.
     */
    private void syncAccessList() {
        if (!canCurrentPlayerEditAccessList() || accessWhitelistBox == null) {
            accessStatus = "Somente o dono pode editar.";
            refreshAccessMenuWidgets();
            return;
        }
        accessStatus = "Salvando whitelist...";
        ModMessages.sendToServer(new SetRadarAccessListPacket(f_97732_.blockEntity.m_58899_(), accessWhitelistBox.m_94155_()));
    }

    /**
     * The reply is applied only when the open screen belongs to the radar at the given position,
     * so a reply for another radar is ignored; a null message clears the status.
     */
    public static void handleAccessListResult(BlockPos pos, boolean success, String message) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof RadarScreen screen && screen.f_97732_.blockEntity.m_58899_().equals(pos)) {
            screen.accessStatus = message == null ? "" : message;
            screen.refreshAccessMenuWidgets();
        }
    }

    /**
     * Reads and bounds the boxes, writes them into the selected zone, then sends every alert
     * setting together with a copy of the zone list. The center is null in radar mode, and the
     * radar's world center is sent alongside so offsets can be resolved.
     */
    private void syncAlertConfig() {
        readAlertFieldValues();
        applySelectedAlertZoneEdit();
        Vec3 centerForSync = alertUseRadarCenter ? null : currentAlertCenterForRender();
        ModMessages.sendToServer(new SetRadarAlertPacket(
                f_97732_.blockEntity.m_58899_(),
                alertEnabled,
                alertAutoLaunch,
                alertBlacklist,
                alertUseRadarCenter,
                centerForSync,
                alertRadius,
                alertWarningRadius,
                alertFilter,
                alertLaunchDelaySeconds,
                radarDefenseRadius,
                alertBatteryId,
                alertWarningMessage,
                alertInsideMessage,
                alertIgnoreTamedPets,
                radarWorldCenter(),
                new ArrayList<>(alertZones)
        ));
    }

    /**
     * Each numeric box is parsed, falls back to the block entity's saved value when unparsable, is
     * bounded and written back. The warning radius is bounded below by the alert radius, so radius
     * 50 with warning 30 becomes 50/50. Empty text boxes get their default text.
     */
    private void readAlertFieldValues() {
        try {
            alertRadius = Integer.parseInt(alertRadiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            alertRadius = Math.max(4, f_97732_.blockEntity.getAlertRadius());
        }
        alertRadius = Mth.m_14045_(alertRadius, 4, 10000);
        alertRadiusBox.m_94144_(String.valueOf(alertRadius));

        try {
            alertWarningRadius = Integer.parseInt(alertWarningRadiusBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            alertWarningRadius = f_97732_.blockEntity.getAlertWarningRadius();
        }
        alertWarningRadius = Mth.m_14045_(alertWarningRadius, alertRadius, 12000);
        alertWarningRadiusBox.m_94144_(String.valueOf(alertWarningRadius));

        alertFilter = alertFilterBox.m_94155_().trim();
        if (alertFilter.isEmpty()) {
            alertFilter = "player";
            alertFilterBox.m_94144_(alertFilter);
        }

        try {
            alertLaunchDelaySeconds = Integer.parseInt(alertDelayBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            alertLaunchDelaySeconds = f_97732_.blockEntity.getAlertLaunchDelaySeconds();
        }
        alertLaunchDelaySeconds = Mth.m_14045_(alertLaunchDelaySeconds, 0, 120);
        alertDelayBox.m_94144_(String.valueOf(alertLaunchDelaySeconds));

        try {
            radarDefenseRadius = Integer.parseInt(radarDefenseBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            radarDefenseRadius = f_97732_.blockEntity.getRadarDefenseRadius();
        }
        radarDefenseRadius = Mth.m_14045_(radarDefenseRadius, 0, 512);
        radarDefenseBox.m_94144_(String.valueOf(radarDefenseRadius));

        try {
            alertBatteryId = Integer.parseInt(alertBatteryBox.m_94155_().trim());
        } catch (NumberFormatException ignored) {
            alertBatteryId = Math.max(1, f_97732_.blockEntity.getAlertBatteryId());
        }
        alertBatteryId = Mth.m_14045_(alertBatteryId, 1, 9999);
        alertBatteryBox.m_94144_(String.valueOf(alertBatteryId));

        alertWarningMessage = alertWarningMessageBox.m_94155_().trim();
        if (alertWarningMessage.isEmpty()) {
            alertWarningMessage = "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";
            alertWarningMessageBox.m_94144_(alertWarningMessage);
        }
        alertInsideMessage = alertInsideMessageBox.m_94155_().trim();
        if (alertInsideMessage.isEmpty()) {
            alertInsideMessage = "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s";
            alertInsideMessageBox.m_94144_(alertInsideMessage);
        }
    }

    /**
     * Uses LockedTarget.equals, so right-clicking the same entity, or a point within one block of
     * an existing coordinate lock, removes that lock instead of adding a duplicate. Only adding
     * plays the cue; both ways close the confirmation because the target set changed.
     */
    private void toggleLockedTarget(LockedTarget incoming) {
        int index = lockedTargets.indexOf(incoming);
        if (index >= 0) {
            lockedTargets.remove(index);
        } else {
            lockedTargets.add(incoming);
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
        closeLaunchConfirmation();
    }

    /**
     * Keeps coordinate locks and removes entity locks whose UUID is neither alive locally nor
     * listed by the latest remote sync. Without a level the locks are left untouched.
     */
    private void pruneDeadEntityLocks() {
        if (f_96541_ == null || f_96541_.f_91073_ == null || lockedTargets.isEmpty()) {
            return;
        }

        refreshLocalEntityCaches(false);
        Set<UUID> aliveIds = new HashSet<>(localAliveTargetIds);
        for (SyncRadarPacket.PlayerTargetData remotePlayer : remotePlayerTargets) {
            aliveIds.add(remotePlayer.id());
        }
        for (SyncRadarPacket.MobTargetData remoteMob : remoteMobTargets) {
            aliveIds.add(remoteMob.id());
        }
        lockedTargets.removeIf(lock -> lock.targetId != null && !aliveIds.contains(lock.targetId));
    }

    /**
     * An entity counts only if m_6084_() is true, m_213877_() is false and m_21223_() is above 0;
     * every cache, prune and position lookup uses this same test.
     */
    private static boolean isActiveTarget(LivingEntity entity) {
        return entity.m_6084_() && !entity.m_213877_() && entity.m_21223_() > 0.0F;
    }

    /**
     * Same row geometry as renderMarkedTargetsPanel; only the first three locks can be clicked
     * off.
     */
    private boolean handleMarkedTargetClick(double mouseX, double mouseY) {
        int panelX = f_97735_ + 18;
        int panelY = f_97736_ + 226;
        int panelWidth = 114;

        for (int i = 0; i < Math.min(3, lockedTargets.size()); i++) {
            int rowY = panelY + 22 + i * 10;
            if (mouseX >= panelX + 5 && mouseX <= panelX + panelWidth - 5 && mouseY >= rowY - 1 && mouseY <= rowY + 8) {
                lockedTargets.remove(i);
                closeLaunchConfirmation();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the selection with the clicked battery, so the list always selects exactly one.
     */
    private boolean handleLauncherListClick(double mouseX, double mouseY) {
        int listX = f_97735_ + f_97726_ - RIGHT_PANEL_WIDTH + 12;
        int listY = f_97736_ + 52;
        int listWidth = RIGHT_PANEL_WIDTH - 28;

        for (int i = 0; i < Math.min(LIST_ROWS, launchers.size()); i++) {
            int rowY = listY + i * 24;
            if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowY && mouseY <= rowY + 19) {
                int batteryId = launchers.get(i).batteryId;
                selectedBatteryIds.clear();
                selectedBatteryIds.add(batteryId);
                closeLaunchConfirmation();
                TacticalUiSoundPlayer.playTargetSelectedCue();
                return true;
            }
        }
        return false;
    }

    /**
     * A pending alert placement takes the click first. Otherwise the click locks, in this order, a
     * loaded target within 6 px, a remote player within 7 px, a remote mob within 7 px, or the
     * ground point itself. In single mode the queue is cleared first, so clicking the only locked
     * target locks it again instead of unlocking it.
     */
    private boolean handleRadarRightClick(double mouseX, double mouseY) {
        collectTargets();
        Vec3 pos = screenToRadarWorld(mouseX, mouseY);
        if (placingAlertArea) {
            addFixedAlertZone(pos);
            alertEnabled = true;
            placingAlertArea = false;
            syncAlertConfig();
            refreshAlertMenuWidgets();
            TacticalUiSoundPlayer.playTargetSelectedCue();
            return true;
        }
        if (!multiLockMode) {
            lockedTargets.clear();
        }

        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;

        for (LivingEntity target : targets) {
            int px = cx + (int) ((target.m_20185_() - radarX + mapOffsetX) * scale);
            int pz = cy + (int) ((target.m_20189_() - radarZ + mapOffsetY) * scale);
            if (Math.abs(mouseX - px) <= 6.0 && Math.abs(mouseY - pz) <= 6.0) {
                // Entity locks store the position raised by half of m_20206_() as a fallback for
                // when the entity can no longer be resolved.
                Vec3 fallback = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
                toggleLockedTarget(LockedTarget.entity(target.m_20148_(), fallback, target.m_5446_().getString()));
                return true;
            }
        }

        SyncRadarPacket.PlayerTargetData remoteTarget = remotePlayerTargetAt(mouseX, mouseY);
        if (remoteTarget != null) {
            toggleLockedTarget(LockedTarget.entity(remoteTarget.id(), remoteTarget.position(), remoteTarget.name()));
            return true;
        }

        SyncRadarPacket.MobTargetData remoteMob = remoteMobTargetAt(mouseX, mouseY);
        if (remoteMob != null) {
            toggleLockedTarget(LockedTarget.entity(remoteMob.id(), remoteMob.position(), remoteMob.name()));
            return true;
        }

        toggleLockedTarget(LockedTarget.coordinate(pos, String.format("X %.0f Z %.0f", pos.f_82479_, pos.f_82481_)));
        return true;
    }

    /**
     * Box selection only adds, never toggles, so sweeping over already-locked targets keeps them.
     * Remote markers are not pinned to the edge here, so targets off the map cannot be boxed. The
     * cue plays only when at least one lock was added.
     */
    private void selectTargetsInRectangle() {
        collectTargets();
        if (!multiLockMode) {
            lockedTargets.clear();
        }

        double minX = Math.min(selectionStartX, selectionEndX);
        double maxX = Math.max(selectionStartX, selectionEndX);
        double minY = Math.min(selectionStartY, selectionEndY);
        double maxY = Math.max(selectionStartY, selectionEndY);
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double radarX = radarCenter.f_82479_;
        double radarZ = radarCenter.f_82481_;
        int added = 0;

        for (LivingEntity target : targets) {
            int px = cx + (int) ((target.m_20185_() - radarX + mapOffsetX) * scale);
            int pz = cy + (int) ((target.m_20189_() - radarZ + mapOffsetY) * scale);
            if (!insideRadarCircle(px, pz) || px < minX || px > maxX || pz < minY || pz > maxY) {
                continue;
            }
            Vec3 fallback = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            if (addLockedTarget(LockedTarget.entity(target.m_20148_(), fallback, target.m_5446_().getString()))) {
                added++;
            }
        }

        for (SyncRadarPacket.PlayerTargetData target : remotePlayerTargets) {
            if (!showPlayers || hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), false);
            if (!marker.inside || marker.x < minX || marker.x > maxX || marker.y < minY || marker.y > maxY) {
                continue;
            }
            if (addLockedTarget(LockedTarget.entity(target.id(), target.position(), target.name()))) {
                added++;
            }
        }

        for (SyncRadarPacket.MobTargetData target : remoteMobTargets) {
            if (hasLocalTarget(target.id()) || !shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), false);
            if (!marker.inside || marker.x < minX || marker.x > maxX || marker.y < minY || marker.y > maxY) {
                continue;
            }
            if (addLockedTarget(LockedTarget.entity(target.id(), target.position(), target.name()))) {
                added++;
            }
        }

        if (added > 0) {
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
    }

    /**
     * Converts both rectangle corners to world coordinates and asks the archive to refresh the
     * loaded chunks in that area. Chunk mode ends after one use. When anything was refreshed, the
     * baked version is reset so the texture rebuilds once the 20-tick interval allows.
     */
    private void refreshSelectedChunks() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }

        Vec3 a = screenToRadarWorld(selectionStartX, selectionStartY);
        Vec3 b = screenToRadarWorld(selectionEndX, selectionEndY);
        int refreshed = RadarTerrainArchive.refreshLoadedChunksInWorldArea(
                f_96541_.f_91073_,
                Mth.m_14107_(Math.min(a.f_82479_, b.f_82479_)),
                Mth.m_14107_(Math.min(a.f_82481_, b.f_82481_)),
                Mth.m_14107_(Math.max(a.f_82479_, b.f_82479_)),
                Mth.m_14107_(Math.max(a.f_82481_, b.f_82481_)),
                512
        );
        chunkUpdateMode = false;
        if (chunkUpdateButton != null) {
            chunkUpdateButton.m_93666_(Component.m_237113_("Chunks"));
        }
        if (refreshed > 0) {
            terrainTextureArchiveVersion = Long.MIN_VALUE;
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
    }

    /**
     * Returns false for a duplicate by LockedTarget.equals, which lets box selection count only
     * new locks.
     */
    private boolean addLockedTarget(LockedTarget incoming) {
        if (lockedTargets.contains(incoming)) {
            return false;
        }
        lockedTargets.add(incoming);
        return true;
    }

    /**
     * Inverse of the shared projection: at scale 0.36, a click 36 px right of the map centre with
     * no pan lands 100 blocks east of the radar. The height comes from resolveRadarSurfaceY.
     */
    private Vec3 screenToRadarWorld(double mouseX, double mouseY) {
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        double clickDx = (mouseX - radarCenterX()) / scale;
        double clickDz = (mouseY - radarCenterY()) / scale;
        double targetX = radarCenter.f_82479_ + clickDx - mapOffsetX;
        double targetZ = radarCenter.f_82481_ + clickDz - mapOffsetY;
        double targetY = resolveRadarSurfaceY(targetX, targetZ, radarCenter);
        return new Vec3(targetX, targetY, targetZ);
    }

    /**
     * Outline and tinted fill of the current right-drag rectangle; the tint shows whether the drag
     * will refresh chunks or lock targets.
     */
    private void renderSelectionRectangle(GuiGraphics graphics) {
        if (!selectingRadarArea) {
            return;
        }
        int minX = (int) Math.round(Math.min(selectionStartX, selectionEndX));
        int minY = (int) Math.round(Math.min(selectionStartY, selectionEndY));
        int maxX = (int) Math.round(Math.max(selectionStartX, selectionEndX));
        int maxY = (int) Math.round(Math.max(selectionStartY, selectionEndY));
        int color = chunkUpdateMode ? -933771265 : -855648169;
        graphics.m_280509_(minX, minY, maxX, minY + 1, color);
        graphics.m_280509_(minX, maxY, maxX, maxY + 1, color);
        graphics.m_280509_(minX, minY, minX + 1, maxY, color);
        graphics.m_280509_(maxX, minY, maxX + 1, maxY, color);
        graphics.m_280509_(minX, minY, maxX, maxY, chunkUpdateMode ? 408406015 : 385865815);
    }

    /**
     * Blast rings are drawn even when the impact point is off the map, since they may still cross
     * it; the cross and ETA appear only when the point itself is on the map.
     */
    private void renderImpactMarker(GuiGraphics graphics, double worldX, double worldZ, int tier, int impactTicks) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        int px = cx + (int) ((worldX - radarCenter.f_82479_ + mapOffsetX) * scale);
        int pz = cy + (int) ((worldZ - radarCenter.f_82481_ + mapOffsetY) * scale);

        renderBlastZones(graphics, worldX, worldZ, tier, true);

        if (!insideRadarCircle(px, pz)) {
            return;
        }
        drawCircleClipped(graphics, px, pz, 7, -1140893123);
        graphics.m_280509_(px - 9, pz, px + 10, pz + 1, -855680451);
        graphics.m_280509_(px, pz - 9, px + 1, pz + 10, -855680451);
        String eta = RadarMissileTelemetry.formatEta(impactTicks);
        graphics.m_280056_(f_96547_, eta, px + 8, pz - 11, 0xFFFFD857, true);
    }

    /**
     * Builds "T<tier> D<twice destruction radius> <M lethal radius or ALVO> L<light radius>". For
     * tier 2 with a destruction radius of 6, a non-instant-kill profile and a light radius of 20
     * it reads "T2 D12 ALVO L20".
     */
    private String blastZoneLabel(MissileBlastProfile.Profile profile) {
        String middle = profile.instantKillTier()
                ? "M" + Math.round(profile.lethalRadius())
                : "ALVO";
        return "T" + profile.tier()
                + " D" + Math.round(profile.destructionRadius() * 2.0)
                + " " + middle
                + " L" + Math.round(profile.lightDamageRadius());
    }

    /**
     * A negative distance means no launcher or no target position and is shown as "--m".
     */
    private String formatLaunchDistance(LockedTarget target) {
        double distance = estimateLaunchDistance(target);
        if (distance < 0.0) {
            return "--m";
        }
        return Math.round(distance) + "m";
    }

    /**
     * Straight-line distance from the selected launcher to the lock's current resolved position;
     * -1 when either is missing.
     */
    private double estimateLaunchDistance(LockedTarget target) {
        Vec3 launcher = selectedLauncherCenter();
        Vec3 targetPos = resolveLockTargetPosition(target);
        if (launcher == null || targetPos == null) {
            return -1.0;
        }
        return launcher.m_82554_(targetPos);
    }

    /**
     * Uses the first ID the selection set yields, or battery 1 when empty; if no listed launcher
     * has that ID, the first listed launcher is used instead.
     */
    private Vec3 selectedLauncherCenter() {
        if (launchers.isEmpty()) {
            return null;
        }
        int selectedBattery = selectedBatteryIds.stream().findFirst().orElse(1);
        for (SyncLaunchersPacket.LauncherData launcher : launchers) {
            if (launcher.batteryId == selectedBattery) {
                return launcherWorldCenter(launcher);
            }
        }
        return launcherWorldCenter(launchers.get(0));
    }

    /**
     * Highest tier among the selected launchers, starting from 1 and bounded to 1..9; with no
     * selection it is 1.
     */
    private int selectedWarheadTier() {
        int tier = 1;
        for (SyncLaunchersPacket.LauncherData launcher : selectedLaunchersInLaunchOrder()) {
            tier = Math.max(tier, launcher.tier);
        }
        return Mth.m_14045_(tier, 1, 9);
    }

    /**
     * With no selected launchers it falls back to selectedWarheadTier's "tier 1". Otherwise it
     * gives one tier or a range, e.g. tiers 2 and 5 read "tiers 2-5".
     */
    private String selectedWarheadTierLabel() {
        List<SyncLaunchersPacket.LauncherData> selectedLaunchers = selectedLaunchersInLaunchOrder();
        if (selectedLaunchers.isEmpty()) {
            return "tier " + selectedWarheadTier();
        }
        int minTier = 9;
        int maxTier = 1;
        for (SyncLaunchersPacket.LauncherData launcher : selectedLaunchers) {
            int tier = Mth.m_14045_(launcher.tier, 1, 9);
            minTier = Math.min(minTier, tier);
            maxTier = Math.max(maxTier, tier);
        }
        return minTier == maxTier ? "tier " + minTier : "tiers " + minTier + "-" + maxTier;
    }

    /**
     * Cycles through the selected launchers by lock index: with 2 launchers the third lock, index
     * 2, maps back to the first. With none selected it uses selectedWarheadTier.
     */
    private int tierForLaunchIndex(List<SyncLaunchersPacket.LauncherData> selectedLaunchers, int launchIndex) {
        if (selectedLaunchers.isEmpty()) {
            return selectedWarheadTier();
        }
        SyncLaunchersPacket.LauncherData launcher = selectedLaunchers.get(launchIndex % selectedLaunchers.size());
        return Mth.m_14045_(launcher.tier, 1, 9);
    }

    /**
     * Filters launchers in list order, not set order, so tier cycling is stable from one frame to
     * the next.
     */
    private List<SyncLaunchersPacket.LauncherData> selectedLaunchersInLaunchOrder() {
        List<SyncLaunchersPacket.LauncherData> selected = new ArrayList<>();
        for (SyncLaunchersPacket.LauncherData launcher : launchers) {
            if (selectedBatteryIds.contains(launcher.batteryId)) {
                selected.add(launcher);
            }
        }
        return selected;
    }

    /**
     * Picks the freshest position available: a live loaded entity raised by half of m_20206_(),
     * then the remote player data, then the remote mob data, and finally the position stored when
     * the lock was made. Coordinate locks always return their stored point.
     */
    private Vec3 resolveLockTargetPosition(LockedTarget lock) {
        if (lock == null) {
            return null;
        }
        if (lock.targetId != null && f_96541_ != null && f_96541_.f_91073_ != null) {
            refreshLocalEntityCaches(false);
            LivingEntity localTarget = localAliveTargetsById.get(lock.targetId);
            if (localTarget != null && isActiveTarget(localTarget)) {
                return localTarget.m_20182_().m_82520_(0.0, localTarget.m_20206_() * 0.5, 0.0);
            }
            for (SyncRadarPacket.PlayerTargetData remotePlayer : remotePlayerTargets) {
                if (lock.targetId.equals(remotePlayer.id())) {
                    return remotePlayer.position();
                }
            }
            for (SyncRadarPacket.MobTargetData remoteMob : remoteMobTargets) {
                if (lock.targetId.equals(remoteMob.id())) {
                    return remoteMob.position();
                }
            }
        }
        return lock.targetPos;
    }

    /**
     * Hit test for remote players using the pinned marker position, so a marker drawn on the edge
     * ring can be clicked; players also loaded locally are left to the local test.
     */
    private SyncRadarPacket.PlayerTargetData remotePlayerTargetAt(double mouseX, double mouseY) {
        if (!showPlayers) {
            return null;
        }
        for (SyncRadarPacket.PlayerTargetData target : remotePlayerTargets) {
            if (hasLocalTarget(target.id())) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), true);
            if (Math.abs(mouseX - marker.x) <= 7.0 && Math.abs(mouseY - marker.y) <= 7.0) {
                return target;
            }
        }
        return null;
    }

    /**
     * Same as remotePlayerTargetAt for mobs, honoring the H/N toggles through shouldShowRemoteMob.
     */
    private SyncRadarPacket.MobTargetData remoteMobTargetAt(double mouseX, double mouseY) {
        for (SyncRadarPacket.MobTargetData target : remoteMobTargets) {
            if (hasLocalTarget(target.id()) || !shouldShowRemoteMob(target)) {
                continue;
            }
            RadarMarker marker = radarMarker(target.x(), target.z(), true);
            if (Math.abs(mouseX - marker.x) <= 7.0 && Math.abs(mouseY - marker.y) <= 7.0) {
                return target;
            }
        }
        return null;
    }

    private boolean shouldShowRemoteMob(SyncRadarPacket.MobTargetData target) {
        return target.kind() == 2 ? showHostile : showPassive;
    }

    /**
     * Refreshes the cache first so the answer matches the entities drawn this tick; a null ID is
     * never local.
     */
    private boolean hasLocalTarget(UUID id) {
        if (id == null) {
            return false;
        }
        refreshLocalEntityCaches(false);
        return localTargetIds.contains(id);
    }

    /**
     * Projects a world point with rounding. When it falls outside and pinning is requested, it is
     * moved along the same direction to a ring 100 px from the centre. A point 300 px to the right
     * lands at (cx + 100, cy) with inside false; a point exactly at the centre is reported there
     * as inside.
     */
    private RadarMarker radarMarker(double worldX, double worldZ, boolean clampToEdge) {
        int cx = radarCenterX();
        int cy = radarCenterY();
        double scale = radarScale();
        Vec3 radarCenter = radarWorldCenter();
        int px = cx + (int) Math.round((worldX - radarCenter.f_82479_ + mapOffsetX) * scale);
        int py = cy + (int) Math.round((worldZ - radarCenter.f_82481_ + mapOffsetY) * scale);
        boolean inside = insideRadarCircle(px, py);
        if (!inside && clampToEdge) {
            double dx = px - cx;
            double dy = py - cy;
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length < 0.001) {
                return new RadarMarker(cx, cy, true);
            }
            int edgeRadius = RADAR_RADIUS - 8;
            return new RadarMarker(
                    cx + (int) Math.round(dx / length * edgeRadius),
                    cy + (int) Math.round(dy / length * edgeRadius),
                    false
            );
        }
        return new RadarMarker(px, py, inside);
    }

    /**
     * Shows the first ID the selection set yields, or "no battery".
     */
    private String selectedBatteryLabel() {
        if (selectedBatteryIds.isEmpty()) {
            return "no battery";
        }
        return "battery #" + selectedBatteryIds.stream().findFirst().orElse(1);
    }

    /**
     * Depth below the higher of two heightmaps plus 0.35, never below 0. An unloaded column
     * returns 999 so callers treat it as very deep.
     */
    private double undergroundDepth(LivingEntity target) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return 0.0;
        }
        int x = Mth.m_14107_(target.m_20185_());
        int z = Mth.m_14107_(target.m_20189_());
        BlockPos probe = new BlockPos(x, f_96541_.f_91073_.m_141937_(), z);
        if (!f_96541_.f_91073_.m_46805_(probe)) {
            return 999.0;
        }
        double surfaceY = surfaceHeight(x, z) + 0.35;
        return Math.max(0.0, surfaceY - target.m_20186_());
    }

    /**
     * With a threshold above 0 any entity, players included, is hidden once enough solid blocks
     * cover it. With 0 only non-players can be hidden, by isHiddenUndergroundMob.
     */
    private boolean isHiddenByUndergroundSetting(LivingEntity target) {
        if (undergroundCoverThreshold > 0) {
            return solidCoverAbove(target) >= undergroundCoverThreshold;
        }
        return !(target instanceof Player) && isHiddenUndergroundMob(target);
    }

    /**
     * Counts blocks from just above the entity's head up to the surface, skipping air, blocks in
     * BlockTags.f_13035_ and blocks whose collision shape is empty, and stops once the threshold
     * is reached. An unloaded column returns the threshold itself, so the entity is hidden.
     */
    private int solidCoverAbove(LivingEntity target) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return 0;
        }
        int x = Mth.m_14107_(target.m_20185_());
        int z = Mth.m_14107_(target.m_20189_());
        BlockPos probe = new BlockPos(x, f_96541_.f_91073_.m_141937_(), z);
        if (!f_96541_.f_91073_.m_46805_(probe)) {
            return undergroundCoverThreshold;
        }
        int surfaceY = surfaceHeight(x, z);
        int fromY = Mth.m_14107_(target.m_20186_() + target.m_20206_() + 0.2);
        int solidBlocks = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceY; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = f_96541_.f_91073_.m_8055_(cursor);
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_) || state.m_60812_(f_96541_.f_91073_, cursor).m_83281_()) {
                continue;
            }
            solidBlocks++;
            if (solidBlocks >= undergroundCoverThreshold) {
                return solidBlocks;
            }
        }
        return solidBlocks;
    }

    /**
     * A mob is hidden when it is more than 4 blocks below the surface, when its column is
     * unloaded, or when even one counted solid block lies between its head and the surface, using
     * the same skips as solidCoverAbove.
     */
    private boolean isHiddenUndergroundMob(LivingEntity target) {
        if (f_96541_ == null || f_96541_.f_91073_ == null || target instanceof Player) {
            return false;
        }
        double depth = undergroundDepth(target);
        if (depth > 4.0) {
            return true;
        }
        int x = Mth.m_14107_(target.m_20185_());
        int z = Mth.m_14107_(target.m_20189_());
        BlockPos probe = new BlockPos(x, f_96541_.f_91073_.m_141937_(), z);
        if (!f_96541_.f_91073_.m_46805_(probe)) {
            return true;
        }
        int surfaceY = surfaceHeight(x, z);
        int fromY = Mth.m_14107_(target.m_20186_() + target.m_20206_() + 0.2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceY; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = f_96541_.f_91073_.m_8055_(cursor);
            if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_) && state.m_60812_(f_96541_.f_91073_, cursor).m_83281_() == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the higher of MOTION_BLOCKING_NO_LEAVES and WORLD_SURFACE, so anything above the
     * terrain counts as surface; it assumes a level is present.
     */
    private int surfaceHeight(int x, int z) {
        return Math.max(
                f_96541_.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                f_96541_.f_91073_.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z)
        );
    }

    /**
     * Sends the abort request without any target or radar data and plays the abort cue whatever
     * the server does.
     */
    private void abortMissiles() {
        ModMessages.sendToServer(new AbortMissilesPacket());
        TacticalUiSoundPlayer.playAbortCue();
    }

    /**
     * Resolves the editing center: the radar itself in radar mode, the radar plus the stored
     * offset when one exists, else the fixed point, which may be null.
     */
    private Vec3 currentAlertCenterForRender() {
        if (alertUseRadarCenter) {
            return radarWorldCenter();
        }
        if (alertCenterOffset != null) {
            return radarWorldCenter().m_82549_(alertCenterOffset);
        }
        return alertCenter;
    }

    /**
     * Prefers the zone list. When it is empty, a single zone is built from the scalar fields so a
     * center set without a list entry is still drawn; with no center it returns an empty list.
     */
    private List<RadarBlockEntity.AlertZone> alertZonesForRender() {
        if (!alertZones.isEmpty()) {
            return alertZones;
        }
        if (!alertUseRadarCenter && alertCenter == null) {
            return List.of();
        }
        return List.of(new RadarBlockEntity.AlertZone(alertUseRadarCenter, alertCenter, alertCenterOffset, alertRadius, alertWarningRadius));
    }

    /**
     * Same priority as currentAlertCenterForRender, applied to one zone: radar mode, then offset
     * from the radar, then the fixed center.
     */
    private Vec3 alertZoneCenterForRender(RadarBlockEntity.AlertZone zone) {
        if (zone == null) {
            return null;
        }
        if (zone.useRadarCenter()) {
            return radarWorldCenter();
        }
        if (zone.centerOffset() != null) {
            return radarWorldCenter().m_82549_(zone.centerOffset());
        }
        return zone.center();
    }

    /**
     * Treats radii below 4 as 4. A positive warning radius is kept but never below the radius;
     * otherwise the default radius + min(48, max(12, radius * 0.35)) applies, e.g. 0 with radius
     * 10 gives 22.
     */
    private int effectiveZoneWarningRadius(RadarBlockEntity.AlertZone zone) {
        int radius = Math.max(4, zone.radius());
        if (zone.warningRadius() > 0) {
            return Math.max(radius, zone.warningRadius());
        }
        return (int) Math.round(radius + Math.max(12.0, Math.min(48.0, radius * 0.35)));
    }

    private String trimToWidth(String text, int maxWidth) {
        return f_96547_.m_92834_(text, maxWidth);
    }

    /**
     * Fills the circle with one horizontal strip per row, the half width from the circle equation;
     * it is not clipped, so callers check insideRadarCircle or rely on the region set in m_7286_.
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
     * Vertical gradient from the fill color to the same color with its alpha byte masked by 0xCC,
     * plus an outline and two thin edge lines.
     */
    private void renderGlassPanel(GuiGraphics graphics, int x, int y, int width, int height, int fillColor, int outlineColor) {
        graphics.m_280024_(x, y, x + width, y + height, fillColor, fillColor & 0xCCFFFFFF);
        graphics.m_280637_(x, y, width, height, outlineColor);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 2, 814677992);
        graphics.m_280509_(x + 1, y + height - 2, x + width - 1, y + height - 1, 404236080);
    }

    /**
     * Draws only the four L-shaped corners, each arm size pixels long and 2 px thick, so the box
     * edges between them stay open.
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
     * Bresenham line drawn one pixel per step; both end points are always drawn, and the error
     * term decides on each step whether x, y or both advance.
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
            int doubledError = 2 * error;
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
     * Mouse coordinates are truncated to ints before the circle test, so the test matches the
     * pixel grid used for drawing.
     */
    private boolean isInsideRadar(double mouseX, double mouseY) {
        return insideRadarCircle((int) mouseX, (int) mouseY);
    }

    /**
     * Distance test against 108 squared, 11664, done in ints; a point 100 px right and 40 px down
     * gives 11600 and counts as inside.
     */
    private boolean insideRadarCircle(int px, int py) {
        int dx = px - radarCenterX();
        int dy = py - radarCenterY();
        return dx * dx + dy * dy <= RADAR_RADIUS * RADAR_RADIUS;
    }

    /**
     * Uses the block entity's last recorded world center unless VsCompat.isLikelyShipyardPosition
     * flags it, in which case the block's own center, converted through VsCompat.toWorld when a
     * level exists, is used instead. Every projection goes through this method.
     */
    private Vec3 radarWorldCenter() {
        Vec3 snapshot = f_97732_.blockEntity.getLastWorldCenter();
        if (snapshot != null && (f_96541_ == null || f_96541_.f_91073_ == null || !VsCompat.isLikelyShipyardPosition(f_96541_.f_91073_, snapshot))) {
            return snapshot;
        }
        Vec3 center = Vec3.m_82512_(f_97732_.blockEntity.m_58899_());
        return f_96541_ == null || f_96541_.f_91073_ == null ? center : VsCompat.toWorld(f_96541_.f_91073_, center);
    }

    /**
     * A loaded column gives its MOTION_BLOCKING_NO_LEAVES height plus 0.35. An unloaded one falls
     * back to the highest of 64, the local player's height and the radar's height, so clicked
     * targets are never placed below 64.
     */
    private double resolveRadarSurfaceY(double worldX, double worldZ, Vec3 radarCenter) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return Math.max(64.0, radarCenter.f_82480_);
        }
        int x = Mth.m_14107_(worldX);
        int z = Mth.m_14107_(worldZ);
        BlockPos probe = new BlockPos(x, f_96541_.f_91073_.m_141937_(), z);
        if (f_96541_.f_91073_.m_46805_(probe)) {
            return f_96541_.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 0.35;
        }
        double playerY = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20186_() : 64.0;
        return Math.max(64.0, Math.max(playerY, radarCenter.f_82480_));
    }

    /**
     * A null launcher maps to Vec3.f_82478_ rather than null, so distance code does not need a
     * null check.
     */
    private Vec3 launcherWorldCenter(SyncLaunchersPacket.LauncherData launcher) {
        if (launcher == null) {
            return Vec3.f_82478_;
        }
        return new Vec3(launcher.worldX, launcher.worldY, launcher.worldZ);
    }

    /**
     * Map centre on screen: f_97735_ + 280 horizontally and f_97736_ + 168 vertically, so the 108
     * px map spans f_97736_ + 60 to + 276.
     */
    private int radarCenterX() {
        return f_97735_ + LEFT_PANEL_WIDTH + RADAR_RADIUS + 22;
    }

    private int radarCenterY() {
        return f_97736_ + 168;
    }

    /**
     * Pixels per block, e.g. 108 / 300 = 0.36; currentRadius is kept at 100 or more, so this never
     * divides by zero.
     */
    private double radarScale() {
        return RADAR_RADIUS / (double) currentRadius;
    }

    /**
     * Screen position of a projected point and whether the unpinned projection fell inside the
     * map; pinned markers carry false.
     */
    private record RadarMarker(int x, int y, boolean inside) {
    }

    /**
     * A queued lock: an entity lock has a UUID plus its position at lock time, a coordinate lock
     * has only a position, and the label is shown in the queue.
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
         * The stored position is only a fallback; resolveLockTargetPosition prefers live data for
         * the UUID.
         */
        private static LockedTarget entity(UUID targetId, Vec3 fallbackPos, String label) {
            return new LockedTarget(targetId, fallbackPos, label);
        }

        private static LockedTarget coordinate(Vec3 targetPos, String label) {
            return new LockedTarget(null, targetPos, label);
        }

        private boolean matchesEntity(UUID id) {
            return targetId != null && targetId.equals(id);
        }

        /**
         * Entity locks compare by UUID alone. Coordinate locks are equal when both positions exist
         * and lie less than one block apart, so a second click within a block toggles the first
         * lock off. An entity lock never equals a coordinate lock.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LockedTarget other) {
                if (targetId == null && other.targetId == null) {
                    return targetPos != null && other.targetPos != null && targetPos.m_82554_(other.targetPos) < 1.0;
                }
                return targetId != null && targetId.equals(other.targetId);
            }
            return false;
        }

        /**
         * Hashes the UUID for entity locks and the position for coordinate locks; the lock list
         * itself relies only on equals.
         */
        @Override
        public int hashCode() {
            return targetId != null ? targetId.hashCode() : targetPos != null ? targetPos.hashCode() : 0;
        }
    }
}
