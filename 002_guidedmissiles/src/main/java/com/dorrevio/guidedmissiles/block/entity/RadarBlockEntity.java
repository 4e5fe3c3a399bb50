/*
 * Runs the server-side logic for a radar block. It watches one or more circular alert zones, warns
 * players who come near or enter them, and can schedule automatic missile launches from launchers
 * that share its network id and battery id. The static tick drives all of it from one shared
 * counter: a target scan and a saved-data registration every 20 ticks, a pulse sound every 140,
 * and an alert scan every 10. The alert scan resolves the zones, collects and filters candidates,
 * tracks how long each one has been inside, and passes eligible targets to the launch logic.
 * Positions are measured from a world-space radar center, which may come from a ship transform,
 * the cached last center or the saved radar record. All configuration, the terminal owner and
 * whitelist, and the zone list go through the NBT save and load pair, which also carries client
 * sync.
 */
package com.dorrevio.guidedmissiles.block.entity;

import com.dorrevio.guidedmissiles.client.gui.RadarMenu;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.entity.MissileWarheadType;
import com.dorrevio.guidedmissiles.network.AlertZoneWarningPacket;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.registry.ModBlockEntities;
import com.dorrevio.guidedmissiles.registry.ModItems;
import com.dorrevio.guidedmissiles.registry.ModSounds;
import com.dorrevio.guidedmissiles.server.LaunchScheduler;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.jetbrains.annotations.Nullable;

public class RadarBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Links this radar to launchers. The setter stores blank or null input as "1", and load falls
     * back to the legacy integer "Channel" key.
     */
    private String networkId = "1";
    /**
     * Half-size in blocks of the cube searched by scanForTargets. The setter clamps it to
     * 100..10000.
     */
    private int scanRadius = 500; 
    /**
     * Shared cadence counter. Its remainders pick which periodic jobs run on a given tick.
     */
    private int tickCounter = 0;
    private boolean alertEnabled;
    private boolean alertAutoLaunch;
    private boolean alertBlacklist;
    /**
     * True while at least one tracked entity is inside a zone. It changes only through
     * setAlertPowered, which notifies neighbouring blocks.
     */
    private boolean alertPowered;
    private boolean alertUseRadarCenter;
    private boolean alertIgnoreTamedPets;
    private boolean damageOnlyWarhead;
    /**
     * 0 selects the depth heuristic in isUndergroundMob. 1..64 selects counting of solid blocks
     * overhead in hasSolidCoverAbove.
     */
    private int undergroundCoverThreshold;
    /**
     * Absolute world point of the primary zone. It is used only when no offset can be applied to a
     * known radar center.
     */
    private Vec3 alertCenter;
    /**
     * Primary zone center relative to the radar center. While it is set, the zone moves with the
     * radar.
     */
    private Vec3 alertCenterOffset;
    private int alertRadius = 64;
    /**
     * 0 means the warning radius is derived automatically from the restricted radius by
     * effectiveAlertWarningRadius.
     */
    private int alertWarningRadius;
    private String alertFilter = "player";
    private int alertLaunchDelaySeconds = 5;
    private int radarDefenseRadius;
    private int alertBatteryId = 1;
    private String alertWarningMessage = "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";
    private String alertInsideMessage = "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s";
    /**
     * Last world-space radar center that passed the shipyard check. worldRadarCenter and
     * registerRadar use it as a fallback when resolution lands in a shipyard-looking area.
     */
    private Vec3 lastWorldCenter;
    /**
     * When non-empty, this list overrides the single-zone fields. configureAlert and load keep
     * zone 0 mirrored into those fields.
     */
    private final List<AlertZone> alertZones = new ArrayList<>();
    /**
     * Ticks left before handleAutomaticLaunch may act again. It drops by 1 per local tick and by
     * 10 per remote scan.
     */
    private int autoLaunchCooldown;
    private UUID terminalOwner;
    private String terminalOwnerName = "";
    private final Set<String> terminalWhitelistNames = new HashSet<>();
    /**
     * Entities that already triggered the alarm during their current stay. It is pruned each scan
     * to entities still inside some zone.
     */
    private final Set<UUID> alertAlarmedIntruders = new HashSet<>();
    /**
     * First tick each entity was seen inside any zone. Launch eligibility and the countdown sent
     * to players are measured from it.
     */
    private final Map<UUID, Long> alertIntrusionStartTick = new HashMap<>();
    /**
     * Earliest tick at which each player may get another routine notice. Only clearAlertTracking
     * removes entries.
     */
    private final Map<UUID, Long> nextAlertNoticeTick = new HashMap<>();
    private final Map<UUID, Boolean> lastAlertNoticeInside = new HashMap<>();
    /**
     * Tick of the last automatic launch per target. Re-attack and stale-tracking checks use it.
     */
    private final Map<UUID, Long> lastAutoLaunchTick = new HashMap<>();
    /**
     * Minimum gap in ticks (5 seconds) between automatic launches at the same target.
     */
    private static final long MIN_AUTO_REATTACK_TICKS = 100L;
    /**
     * A target whose existing launch is older than this is treated as no longer covered. The
     * window is at least 13 seconds, or twice the re-attack delay if that is longer.
     */
    private static final long STALE_AUTO_TRACKING_TICKS = 260L;
    /**
     * The buffers and sets below are reused between scans and cleared at the start of each use. A
     * list returned from them is valid only until the next scan.
     */
    private final List<LivingEntity> alertCandidateBuffer = new ArrayList<>();
    private final Set<UUID> alertCandidateSeen = new HashSet<>();
    private final List<LivingEntity> launchEligibleTargetBuffer = new ArrayList<>();
    private final Set<UUID> currentlyInsideAlertIds = new HashSet<>();
    /**
     * Upper bound in blocks on the radius within which players receive the intrusion alarm packet.
     */
    private static final double ALERT_ALARM_LISTEN_RADIUS = 96.0D;
    
    /**
     * Replaced wholesale on each scanForTargets run with the living entities found in the scan
     * cube.
     */
    private final List<LivingEntity> nearbyTargets = new ArrayList<>();

    public RadarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADAR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Block-entity ticker. Every 10 ticks it runs the alert scan, and every 20 the target scan and
     * registration. The launch cooldown counts down by one each tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, RadarBlockEntity be) {
        // Everything below touches server-only state and saved data, so client-side ticks stop
        // here.
        if (level.f_46443_) return;

        be.tickCounter++;
        if (be.tickCounter % 20 == 0) {
            be.scanForTargets();
            if (level instanceof ServerLevel serverLevel) {
                be.registerRadar(serverLevel);
            }
        }

        if (be.tickCounter % 140 == 0 && level instanceof ServerLevel serverLevel) {
            be.playRadarPulse(serverLevel);
        }

        if (be.autoLaunchCooldown > 0) {
            be.autoLaunchCooldown--;
        }

        if (be.tickCounter % 10 == 0) {
            // Ship-mounted radars are scanned remotely through scanRemoteShipAlert.
            if (!(level instanceof ServerLevel serverLevel) || !be.isShipMountedRadar(serverLevel)) {
                be.scanAlertArea();
            }
        }
    }
    
	/**
	 * Treats the radar as ship-mounted when a ship id is found at its block or its block center
	 * lies in a shipyard-looking region. Either case skips the local alert scan.
	 */
	private boolean isShipMountedRadar(ServerLevel serverLevel) {
		return VsCompat.shipIdAt(serverLevel, f_58858_) != Long.MIN_VALUE
				|| VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(f_58858_));
	}

    /**
     * Rebuilds nearbyTargets with living, trackable entities in a cube around the radar's world
     * center. Off a server level, the block center is converted to world space directly instead of
     * through the cached or saved center.
     */
    private void scanForTargets() {
        if (f_58857_ == null) return;

        Vec3 worldCenter = f_58857_ instanceof ServerLevel serverLevel
                ? worldRadarCenter(serverLevel)
                : VsCompat.toWorld(f_58857_, Vec3.m_82512_(f_58858_));

        // A zero-size box inflated by the radius. A radius of 500 gives a cube 1000 blocks on each
        // side, so corners reach past the nominal radius.
        AABB scanArea = new AABB(worldCenter, worldCenter).m_82400_(this.scanRadius);
        
        
        List<LivingEntity> entities = f_58857_.m_6443_(
            LivingEntity.class,
            scanArea,
            e -> isActiveTarget(e)
                    && canRadarTrack(e)
        );

        nearbyTargets.clear();
        nearbyTargets.addAll(entities);
    }

    /**
     * Main alert pass. It first diverts missiles aimed at the radar's own area, then checks every
     * resolved zone for intruders, sends warnings and alarms per zone, prunes tracking for
     * entities no longer inside, updates the powered state, and optionally launches.
     */
    private void scanAlertArea() {
        if (f_58857_ == null || f_58857_.f_46443_ || !(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }
        // Missile diversion runs before the enabled check, so the defense radius works even when
        // alerts are off.
        protectRadarFromMissiles(serverLevel);
        List<ResolvedAlertZone> zones = resolvedAlertZones(serverLevel);
        // With alerts off or no zone resolvable, the intrusion state is dropped. Turning alerts
        // back on therefore restarts every countdown from zero.
        if (!alertEnabled || zones.isEmpty()) {
            setAlertPowered(false);
            alertIntrusionStartTick.clear();
            alertAlarmedIntruders.clear();
            lastAutoLaunchTick.clear();
            return;
        }

        LivingEntity detected = null;
        launchEligibleTargetBuffer.clear();
        alertCandidateSeen.clear();
        currentlyInsideAlertIds.clear();
        boolean newIntruderDetected = false;
        long now = serverLevel.m_46467_();
        // Deduplicates targets standing where zones overlap, so each is offered for launch only
        // once per scan.
        Set<UUID> launchEligibleIds = new HashSet<>();
        for (ResolvedAlertZone zone : zones) {
            Vec3 activeAlertCenter = zone.center();
            double radius = Math.max(1.0, zone.radius());
            // The box spans the full world height because membership is decided by horizontal
            // distance alone, which makes each zone a vertical cylinder.
            AABB alertArea = new AABB(
                    activeAlertCenter.f_82479_ - radius,
                    f_58857_.m_141937_(),
                    activeAlertCenter.f_82481_ - radius,
                    activeAlertCenter.f_82479_ + radius,
                    f_58857_.m_151558_(),
                    activeAlertCenter.f_82481_ + radius
            );
            double radiusSqr = radius * radius;
            boolean zoneNewIntruderDetected = false;
            for (LivingEntity entity : collectAlertCandidates(serverLevel, activeAlertCenter, radius, alertArea)) {
                if (isDeadTarget(entity)) {
                    clearAlertTracking(entity == null ? null : entity.m_20148_());
                    continue;
                }
                double dx = entity.m_20185_() - activeAlertCenter.f_82479_;
                double dz = entity.m_20189_() - activeAlertCenter.f_82481_;
                // Candidates from the box or player list can still lie in its corners. This exact
                // circle test keeps only those within the radius.
                if (dx * dx + dz * dz > radiusSqr) {
                    continue;
                }
                UUID entityId = entity.m_20148_();
                currentlyInsideAlertIds.add(entityId);
                // Set.add returns true only for an entity not already alarmed. The alarm therefore
                // sounds once per entry, not on every scan.
                if (alertAlarmedIntruders.add(entityId)) {
                    newIntruderDetected = true;
                    zoneNewIntruderDetected = true;
                }
                // putIfAbsent keeps the earliest entry tick, so moving between zones does not
                // restart the countdown.
                alertIntrusionStartTick.putIfAbsent(entityId, now);
                if (detected == null) {
                    detected = entity;
                }
                // The delay in seconds becomes ticks. With a 5 s delay, an entity inside for 100
                // or more ticks becomes eligible.
                if (alertIntrusionTicks(entity, now) >= alertLaunchDelaySeconds * 20L && launchEligibleIds.add(entityId)) {
                    launchEligibleTargetBuffer.add(entity);
                }
            }
            // Warnings are sent per zone. This uses the zone's own warning radius, which may be 0
            // so that the automatic radius applies.
            notifyProtectedPlayers(serverLevel, activeAlertCenter, radius, zone.warningRadius());
            playAlertAlarm(serverLevel, zoneNewIntruderDetected, activeAlertCenter, radius);
        }
        // Pruning runs after all zones, so an entity inside any zone keeps its start tick, alarm
        // flag and last launch tick.
        alertIntrusionStartTick.keySet().removeIf(id -> !currentlyInsideAlertIds.contains(id));
        alertAlarmedIntruders.removeIf(id -> !currentlyInsideAlertIds.contains(id));
        lastAutoLaunchTick.keySet().removeIf(id -> !currentlyInsideAlertIds.contains(id));
        setAlertPowered(detected != null);
        // Auto-launch only sees targets that passed the delay threshold this scan.
        // handleAutomaticLaunch applies its own cooldown and re-attack rules.
        if (alertAutoLaunch) {
            handleAutomaticLaunch(serverLevel, launchEligibleTargetBuffer);
        }
    }

    /**
     * Gathers filtered living candidates near one zone into the shared buffer. Players are checked
     * by horizontal distance first. Other entities come from a box query for radii up to 192, or
     * from a walk over all loaded entities for larger zones. The seen set keeps each UUID to one
     * entry.
     */
    private List<LivingEntity> collectAlertCandidates(ServerLevel serverLevel, Vec3 center, double radius, AABB alertArea) {
        alertCandidateBuffer.clear();
        alertCandidateSeen.clear();
        double radiusSqr = radius * radius;
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (horizontalDistanceSqr(player.m_20182_(), center) <= radiusSqr
                    && alertCandidateSeen.add(player.m_20148_())
                    && matchesAlertFilter(player)) {
                alertCandidateBuffer.add(player);
            }
        }

        // 192 blocks is the cutoff between a bounded box query and a full walk of loaded entities.
        if (radius <= 192.0D) {
            for (LivingEntity entity : f_58857_.m_6443_(LivingEntity.class, alertArea, this::matchesAlertFilter)) {
                if (alertCandidateSeen.add(entity.m_20148_())) {
                    alertCandidateBuffer.add(entity);
                }
            }
            return alertCandidateBuffer;
        }

        // Large zones iterate all loaded entities instead of querying a huge box.
        for (Entity entity : serverLevel.m_8583_()) {
            if (!(entity instanceof LivingEntity living)) {
                continue;
            }
            if (horizontalDistanceSqr(living.m_20182_(), center) > radiusSqr) {
                continue;
            }
            if (alertCandidateSeen.add(living.m_20148_()) && matchesAlertFilter(living)) {
                alertCandidateBuffer.add(living);
            }
        }
        return alertCandidateBuffer;
    }

    /**
     * Returns 0 for an entity with no recorded start tick. For example, a player only in the
     * warning band sees the full delay as remaining.
     */
    private long alertIntrusionTicks(LivingEntity entity, long now) {
        return now - alertIntrusionStartTick.getOrDefault(entity.m_20148_(), now);
    }

    /**
     * Writes this radar's network id, alert flag, ship id, world center and full saved tag into
     * the level's radar saved data. Saved values replace missing live ones.
     */
    private void registerRadar(ServerLevel serverLevel) {
        long shipId = VsCompat.shipIdAt(serverLevel, f_58858_);
        RadarSavedData savedData = RadarSavedData.get(serverLevel);
        RadarSavedData.RadarRecord previous = savedData.getRadar(serverLevel, f_58858_);
        // Restores the cached center from the saved record when the cache is empty or looks like a
        // shipyard position and the saved one does not.
        if (previous != null
                && !VsCompat.isLikelyShipyardPosition(serverLevel, previous.worldCenter())
                && (lastWorldCenter == null || VsCompat.isLikelyShipyardPosition(serverLevel, lastWorldCenter))) {
            lastWorldCenter = previous.worldCenter();
        }
        // Keeps the ship id from the record when the live lookup reports no ship, so the center is
        // still resolved through that ship.
        if (shipId == Long.MIN_VALUE && previous != null && previous.shipId() != Long.MIN_VALUE) {
            shipId = previous.shipId();
        }
        Vec3 center = worldRadarCenter(serverLevel, shipId, previous);
        savedData.upsert(serverLevel, f_58858_, networkId, alertEnabled, shipId, center, m_187482_());
    }

    /**
     * Re-registers the radar and marks the block entity changed so the new state is saved.
     */
    public void refreshWorldSnapshot(ServerLevel serverLevel) {
        registerRadar(serverLevel);
        m_6596_();
    }

    /**
     * Runs one alert pass for a radar driven from saved data instead of its own tick. It loads the
     * stored snapshot, or builds a minimal one from the record when the snapshot is empty. It then
     * attaches the level, advances the cooldown, scans and re-registers. The level is set after
     * loading, so the scan and registration have a server level.
     */
    public void scanRemoteShipAlert(ServerLevel serverLevel, RadarSavedData.RadarRecord record) {
        if (record != null) {
            CompoundTag snapshot = record.snapshotTag();
            if (snapshot.m_128456_()) {
                snapshot.m_128359_("NetworkId", record.networkId());
                snapshot.m_128379_("AlertEnabled", record.activeAlert());
            }
            m_142466_(snapshot);
            Vec3 savedCenter = record.worldCenter();
            if (!VsCompat.isLikelyShipyardPosition(serverLevel, savedCenter)) {
                // A saved center outside the shipyard area becomes the cached center for this
                // pass.
                lastWorldCenter = savedCenter;
            }
        }
        m_142339_(serverLevel);
        advanceRemoteAlertCooldown(serverLevel);
        scanAlertArea();
        registerRadar(serverLevel);
    }

    /**
     * Removes 10 ticks per remote scan, the same amount the local loop removes between two 10-tick
     * alert scans. The result never drops below 0.
     */
    private void advanceRemoteAlertCooldown(ServerLevel serverLevel) {
        if (autoLaunchCooldown <= 0) {
            return;
        }
        autoLaunchCooldown = Math.max(0, autoLaunchCooldown - 10);
    }

    

    /**
     * Plays the periodic radar sound at the world radar center, not the block position, so
     * ship-mounted radars sound where the ship is.
     */
    private void playRadarPulse(ServerLevel serverLevel) {
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        serverLevel.m_6263_(null, radarCenter.f_82479_, radarCenter.f_82480_, radarCenter.f_82481_,
                ModSounds.RADAR_PULSE.get(), SoundSource.BLOCKS, 0.34f, 1.0f);
    }

    /**
     * Sends the intrusion alarm to each player near the radar or near the zone center. Volume
     * rises as the player gets closer. If no player qualifies, one ordinary positional sound is
     * played instead.
     */
    private void playAlertAlarm(ServerLevel serverLevel, boolean shouldPlay, Vec3 alertCenter, double alertRadius) {
        if (!shouldPlay) {
            return;
        }
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        // The listen radius is the zone radius plus 16, kept between 48 and 96. Radius 20 gives
        // 48, radius 64 gives 80, and radius 200 gives 96.
        double listenRadius = Math.min(ALERT_ALARM_LISTEN_RADIUS, Math.max(48.0, Math.min(alertRadius + 16.0, ALERT_ALARM_LISTEN_RADIUS)));
        double listenRadiusSqr = listenRadius * listenRadius;
        boolean sent = false;
        for (ServerPlayer player : serverLevel.m_6907_()) {
            double radarDistanceSqr = player.m_20275_(radarCenter.f_82479_, radarCenter.f_82480_, radarCenter.f_82481_);
            // A player far from the radar still hears the alarm when within the listen radius of
            // the alert center horizontally.
            if (radarDistanceSqr > listenRadiusSqr && !isPlayerNearAlertCenter(player, alertCenter, listenRadius)) {
                continue;
            }
            double alertDistanceSqr = alertCenter == null ? radarDistanceSqr : horizontalDistanceSqr(player.m_20182_(), alertCenter);
            // The closer of the two distances, radar or alert center, sets the loudness.
            double distance = Math.sqrt(Math.min(radarDistanceSqr, alertDistanceSqr));
            float proximity = 1.0F - Mth.m_14036_((float) (distance / listenRadius), 0.0F, 1.0F);
            // Proximity 1 at distance 0 gives volume 2.2. At or past the listen radius, proximity
            // 0 gives 0.65.
            float volume = Mth.m_14036_(0.65F + (proximity * 1.55F), 0.55F, 2.20F);
            // The packet goes to each player separately, so every listener gets a volume tuned to
            // their distance. The sound always plays at the radar position.
            player.f_8906_.m_9829_(new ClientboundSoundPacket(
                    BuiltInRegistries.f_256894_.m_263177_(ModSounds.RADAR_INTRUSION_ALARM.get()),
                    SoundSource.BLOCKS,
                    radarCenter.f_82479_,
                    radarCenter.f_82480_,
                    radarCenter.f_82481_,
                    volume,
                    1.0f,
                    serverLevel.f_46441_.m_188505_()
            ));
            sent = true;
        }
        if (!sent) {
            serverLevel.m_6263_(null, radarCenter.f_82479_, radarCenter.f_82480_, radarCenter.f_82481_,
                    ModSounds.RADAR_INTRUSION_ALARM.get(), SoundSource.BLOCKS, 1.75f, 1.0f);
        }
    }

    /**
     * Horizontal-only check. It is false for a null player or center.
     */
    private static boolean isPlayerNearAlertCenter(ServerPlayer player, Vec3 alertCenter, double radius) {
        return player != null && alertCenter != null && horizontalDistanceSqr(player.m_20182_(), alertCenter) <= radius * radius;
    }

    /**
     * Decides whether an entity counts for alerts. Dead, untrackable and (optionally) owned
     * entities are rejected first. Then the filter tokens are matched, and blacklist mode inverts
     * the result. A blank filter matches everything, even in blacklist mode.
     */
    private boolean matchesAlertFilter(LivingEntity entity) {
        if (!isActiveTarget(entity) || !canRadarTrack(entity)) {
            return false;
        }
        if (alertIgnoreTamedPets && isOwnedPet(entity)) {
            return false;
        }
        String filter = alertFilter == null ? "" : alertFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isBlank()) {
            return true;
        }
        boolean matched = false;
        // Tokens may be separated by commas, semicolons or newlines, so "player; zombie" yields
        // two tokens.
        String[] tokens = filter.split("[,;\\n]");
        for (String rawToken : tokens) {
            String token = normalizeAlias(rawToken.trim().toLowerCase(Locale.ROOT));
            if (token.isBlank()) {
                continue;
            }
            // A wildcard token decides at once: it matches all entities normally and none in
            // blacklist mode, regardless of earlier or later tokens.
            if ("*".equals(token) || "any".equals(token) || "all".equals(token)) {
                return alertBlacklist ? false : true;
            }
            if (matchesAlertToken(entity, token)) {
                matched = true;
                break;
            }
        }
        // Example: filter "creeper" with blacklist on rejects creepers and accepts every other
        // trackable entity.
        return alertBlacklist ? !matched : matched;
    }

    /**
     * Matches one lowercased token. Category words are checked first, then a player name or UUID
     * string, then the entity type id.
     */
    private boolean matchesAlertToken(LivingEntity entity, String token) {
        if ("player".equals(token) || "players".equals(token) || "minecraft:player".equals(token)) {
            return entity instanceof Player;
        }
        // Hostility is decided by the Enemy marker interface, not by current behaviour.
        if ("hostile".equals(token) || "enemy".equals(token) || "monster".equals(token) || "monsters".equals(token)) {
            return entity instanceof Enemy;
        }
        // "mob" covers every non-player living entity, so it also matches passive animals and
        // owned pets.
        if ("mob".equals(token) || "mobs".equals(token)) {
            return !(entity instanceof Player);
        }
        if ("passive".equals(token) || "animal".equals(token) || "animals".equals(token)) {
            return !(entity instanceof Player) && !(entity instanceof Enemy);
        }
        // Players also match by exact lowercased profile name or by their full UUID string.
        if (entity instanceof Player player) {
            String name = player.m_36316_().getName().toLowerCase(Locale.ROOT);
            if (name.equals(token) || player.m_20148_().toString().equals(token)) {
                return true;
            }
        }
        ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
        String id = key.toString().toLowerCase(Locale.ROOT);
        String path = key.m_135815_().toLowerCase(Locale.ROOT);
        // Substring matching is deliberate in effect: token "zombie" matches "minecraft:zombie"
        // and also "minecraft:zombie_villager".
        return id.equals(token) || path.equals(token) || id.contains(token) || path.contains(token);
    }

    /**
     * With a cover threshold set, every entity, players included, is hidden by enough blocks
     * overhead. Without one, players are always trackable and other entities are hidden more than
     * 4 blocks below the surface or under cover.
     */
    private boolean canRadarTrack(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (undergroundCoverThreshold > 0) {
            return !hasSolidCoverAbove(entity, undergroundCoverThreshold);
        }
        return entity instanceof Player || !isUndergroundMob(entity, 4.0D);
    }

    /**
     * Returns true for vanilla tamed or owned entities. Players are never pets.
     */
    private static boolean isOwnedPet(LivingEntity entity) {
        if (entity == null || entity instanceof Player) {
            return false;
        }
        if (entity instanceof TamableAnimal tamable && (tamable.m_21824_() || tamable.m_21805_() != null)) {
            return true;
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return true;
        }
        // Modded pets may expose ownership only through their own accessor names.
        return reflectedBooleanFlag(entity, "isTame")
                || reflectedBooleanFlag(entity, "isTamed")
                || reflectedBooleanFlag(entity, "isDomesticated")
                || reflectedBooleanFlag(entity, "isOwned")
                || reflectedOwnerPresent(entity, "getOwnerUUID")
                || reflectedOwnerPresent(entity, "getOwnerId")
                || reflectedOwnerPresent(entity, "getOwnerUniqueId")
                || reflectedOwnerPresent(entity, "getOwner");
    }

    /**
     * Looks up only public no-argument methods through getMethod. Any lookup or invocation
     * failure, or a non-boolean return type, counts as false.
     */
    private static boolean reflectedBooleanFlag(LivingEntity entity, String methodName) {
        try {
            var method = entity.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0 || (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class)) {
                return false;
            }
            Object result = method.invoke(entity);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Any non-null return value counts as an owner being present. Failures count as absent.
     */
    private static boolean reflectedOwnerPresent(LivingEntity entity, String methodName) {
        try {
            var method = entity.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) {
                return false;
            }
            Object result = method.invoke(entity);
            return result != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isActiveTarget(LivingEntity entity) {
        return !isDeadTarget(entity);
    }

    /**
     * Null, removed, not-alive and zero-health entities all count as dead.
     */
    private static boolean isDeadTarget(@Nullable LivingEntity entity) {
        return entity == null || entity.m_213877_() || !entity.m_6084_() || entity.m_21223_() <= 0.0F;
    }

    /**
     * Drops every per-entity record, including the notice maps that the scan pruning does not
     * touch.
     */
    private void clearAlertTracking(@Nullable UUID entityId) {
        if (entityId == null) {
            return;
        }
        alertIntrusionStartTick.remove(entityId);
        alertAlarmedIntruders.remove(entityId);
        nextAlertNoticeTick.remove(entityId);
        lastAlertNoticeInside.remove(entityId);
        lastAutoLaunchTick.remove(entityId);
        currentlyInsideAlertIds.remove(entityId);
    }

    /**
     * Heuristic for hiding non-player entities below ground. An unloaded column counts as
     * underground. So does being more than maxDepth below the surface height, or having any solid
     * block between the head and the surface.
     */
    private boolean isUndergroundMob(LivingEntity entity, double maxDepth) {
        if (!(f_58857_ instanceof ServerLevel serverLevel) || entity instanceof Player) {
            return false;
        }
        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        // A column whose chunk is not loaded cannot be inspected, so the entity is treated as
        // hidden.
        if (ServerChunkSafety.getLoadedChunk(serverLevel, x, z) == null) {
            return true;
        }
        int surfaceHeight = surfaceHeight(serverLevel, x, z, entity.m_20186_());
        // Example: surface height 70 and entity y 65 give 70.35 - 65 = 5.35, which exceeds the
        // depth of 4, so the entity is underground.
        double surfaceY = surfaceHeight + 0.35D;
        if (surfaceY - entity.m_20186_() > maxDepth) {
            return true;
        }
        // The scan starts 0.2 blocks above the head so the entity's own hitbox space is not
        // counted.
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2D);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceHeight; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(serverLevel, cursor);
            // A block counts as cover only if it is not air, is not in the excluded block tag and
            // has a non-empty collision shape.
            if (!state.m_60795_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_60812_(f_58857_, cursor).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts cover blocks from just above the head up to the surface height and stops once the
     * threshold is reached. An unloaded column counts as covered.
     */
    private boolean hasSolidCoverAbove(LivingEntity entity, int minSolidBlocks) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return false;
        }
        // The threshold is kept in 1..64. With 3, an entity under two stone layers and open air is
        // still visible.
        int threshold = Mth.m_14045_(minSolidBlocks, 1, 64);
        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        if (ServerChunkSafety.getLoadedChunk(serverLevel, x, z) == null) {
            return true;
        }
        int surfaceHeight = surfaceHeight(serverLevel, x, z, entity.m_20186_());
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2D);
        int solidBlocks = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceHeight; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(serverLevel, cursor);
            if (!state.m_60795_()
                    && !state.m_204336_(BlockTags.f_13035_)
                    && !state.m_60812_(f_58857_, cursor).m_83281_()) {
                solidBlocks++;
                if (solidBlocks >= threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the chunk-safe helper, which is given the entity y as the fallback height.
     */
    private int surfaceHeight(ServerLevel serverLevel, int x, int z, double fallbackY) {
        return ServerChunkSafety.surfaceHeightOrEntityY(serverLevel, fallbackY, x, z);
    }

    private void notifyProtectedPlayers(ServerLevel serverLevel, Vec3 center, double radius) {
        notifyProtectedPlayers(serverLevel, center, radius, alertWarningRadius);
    }

    /**
     * Sends warning packets to filtered players within the warning radius of one zone. Each player
     * is throttled separately, and a move across the zone boundary bypasses the throttle.
     */
    private void notifyProtectedPlayers(ServerLevel serverLevel, Vec3 center, double radius, int configuredWarningRadius) {
        double warningRadius = effectiveAlertWarningRadius(radius, configuredWarningRadius);
        double warningRadiusSqr = warningRadius * warningRadius;
        double radiusSqr = radius * radius;
        long now = serverLevel.m_46467_();
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (!isActiveTarget(player) || !matchesAlertFilter(player)) {
                continue;
            }
            double dx = player.m_20185_() - center.f_82479_;
            double dz = player.m_20189_() - center.f_82481_;
            double distanceSqr = dx * dx + dz * dz;
            // Players beyond the warning band get nothing, and their throttle state stays as it
            // was.
            if (distanceSqr > warningRadiusSqr) {
                continue;
            }
            boolean inside = distanceSqr <= radiusSqr;
            UUID playerId = player.m_20148_();
            // The band changes when a player is seen for the first time or crosses between the
            // warning ring and the inside of the zone.
            boolean changedBand = lastAlertNoticeInside.get(playerId) == null
                    || lastAlertNoticeInside.get(playerId) != inside;
            long nextNotice = nextAlertNoticeTick.getOrDefault(playerId, 0L);
            // Without a band change, notices wait until the stored next-notice tick.
            if (!changedBand && now < nextNotice) {
                continue;
            }
            // Players who are only in the warning ring have no start tick, so they see the full
            // configured delay.
            int remainingSeconds = remainingAlertSeconds(player, now);
            ModMessages.sendToPlayer(new AlertZoneWarningPacket(
                    inside,
                    remainingSeconds,
                    changedBand,
                    formatAlertMessage(inside, remainingSeconds)
            ), player);
            lastAlertNoticeInside.put(playerId, inside);
            // Inside the zone, notices repeat every second so the countdown stays current. In the
            // outer ring they repeat every 4 seconds.
            nextAlertNoticeTick.put(playerId, now + (inside ? 20L : 80L));
        }
    }

    /**
     * Example: a 5 s delay gives 100 ticks. After 35 ticks, 65 remain, and ceil(3.25) gives 4
     * seconds.
     */
    private int remainingAlertSeconds(LivingEntity entity, long now) {
        long elapsedTicks = alertIntrusionTicks(entity, now);
        long remainingTicks = Math.max(0L, (alertLaunchDelaySeconds * 20L) - elapsedTicks);
        return (int) Math.ceil(remainingTicks / 20.0D);
    }

    private double effectiveAlertWarningRadius(double restrictedRadius) {
        return effectiveAlertWarningRadius(restrictedRadius, alertWarningRadius);
    }

    /**
     * The automatic radius is the restricted radius plus 35% of it, with the addition kept between
     * 12 and 48. Radius 64 gives 86.4, radius 20 gives 32, and radius 200 gives 248. A configured
     * value is used as given but never below the restricted radius.
     */
    private double effectiveAlertWarningRadius(double restrictedRadius, int configuredWarningRadius) {
        double automaticRadius = restrictedRadius + Math.max(12.0D, Math.min(48.0D, restrictedRadius * 0.35D));
        double configuredRadius = configuredWarningRadius <= 0 ? automaticRadius : configuredWarningRadius;
        return Math.max(restrictedRadius, configuredRadius);
    }

    /**
     * When the defense radius is positive, sends missiles toward a sky detonation if they track an
     * entity near the radar or are headed to a point near it. An occupied defense area triggers a
     * search of all loaded entities. An empty one checks only missiles inside the defense box.
     */
    private void protectRadarFromMissiles(ServerLevel serverLevel) {
        if (radarDefenseRadius <= 0) {
            return;
        }
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        // The defense radius is never below 4 blocks.
        double radius = Math.max(4.0, radarDefenseRadius);
        double radiusSqr = radius * radius;
        AABB defenseArea = new AABB(radarCenter, radarCenter).m_82400_(radius);
        // Divert altitude is at least 320, otherwise radius + 220. A radius of 200 gives 420.
        double climbHeight = Math.max(320.0D, radius + 220.0D);
        Set<UUID> protectedTargets = new HashSet<>();
        for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, defenseArea, RadarBlockEntity::isActiveTarget)) {
            if (horizontalDistanceSqr(entity.m_20182_(), radarCenter) <= radiusSqr) {
                protectedTargets.add(entity.m_20148_());
            }
        }
        if (!protectedTargets.isEmpty()) {
            for (Entity entity : serverLevel.m_8583_()) {
                // Dead missiles and missiles already armed for sky detonation are skipped, so none
                // is diverted twice.
                if (!(entity instanceof MissileEntity missile) || !missile.m_6084_() || missile.isSkyDetonationArmed()) {
                    continue;
                }
                UUID trackedTargetId = missile.getTrackedTargetId();
                // A missile locked on a protected entity is diverted wherever it currently is.
                if (trackedTargetId != null && protectedTargets.contains(trackedTargetId)) {
                    missile.divertToSkyDetonation(radarCenter, climbHeight);
                    continue;
                }
                Vec3 intendedImpact = missile.getTelemetryTarget();
                if (intendedImpact != null && horizontalDistanceSqr(intendedImpact, radarCenter) <= radiusSqr) {
                    missile.divertToSkyDetonation(radarCenter, climbHeight);
                }
            }
            return;
        }
        // With no living entity in the area, only missiles already inside the defense box are
        // checked, and only by their intended impact point.
        for (MissileEntity missile : serverLevel.m_6443_(MissileEntity.class, defenseArea, candidate -> candidate.m_6084_() && !candidate.isSkyDetonationArmed())) {
            Vec3 intendedImpact = missile.getTelemetryTarget();
            if (intendedImpact != null && horizontalDistanceSqr(intendedImpact, radarCenter) <= radiusSqr) {
                missile.divertToSkyDetonation(radarCenter, climbHeight);
            }
        }
    }

    /**
     * Schedules at most one launch per eligible target, spread over the available launchers and
     * staggered in time. It then sets the cooldown.
     */
    private void handleAutomaticLaunch(ServerLevel serverLevel, List<LivingEntity> eligibleTargets) {
        if (eligibleTargets.isEmpty() || autoLaunchCooldown > 0) {
            return;
        }
        long now = serverLevel.m_46467_();
        long reattackDelayTicks = autoReattackDelayTicks(serverLevel);
        boolean hadLaunchableTarget = false;
        int scheduledCount = 0;
        List<LauncherSavedData.LauncherRecord> availableLaunchers = availableAutomaticLaunchers(serverLevel);
        // Spacing uses the number of launchers available for this pass, so more launchers give
        // shorter gaps between launches.
        long spacingTicks = automaticLaunchSpacingTicks(serverLevel, availableLaunchers.size());
        for (LivingEntity target : eligibleTargets) {
            if (isDeadTarget(target)) {
                clearAlertTracking(target == null ? null : target.m_20148_());
                continue;
            }
            // Targets are re-checked against all zones and the filter before launching.
            if (!isInsideAlertArea(target) || !matchesAlertFilter(target)) {
                continue;
            }
            UUID targetId = target.m_20148_();
            Long lastLaunchTick = lastAutoLaunchTick.get(targetId);
            // A target launched at too recently, within the re-attack delay, is skipped.
            if (lastLaunchTick != null && now - lastLaunchTick < reattackDelayTicks) {
                continue;
            }
            boolean assignedLaunch = hasLaunchAssignedToTarget(serverLevel, targetId);
            // A target already covered by a live missile or a queued launch is skipped. The
            // exception is a launch this radar made that is older than the stale window, which
            // allows a fresh attack.
            if (assignedLaunch && (lastLaunchTick == null || now - lastLaunchTick < staleAutoTrackingTicks(reattackDelayTicks))) {
                continue;
            }
            // Targets inside the radar's own defense radius are never attacked, matching the
            // missile diversion.
            if (isInsideRadarDefenseZone(serverLevel, target)) {
                continue;
            }

            hadLaunchableTarget = true;
            // Each successful schedule pushes the next one back by one spacing step. With spacing
            // 10, three targets fire at +0, +10 and +20 ticks.
            if (scheduleAutomaticLaunch(serverLevel, target, availableLaunchers, scheduledCount * spacingTicks)) {
                lastAutoLaunchTick.put(targetId, now);
                scheduledCount++;
            }
        }
        // After scheduling, the cooldown is the spacing capped at 10 ticks. It is 20 when targets
        // existed but none could be served, and 10 when there were none.
        autoLaunchCooldown = scheduledCount > 0 ? (int) Math.min(10L, spacingTicks) : (hadLaunchableTarget ? 20 : 10);
    }

    /**
     * The re-attack delay is the largest of 100 ticks, the single-launcher battery delay and the
     * alert delay. A battery delay of 40 with a 5 s alert delay gives 100.
     */
    private long autoReattackDelayTicks(ServerLevel serverLevel) {
        long launcherDelay = automaticLaunchSpacingTicks(serverLevel, 1);
        long alertDelay = Math.max(0L, alertLaunchDelaySeconds * 20L);
        return Math.max(MIN_AUTO_REATTACK_TICKS, Math.max(launcherDelay, alertDelay));
    }

    /**
     * With the default 100-tick re-attack delay this gives 260, because 2 × 100 is smaller.
     */
    private static long staleAutoTrackingTicks(long reattackDelayTicks) {
        return Math.max(STALE_AUTO_TRACKING_TICKS, reattackDelayTicks * 2L);
    }

    /**
     * True when a missile already tracks the target or the scheduler holds a queued launch for it.
     */
    private boolean hasLaunchAssignedToTarget(ServerLevel serverLevel, UUID targetId) {
        return MissileEntity.hasActiveMissileTracking(targetId)
                || LaunchScheduler.hasQueuedLaunchForTarget(serverLevel, targetId);
    }

    /**
     * Uses the same 1-block minimum radius and horizontal test as scanAlertArea, over freshly
     * resolved zones.
     */
    private boolean isInsideAlertArea(LivingEntity entity) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return false;
        }
        for (ResolvedAlertZone zone : resolvedAlertZones(serverLevel)) {
            double radius = Math.max(1.0, zone.radius());
            double dx = entity.m_20185_() - zone.center().f_82479_;
            double dz = entity.m_20189_() - zone.center().f_82481_;
            if (dx * dx + dz * dz <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shares its radius rules with protectRadarFromMissiles.
     */
    private boolean isInsideRadarDefenseZone(ServerLevel serverLevel, LivingEntity entity) {
        if (radarDefenseRadius <= 0 || entity == null) {
            return false;
        }
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        double radius = Math.max(4.0, radarDefenseRadius);
        return horizontalDistanceSqr(entity.m_20182_(), radarCenter) <= radius * radius;
    }

    /**
     * Fills in the inside or warning template. A blank template falls back to the default text,
     * and "{seconds}" is replaced with a count that is never negative.
     */
    private String formatAlertMessage(boolean inside, int secondsRemaining) {
        String template = inside ? alertInsideMessage : alertWarningMessage;
        if (template == null || template.isBlank()) {
            template = inside
                    ? "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s"
                    : "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";
        }
        return template.replace("{seconds}", Integer.toString(Math.max(0, secondsRemaining)));
    }

    /**
     * Strips combining marks after NFD decomposition so accented spellings match. It then maps a
     * few localized mob names to their entity path names, and other tokens pass through unchanged.
     */
    private static String normalizeAlias(String token) {
        token = Normalizer.normalize(token, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return switch (token) {
            case "ovelha" -> "sheep";
            case "vaca" -> "cow";
            case "porco" -> "pig";
            case "galinha" -> "chicken";
            case "dragao" -> "ender_dragon";
            case "zumbi" -> "zombie";
            case "esqueleto" -> "skeleton";
            case "aranha" -> "spider";
            default -> token;
        };
    }

    /**
     * Reads the battery's base launch delay from launcher saved data and divides it by the
     * launcher count.
     */
    private long automaticLaunchSpacingTicks(ServerLevel serverLevel, int launcherCount) {
        int baseDelayTicks = LauncherSavedData.get(serverLevel).getBatteryLaunchDelay(serverLevel, networkId, alertBatteryId);
        return launchSpacingTicks(baseDelayTicks, launcherCount);
    }

    /**
     * Builds the list of launchers that can fire now for this network and battery. Loaded
     * launchers with a live snapshot come first, then saved records not already listed, checked by
     * live inventory if loaded or by cached counts if not. When nothing is found and the radar
     * sits on a ship, launchers on the same ship are tried.
     */
    private List<LauncherSavedData.LauncherRecord> availableAutomaticLaunchers(ServerLevel serverLevel) {
        List<LauncherSavedData.LauncherRecord> availableLaunchers = new ArrayList<>();
        Set<BlockPos> liveLauncherPositions = new HashSet<>();
        for (LauncherBlockEntity loadedLauncher : LauncherBlockEntity.collectLaunchers(serverLevel, networkId)) {
            // Refreshing first makes the saved snapshot match the launcher's current inventory
            // before it is read.
            loadedLauncher.refreshWorldSnapshot();
            if (loadedLauncher.getBatteryId() != alertBatteryId) {
                continue;
            }
            LauncherSavedData.LauncherRecord liveRecord = liveLauncherRecord(serverLevel, loadedLauncher);
            if (liveRecord == null) {
                continue;
            }
            int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
            // The cached missile count must exceed launches already queued for this launcher, so
            // one missile is never promised twice.
            if (liveRecord.hasCachedMissileAvailable(queuedForLauncher)) {
                availableLaunchers.add(liveRecord);
                // Recording the position keeps the saved-data loop below from adding the same
                // launcher again.
                liveLauncherPositions.add(liveRecord.pos());
            }
        }
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(serverLevel).getLaunchers(serverLevel, networkId)) {
            if (launcher.batteryId() != alertBatteryId || liveLauncherPositions.contains(launcher.pos())) {
                continue;
            }
            // Keeps the launcher's chunk held for 180 (in the scheduler's own units) so an
            // upcoming launch can reach it.
            LaunchScheduler.holdLauncherChunk(serverLevel, launcher.pos(), 180);
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, launcher.pos());
            // When the launcher block entity is not loaded, only the cached record can show
            // whether it has a missile.
            if (blockEntity == null) {
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                    availableLaunchers.add(launcher);
                }
                continue;
            }
            // A one-element array lets the capability lambda report its result.
            boolean[] available = new boolean[]{false};
            blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                ItemStack stack = handler.getStackInSlot(0);
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                // Slot 0 must hold a valid missile stack with more items than are already queued.
                available[0] = !stack.m_41619_() && handler.isItemValid(0, stack) && stack.m_41613_() > queuedForLauncher;
            });
            if (available[0]) {
                availableLaunchers.add(launcher);
            }
        }
        if (availableLaunchers.isEmpty() && shouldUseSameShipLauncherFallback(serverLevel)) {
            addSameShipAutomaticLaunchers(serverLevel, availableLaunchers, liveLauncherPositions);
        }
        return availableLaunchers;
    }

    /**
     * Returns null for launchers whose snapshot shows no tier or no missiles.
     */
    @Nullable
    private LauncherSavedData.LauncherRecord liveLauncherRecord(ServerLevel serverLevel, LauncherBlockEntity launcher) {
        LauncherSavedData.LauncherRecord record = launcher.createSnapshotRecord(serverLevel);
        if (record == null || record.cachedTier() <= 0 || record.cachedMissileCount() <= 0) {
            return null;
        }
        return record;
    }

    /**
     * The same-ship fallback applies when the radar has a ship id (live or saved) or its block
     * lies in a shipyard-looking area.
     */
    private boolean shouldUseSameShipLauncherFallback(ServerLevel serverLevel) {
        return currentRadarShipId(serverLevel) != Long.MIN_VALUE
                || VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(f_58858_));
    }

    /**
     * Fallback search across all launchers in the level, ignoring network id but still requiring
     * the alert battery id. Each launcher must be on the radar's ship or in the shipyard area near
     * it.
     */
    private void addSameShipAutomaticLaunchers(
            ServerLevel serverLevel,
            List<LauncherSavedData.LauncherRecord> availableLaunchers,
            Set<BlockPos> liveLauncherPositions
    ) {
        long radarShipId = currentRadarShipId(serverLevel);
        for (LauncherBlockEntity loadedLauncher : LauncherBlockEntity.collectLaunchers(serverLevel)) {
            loadedLauncher.refreshWorldSnapshot();
            if (loadedLauncher.getBatteryId() != alertBatteryId) {
                continue;
            }
            LauncherSavedData.LauncherRecord liveRecord = liveLauncherRecord(serverLevel, loadedLauncher);
            if (liveRecord == null || !isSameShipOrShipyardArea(serverLevel, radarShipId, liveRecord)) {
                continue;
            }
            int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
            if (liveRecord.hasCachedMissileAvailable(queuedForLauncher)) {
                availableLaunchers.add(liveRecord);
                liveLauncherPositions.add(liveRecord.pos());
            }
        }

        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(serverLevel).getLaunchers(serverLevel)) {
            if (liveLauncherPositions.contains(launcher.pos()) || launcher.batteryId() != alertBatteryId) {
                continue;
            }
            if (!isSameShipOrShipyardArea(serverLevel, radarShipId, launcher)) {
                continue;
            }
            int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
            if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                availableLaunchers.add(launcher);
            }
        }
    }

    // Long.MIN_VALUE means the radar is not on a ship.
    private long currentRadarShipId(ServerLevel serverLevel) {
        long shipId = VsCompat.shipIdAt(serverLevel, f_58858_);
        if (shipId != Long.MIN_VALUE) {
            return shipId;
        }
        // Falls back to the saved record's ship id when the live lookup finds no ship.
        RadarSavedData.RadarRecord record = RadarSavedData.get(serverLevel).getRadar(serverLevel, f_58858_);
        return record == null ? Long.MIN_VALUE : record.shipId();
    }

    /**
     * A launcher qualifies by a matching ship id. Failing that, it qualifies when both positions
     * look like shipyard positions and are within 512 blocks of each other (squared distance
     * compared with 262144).
     */
    private boolean isSameShipOrShipyardArea(ServerLevel serverLevel, long radarShipId, LauncherSavedData.LauncherRecord launcher) {
        if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) {
            return true;
        }
        return VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(f_58858_))
                && VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(launcher.pos()))
                && f_58858_.m_123331_(launcher.pos()) <= 512.0 * 512.0;
    }

    /**
     * Example: base delay 30 with 4 launchers gives round(7.5) = 8 ticks. The spacing is never
     * below 2.
     */
    private static long launchSpacingTicks(int baseDelayTicks, int launcherCount) {
        return Math.max(2L, Math.round((double) baseDelayTicks / Math.max(1, launcherCount)));
    }

    /**
     * Schedules one launch at the target's current position, starting at a launcher offset
     * reserved from the scheduler and stepping through the list in a round robin. The first
     * launcher found with a missile is used.
     */
    private boolean scheduleAutomaticLaunch(
            ServerLevel serverLevel,
            LivingEntity target,
            List<LauncherSavedData.LauncherRecord> launchers,
            long delayTicks) {
        if (launchers.isEmpty()) {
            return false;
        }
        int offset = LaunchScheduler.reserveLauncherOffset(serverLevel, networkId, alertBatteryId, launchers.size());
        for (int i = 0; i < launchers.size(); i++) {
            // With 3 launchers and offset 2, the order tried is 2, 0, 1.
            LauncherSavedData.LauncherRecord launcher = launchers.get((offset + i) % launchers.size());
            LaunchScheduler.holdLauncherChunk(serverLevel, launcher.pos(), 180);
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, launcher.pos());
            // Unloaded launchers are scheduled from cached tier and warhead data.
            if (blockEntity == null) {
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                    LaunchScheduler.schedule(
                            serverLevel,
                            launcher.pos(),
                            launcher.cachedTier(),
                            target.m_20148_(),
                            target.m_20182_(),
                            serverLevel.m_46467_() + Math.max(0L, delayTicks),
                            damageOnlyWarhead,
                            MissileWarheadType.byId(launcher.cachedWarheadType())
                    );
                    return true;
                }
                continue;
            }
            boolean[] scheduled = new boolean[]{false};
            blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                ItemStack stack = handler.getStackInSlot(0);
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                // Loaded launchers are re-checked against their live slot 0 stack. Tier and
                // warhead then come from that stack.
                if (!stack.m_41619_() && handler.isItemValid(0, stack) && stack.m_41613_() > queuedForLauncher) {
                    LaunchScheduler.schedule(
                            serverLevel,
                            launcher.pos(),
                            resolveTier(stack),
                            target.m_20148_(),
                            target.m_20182_(),
                            serverLevel.m_46467_() + Math.max(0L, delayTicks),
                            damageOnlyWarhead,
                            resolveWarheadType(stack)
                    );
                    scheduled[0] = true;
                }
            });
            if (scheduled[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The single-zone center: the radar center, the radar center plus the stored offset, or else
     * the fixed center.
     */
    @Nullable
    private Vec3 currentAlertCenter(ServerLevel serverLevel) {
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        if (alertUseRadarCenter) {
            return radarCenter;
        }
        if (alertCenterOffset != null && radarCenter != null) {
            return radarCenter.m_82549_(alertCenterOffset);
        }
        return alertCenter;
    }

    /**
     * The configured zone list, or a one-element list built from the single-zone fields. An empty
     * list means there is nothing to watch.
     */
    private List<AlertZone> activeAlertZoneConfigs() {
        if (!alertZones.isEmpty()) {
            return alertZones;
        }
        AlertZone primary = primaryAlertZone();
        return primary == null ? List.of() : List.of(primary);
    }

    /**
     * Returns null when the zone neither follows the radar nor has a fixed center.
     */
    @Nullable
    private AlertZone primaryAlertZone() {
        if (!alertUseRadarCenter && alertCenter == null) {
            return null;
        }
        return new AlertZone(alertUseRadarCenter, alertCenter, alertCenterOffset, alertRadius, alertWarningRadius);
    }

    /**
     * Turns zone configs into world-space centers and clamped radii. The warning radius is clamped
     * to 0 or to radius..12000. Zones without a resolvable center are dropped, and nothing is
     * returned while alerts are disabled.
     */
    private List<ResolvedAlertZone> resolvedAlertZones(ServerLevel serverLevel) {
        if (!alertEnabled) {
            return List.of();
        }
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        List<ResolvedAlertZone> resolved = new ArrayList<>();
        for (AlertZone zone : activeAlertZoneConfigs()) {
            Vec3 center = resolveAlertZoneCenter(zone, radarCenter);
            if (center == null) {
                continue;
            }
            int radius = Math.max(4, Math.min(10000, zone.radius()));
            int warningRadius = zone.warningRadius() <= 0 ? 0 : Math.max(radius, Math.min(12000, zone.warningRadius()));
            resolved.add(new ResolvedAlertZone(center, radius, warningRadius));
        }
        return resolved;
    }

    /**
     * The order is radar center when the zone follows the radar, then radar center plus offset,
     * then the zone's fixed center. It may return null.
     */
    @Nullable
    private Vec3 resolveAlertZoneCenter(AlertZone zone, @Nullable Vec3 radarCenter) {
        if (zone == null) {
            return null;
        }
        if (zone.useRadarCenter()) {
            return radarCenter;
        }
        if (zone.centerOffset() != null && radarCenter != null) {
            return radarCenter.m_82549_(zone.centerOffset());
        }
        return zone.center();
    }

    /**
     * Resolves the world center using the live ship id, or the saved one when the live lookup
     * finds none.
     */
    private Vec3 worldRadarCenter(ServerLevel serverLevel) {
        RadarSavedData.RadarRecord previous = RadarSavedData.get(serverLevel).getRadar(serverLevel, f_58858_);
        long shipId = VsCompat.shipIdAt(serverLevel, f_58858_);
        if (shipId == Long.MIN_VALUE && previous != null && previous.shipId() != Long.MIN_VALUE) {
            shipId = previous.shipId();
        }
        return worldRadarCenter(serverLevel, shipId, previous);
    }

    private Vec3 worldRadarCenter(ServerLevel serverLevel, long shipId) {
        RadarSavedData.RadarRecord previous = RadarSavedData.get(serverLevel).getRadar(serverLevel, f_58858_);
        return worldRadarCenter(serverLevel, shipId, previous);
    }

    /**
     * Resolves the block center into world space, with a fallback that prefers the cached center
     * and then the saved center, skipping either if it looks like a shipyard position. If the
     * result still looks like a shipyard position, the fallback is returned when present, or else
     * the raw result without caching it. A good result is cached.
     */
    private Vec3 worldRadarCenter(ServerLevel serverLevel, long shipId, @Nullable RadarSavedData.RadarRecord previous) {
        Vec3 fallback = lastWorldCenter != null && !VsCompat.isLikelyShipyardPosition(serverLevel, lastWorldCenter)
                ? lastWorldCenter
                : previous == null || VsCompat.isLikelyShipyardPosition(serverLevel, previous.worldCenter())
                ? null
                : previous.worldCenter();
        Vec3 resolved = VsCompat.getGlobalBlockCenter(serverLevel, f_58858_, shipId, fallback);
        if (VsCompat.isLikelyShipyardPosition(serverLevel, resolved)) {
            if (fallback != null) {
                lastWorldCenter = fallback;
                return fallback;
            }
            return resolved;
        }
        lastWorldCenter = resolved;
        return lastWorldCenter;
    }

    /**
     * Squared distance in the horizontal plane only. Height is ignored throughout the alert and
     * defense checks.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Named missile items have fixed tiers. Other items take the number after the last "tier_" in
     * their name, clamped to 1..9, so "tier_12" becomes 9. A name with no number after the marker,
     * or no marker at all, gives tier 1.
     */
    private static int resolveTier(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return 2;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return 3;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return 4;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return 3;
        }
        String key = stack.m_41720_().toString();
        int marker = key.lastIndexOf("tier_");
        if (marker >= 0) {
            try {
                return Math.max(1, Math.min(9, Integer.parseInt(key.substring(marker + 5))));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Unlisted missile items default to the standard warhead.
     */
    private static MissileWarheadType resolveWarheadType(ItemStack stack) {
        if (stack.m_150930_(ModItems.MISSILE_HELLFIRE.get())) {
            return MissileWarheadType.HELLFIRE;
        }
        if (stack.m_150930_(ModItems.MISSILE_BUNKER_BUSTER.get())) {
            return MissileWarheadType.BUNKER_BUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_CLUSTER.get())) {
            return MissileWarheadType.CLUSTER;
        }
        if (stack.m_150930_(ModItems.MISSILE_INCENDIARY.get())) {
            return MissileWarheadType.INCENDIARY;
        }
        if (stack.m_150930_(ModItems.MISSILE_CHEMICAL_SMOKE.get())) {
            return MissileWarheadType.CHEMICAL_SMOKE;
        }
        return MissileWarheadType.STANDARD;
    }

    public String getNetworkId() {
        return networkId;
    }

    /**
     * Re-registers immediately so saved data carries the new network id before clients are synced.
     */
    public void setNetworkId(String networkId) {
        this.networkId = networkId != null && !networkId.isBlank() ? networkId.trim() : "1";
        if (f_58857_ instanceof ServerLevel serverLevel) {
            registerRadar(serverLevel);
        }
        syncState();
    }

    public int getScanRadius() {
        return scanRadius;
    }

    /**
     * Values outside 100..10000 are clamped rather than rejected.
     */
    public void setScanRadius(int radius) {
        this.scanRadius = Math.max(100, Math.min(10000, radius)); 
        syncState();
    }

    public int getUndergroundCoverThreshold() {
        return undergroundCoverThreshold;
    }

    public void setUndergroundCoverThreshold(int threshold) {
        undergroundCoverThreshold = Mth.m_14045_(threshold, 0, 64);
        syncState();
    }

    

    public boolean isDamageOnlyWarhead() {
        return damageOnlyWarhead;
    }

    public void setDamageOnlyWarhead(boolean damageOnlyWarhead) {
        this.damageOnlyWarhead = damageOnlyWarhead;
        syncState();
    }

    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    public boolean isAlertAutoLaunch() {
        return alertAutoLaunch;
    }

    public boolean isAlertBlacklist() {
        return alertBlacklist;
    }

    public boolean isAlertPowered() {
        return alertPowered;
    }

    public boolean isAlertUseRadarCenter() {
        return alertUseRadarCenter;
    }

    public boolean isAlertIgnoreTamedPets() {
        return alertIgnoreTamedPets;
    }

    @Nullable
    public Vec3 getAlertCenter() {
        return alertCenter;
    }

    @Nullable
    public Vec3 getAlertCenterOffset() {
        return alertCenterOffset;
    }

    @Nullable
    public Vec3 getLastWorldCenter() {
        return lastWorldCenter;
    }

    public int getAlertRadius() {
        return alertRadius;
    }

    /**
     * Returns the effective warning radius, not the stored field. With radius 64 and no configured
     * value this gives 86.
     */
    public int getAlertWarningRadius() {
        return (int) Math.round(effectiveAlertWarningRadius(Math.max(1.0, alertRadius)));
    }

    /**
     * Returns a copy, so callers cannot change the stored zone list.
     */
    public List<AlertZone> getAlertZones() {
        return new ArrayList<>(activeAlertZoneConfigs());
    }

    public String getAlertFilter() {
        return alertFilter;
    }

    public int getAlertLaunchDelaySeconds() {
        return alertLaunchDelaySeconds;
    }

    public int getRadarDefenseRadius() {
        return radarDefenseRadius;
    }

    public int getAlertBatteryId() {
        return alertBatteryId;
    }

    public String getAlertWarningMessage() {
        return alertWarningMessage == null ? "" : alertWarningMessage;
    }

    public String getAlertInsideMessage() {
        return alertInsideMessage == null ? "" : alertInsideMessage;
    }

    public boolean hasTerminalOwner() {
        return terminalOwner != null;
    }

    public boolean isTerminalOwner(Player player) {
        return player != null && terminalOwner != null && terminalOwner.equals(player.m_20148_());
    }

    public String getTerminalOwnerName() {
        return terminalOwnerName == null ? "" : terminalOwnerName;
    }

    public boolean isTerminalUnlockedFor(Player player) {
        return canAccessTerminal(player);
    }

    /**
     * The first player to ask claims ownership of an unowned terminal. After that, the owner and
     * names on the whitelist (compared lowercased) get access.
     */
    public boolean canAccessTerminal(Player player) {
        if (player == null) {
            return false;
        }
        if (!hasTerminalOwner()) {
            claimTerminalOwner(player);
        }
        if (isTerminalOwner(player)) {
            return true;
        }
        return terminalWhitelistNames.contains(normalizePlayerName(player.m_36316_().getName()));
    }

    /**
     * Ownership is only ever set once through this method. The name is stored as shown, not
     * normalised.
     */
    public void claimTerminalOwner(Player player) {
        if (player == null || hasTerminalOwner()) {
            return;
        }
        terminalOwner = player.m_20148_();
        terminalOwnerName = player.m_36316_().getName();
        syncState();
    }

    /**
     * Sorted so the text and saved list are stable between calls.
     */
    public String getTerminalWhitelistText() {
        return String.join(", ", terminalWhitelistNames.stream().sorted().toList());
    }

    /**
     * Replaces the whole whitelist. Only the owner may do so, and the caller claims ownership
     * first if the terminal has none.
     */
    public AccessListResult configureTerminalWhitelist(Player player, String rawNames) {
        if (!hasTerminalOwner()) {
            claimTerminalOwner(player);
        }
        if (!isTerminalOwner(player)) {
            return new AccessListResult(false, "Somente " + getTerminalOwnerName() + " pode editar a whitelist.");
        }
        terminalWhitelistNames.clear();
        if (rawNames != null) {
            // Names may be separated by commas, semicolons or whitespace.
            for (String rawName : rawNames.split("[,;\\s]+")) {
                String name = normalizePlayerName(rawName);
                // The owner is never stored on the whitelist, since ownership already grants
                // access.
                if (!name.isBlank() && !name.equals(normalizePlayerName(terminalOwnerName))) {
                    terminalWhitelistNames.add(name);
                }
            }
        }
        syncState();
        return new AccessListResult(true, terminalWhitelistNames.isEmpty() ? "Whitelist limpa." : "Whitelist atualizada.");
    }

    /**
     * Single-zone form that passes an empty zone list, so the primary zone is built from these
     * arguments.
     */
    public void configureAlert(
            boolean enabled,
            boolean autoLaunch,
            boolean blacklist,
            boolean useRadarCenter,
            @Nullable Vec3 center,
            int radius,
            int warningRadius,
            String filter,
            int launchDelaySeconds,
            int defenseRadius,
            int alertBatteryId,
            String warningMessage,
            String insideMessage,
            boolean ignoreTamedPets
    ) {
        configureAlert(enabled, autoLaunch, blacklist, useRadarCenter, center, radius, warningRadius, filter, launchDelaySeconds, defenseRadius, alertBatteryId, warningMessage, insideMessage, ignoreTamedPets, List.of());
    }

    /**
     * Replaces the whole alert configuration with clamped values. Zones are normalized, and zone 0
     * is copied back into the single-zone fields. Alerts are enabled only if at least one zone
     * survives. Disabling clears intrusion tracking and power.
     */
    public void configureAlert(
            boolean enabled,
            boolean autoLaunch,
            boolean blacklist,
            boolean useRadarCenter,
            @Nullable Vec3 center,
            int radius,
            int warningRadius,
            String filter,
            int launchDelaySeconds,
            int defenseRadius,
            int alertBatteryId,
            String warningMessage,
            String insideMessage,
            boolean ignoreTamedPets,
            List<AlertZone> zones
    ) {
        this.alertUseRadarCenter = useRadarCenter;
        this.alertAutoLaunch = autoLaunch;
        this.alertBlacklist = blacklist;
        this.alertIgnoreTamedPets = ignoreTamedPets;
        this.alertRadius = Math.max(4, Math.min(10000, radius));
        // A positive warning radius is raised to at least the restricted radius and capped at
        // 12000. 0 keeps the automatic radius.
        this.alertWarningRadius = warningRadius <= 0 ? 0 : Math.max(this.alertRadius, Math.min(12000, warningRadius));
        this.alertCenter = useRadarCenter ? null : center;
        // Off the server, the cached center is used as the reference for offsets.
        Vec3 radarCenter = f_58857_ instanceof ServerLevel serverLevel ? worldRadarCenter(serverLevel) : lastWorldCenter;
        if (useRadarCenter || center == null) {
            this.alertCenterOffset = null;
        } else {
            // The offset is only derived when a reference center exists. Otherwise the zone keeps
            // only its fixed center.
            this.alertCenterOffset = radarCenter == null ? null : center.m_82546_(radarCenter);
        }
        this.alertZones.clear();
        if (zones != null) {
            for (AlertZone zone : zones) {
                AlertZone normalized = normalizeAlertZone(zone, radarCenter);
                if (normalized != null) {
                    this.alertZones.add(normalized);
                }
            }
        }
        // Without explicit zones, the single-zone arguments become the only zone, provided
        // normalization accepts them.
        if (this.alertZones.isEmpty()) {
            AlertZone primary = normalizeAlertZone(new AlertZone(useRadarCenter, center, this.alertCenterOffset, this.alertRadius, this.alertWarningRadius), radarCenter);
            if (primary != null) {
                this.alertZones.add(primary);
            }
        }
        // Zone 0 is the source of truth for the single-zone fields, keeping getters and saved data
        // consistent with the list.
        if (!this.alertZones.isEmpty()) {
            AlertZone primary = this.alertZones.get(0);
            this.alertUseRadarCenter = primary.useRadarCenter();
            this.alertCenter = primary.useRadarCenter() ? null : primary.center();
            this.alertCenterOffset = primary.useRadarCenter() ? null : primary.centerOffset();
            this.alertRadius = primary.radius();
            this.alertWarningRadius = primary.warningRadius();
        }
        this.alertEnabled = enabled && !this.alertZones.isEmpty();
        this.alertFilter = filter == null || filter.isBlank() ? "player" : filter.trim();
        // The launch delay is kept to 0..120 s, the defense radius to 0..512 blocks and the
        // battery id to 1..9999.
        this.alertLaunchDelaySeconds = Math.max(0, Math.min(120, launchDelaySeconds));
        this.radarDefenseRadius = Math.max(0, Math.min(512, defenseRadius));
        this.alertBatteryId = Math.max(1, Math.min(9999, alertBatteryId));
        this.alertWarningMessage = cleanAlertMessage(warningMessage, "ESPACO PROTEGIDO PROXIMO - AFASTE-SE");
        this.alertInsideMessage = cleanAlertMessage(insideMessage, "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s");
        if (!this.alertEnabled) {
            setAlertPowered(false);
            alertIntrusionStartTick.clear();
            alertAlarmedIntruders.clear();
            lastAutoLaunchTick.clear();
        }
        syncState();
    }

    /**
     * Clamps the radii and resolves a zone's center and offset against the radar center. A zone
     * following the radar keeps neither. A fixed zone gets its center from the offset if needed
     * and a freshly computed offset. It returns null when no center can be found.
     */
    @Nullable
    private AlertZone normalizeAlertZone(@Nullable AlertZone zone, @Nullable Vec3 radarCenter) {
        if (zone == null) {
            return null;
        }
        int radius = Math.max(4, Math.min(10000, zone.radius()));
        int warningRadius = zone.warningRadius() <= 0 ? 0 : Math.max(radius, Math.min(12000, zone.warningRadius()));
        if (zone.useRadarCenter()) {
            return new AlertZone(true, null, null, radius, warningRadius);
        }
        Vec3 center = zone.center();
        Vec3 offset = zone.centerOffset();
        if (center == null && offset != null && radarCenter != null) {
            center = radarCenter.m_82549_(offset);
        }
        if (center == null) {
            return null;
        }
        // Recomputing the offset from the center keeps both consistent with the current radar
        // position.
        if (radarCenter != null) {
            offset = center.m_82546_(radarCenter);
        }
        return new AlertZone(false, center, offset, radius, warningRadius);
    }

    /**
     * Trims the message and caps it at 160 characters. Null or blank falls back to the default.
     */
    private static String cleanAlertMessage(String message, String fallback) {
        String clean = message == null ? "" : message.trim();
        if (clean.isBlank()) {
            return fallback;
        }
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }

    /**
     * Writes one zone with clamped radii. Center and offset are written only when present, with a
     * flag that load checks.
     */
    private static CompoundTag saveAlertZone(AlertZone zone) {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("UseRadarCenter", zone.useRadarCenter());
        tag.m_128405_("Radius", Math.max(4, Math.min(10000, zone.radius())));
        tag.m_128405_("WarningRadius", zone.warningRadius() <= 0 ? 0 : Math.max(zone.radius(), Math.min(12000, zone.warningRadius())));
        if (zone.center() != null) {
            tag.m_128379_("HasCenter", true);
            tag.m_128347_("CenterX", zone.center().f_82479_);
            tag.m_128347_("CenterY", zone.center().f_82480_);
            tag.m_128347_("CenterZ", zone.center().f_82481_);
        }
        if (zone.centerOffset() != null) {
            tag.m_128379_("HasCenterOffset", true);
            tag.m_128347_("OffsetX", zone.centerOffset().f_82479_);
            tag.m_128347_("OffsetY", zone.centerOffset().f_82480_);
            tag.m_128347_("OffsetZ", zone.centerOffset().f_82481_);
        }
        return tag;
    }

    /**
     * Missing radius keys read as 0, so the later normalization raises such a radius to 4.
     */
    private static AlertZone loadAlertZone(CompoundTag tag) {
        Vec3 center = tag.m_128471_("HasCenter")
                ? new Vec3(tag.m_128459_("CenterX"), tag.m_128459_("CenterY"), tag.m_128459_("CenterZ"))
                : null;
        Vec3 offset = tag.m_128471_("HasCenterOffset")
                ? new Vec3(tag.m_128459_("OffsetX"), tag.m_128459_("OffsetY"), tag.m_128459_("OffsetZ"))
                : null;
        return new AlertZone(
                tag.m_128471_("UseRadarCenter"),
                center,
                offset,
                tag.m_128451_("Radius"),
                tag.m_128451_("WarningRadius")
        );
    }

    /**
     * Acts only on a real change. It then marks the data changed, updates neighbouring blocks and
     * sends a block update with flags 3 so redstone-style readers and clients see the new state.
     */
    private void setAlertPowered(boolean powered) {
        if (alertPowered == powered) {
            return;
        }
        alertPowered = powered;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_46672_(f_58858_, this.m_58900_().m_60734_());
            f_58857_.m_7260_(f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /**
     * Called after every setting change. It saves, re-registers in radar saved data and sends a
     * block update so clients reload the tag.
     */
    private void syncState() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            if (f_58857_ instanceof ServerLevel serverLevel) {
                registerRadar(serverLevel);
            }
            f_58857_.m_7260_(f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /**
     * Saves all settings, zones and cached centers. Intrusion tracking and cooldowns are
     * runtime-only and start empty after a reload.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("NetworkId", networkId);
        tag.m_128405_("ScanRadius", scanRadius);
        tag.m_128405_("UndergroundCoverThreshold", undergroundCoverThreshold);
        tag.m_128379_("DamageOnlyWarhead", damageOnlyWarhead);
        tag.m_128379_("AlertEnabled", alertEnabled);
        tag.m_128379_("AlertAutoLaunch", alertAutoLaunch);
        tag.m_128379_("AlertBlacklist", alertBlacklist);
        tag.m_128379_("AlertPowered", alertPowered);
        tag.m_128379_("AlertUseRadarCenter", alertUseRadarCenter);
        tag.m_128379_("AlertIgnoreTamedPets", alertIgnoreTamedPets);
        tag.m_128405_("AlertRadius", alertRadius);
        tag.m_128405_("AlertWarningRadius", alertWarningRadius);
        tag.m_128359_("AlertFilter", alertFilter);
        tag.m_128405_("AlertLaunchDelaySeconds", alertLaunchDelaySeconds);
        tag.m_128405_("RadarDefenseRadius", radarDefenseRadius);
        tag.m_128405_("AlertBatteryId", alertBatteryId);
        tag.m_128359_("AlertWarningMessage", getAlertWarningMessage());
        tag.m_128359_("AlertInsideMessage", getAlertInsideMessage());
        // The whitelist is written only together with an owner, so an unowned terminal never
        // persists a whitelist.
        if (terminalOwner != null) {
            tag.m_128362_("TerminalOwner", terminalOwner);
            tag.m_128359_("TerminalOwnerName", terminalOwnerName == null ? "" : terminalOwnerName);
            ListTag whitelistTag = new ListTag();
            for (String name : terminalWhitelistNames.stream().sorted().toList()) {
                whitelistTag.add(StringTag.m_129297_(name));
            }
            tag.m_128365_("TerminalWhitelist", whitelistTag);
        }
        if (alertCenter != null) {
            tag.m_128379_("HasAlertCenter", true);
            tag.m_128347_("AlertX", alertCenter.f_82479_);
            tag.m_128347_("AlertY", alertCenter.f_82480_);
            tag.m_128347_("AlertZ", alertCenter.f_82481_);
        }
        if (alertCenterOffset != null) {
            tag.m_128379_("HasAlertCenterOffset", true);
            tag.m_128347_("AlertOffsetX", alertCenterOffset.f_82479_);
            tag.m_128347_("AlertOffsetY", alertCenterOffset.f_82480_);
            tag.m_128347_("AlertOffsetZ", alertCenterOffset.f_82481_);
        }
        ListTag zonesTag = new ListTag();
        for (AlertZone zone : alertZones) {
            zonesTag.add(saveAlertZone(zone));
        }
        tag.m_128365_("AlertZones", zonesTag);
        if (lastWorldCenter != null) {
            tag.m_128379_("HasLastWorldCenter", true);
            tag.m_128347_("LastWorldX", lastWorldCenter.f_82479_);
            tag.m_128347_("LastWorldY", lastWorldCenter.f_82480_);
            tag.m_128347_("LastWorldZ", lastWorldCenter.f_82481_);
        }
    }

    /**
     * Restores settings with defaults for missing keys. It then drops a shipyard-looking cached
     * center, derives a missing offset, normalizes zones against the cached center and mirrors
     * zone 0. Alerts are forced off when no zone survives.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        
        if (tag.m_128441_("NetworkId")) {
            networkId = tag.m_128461_("NetworkId");
        } else {
            // Older tags without "NetworkId" use the integer "Channel" value. When both are absent
            // this gives "0".
            networkId = String.valueOf(tag.m_128451_("Channel")); 
        }

        if (tag.m_128441_("ScanRadius")) {
            this.scanRadius = tag.m_128451_("ScanRadius");
        }
        if (tag.m_128441_("UndergroundCoverThreshold")) {
            undergroundCoverThreshold = Mth.m_14045_(tag.m_128451_("UndergroundCoverThreshold"), 0, 64);
        } else {
            undergroundCoverThreshold = 0;
        }
        damageOnlyWarhead = tag.m_128471_("DamageOnlyWarhead");
        alertEnabled = tag.m_128471_("AlertEnabled");
        alertAutoLaunch = tag.m_128471_("AlertAutoLaunch");
        alertBlacklist = tag.m_128471_("AlertBlacklist");
        alertPowered = tag.m_128471_("AlertPowered");
        alertUseRadarCenter = tag.m_128471_("AlertUseRadarCenter");
        alertIgnoreTamedPets = tag.m_128471_("AlertIgnoreTamedPets");
        if (tag.m_128441_("AlertRadius")) {
            alertRadius = tag.m_128451_("AlertRadius");
        }
        if (tag.m_128441_("AlertWarningRadius")) {
            // A positive stored warning radius is raised to at least the restricted radius read
            // just above.
            alertWarningRadius = tag.m_128451_("AlertWarningRadius") > 0 ? Math.max(alertRadius, tag.m_128451_("AlertWarningRadius")) : 0;
        } else {
            alertWarningRadius = 0;
        }
        if (tag.m_128441_("AlertFilter")) {
            alertFilter = tag.m_128461_("AlertFilter");
        }
        if (tag.m_128441_("AlertLaunchDelaySeconds")) {
            alertLaunchDelaySeconds = tag.m_128451_("AlertLaunchDelaySeconds");
        }
        if (tag.m_128441_("RadarDefenseRadius")) {
            radarDefenseRadius = tag.m_128451_("RadarDefenseRadius");
        }
        if (tag.m_128441_("AlertBatteryId")) {
            // Only a lower bound is applied here. The upper limit comes from configureAlert.
            alertBatteryId = Math.max(1, tag.m_128451_("AlertBatteryId"));
        }
        if (tag.m_128441_("AlertWarningMessage")) {
            alertWarningMessage = cleanAlertMessage(tag.m_128461_("AlertWarningMessage"), "ESPACO PROTEGIDO PROXIMO - AFASTE-SE");
        }
        if (tag.m_128441_("AlertInsideMessage")) {
            alertInsideMessage = cleanAlertMessage(tag.m_128461_("AlertInsideMessage"), "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s");
        }
        if (tag.m_128403_("TerminalOwner")) {
            terminalOwner = tag.m_128342_("TerminalOwner");
            terminalOwnerName = tag.m_128461_("TerminalOwnerName");
            terminalWhitelistNames.clear();
            // 9 = list tag, 8 = string tag
            if (tag.m_128425_("TerminalWhitelist", 9)) {
                ListTag whitelistTag = tag.m_128437_("TerminalWhitelist", 8);
                for (int i = 0; i < whitelistTag.size(); i++) {
                    String name = normalizePlayerName(whitelistTag.m_128778_(i));
                    if (!name.isBlank()) {
                        terminalWhitelistNames.add(name);
                    }
                }
            }
        } else {
            terminalOwner = null;
            terminalOwnerName = "";
            terminalWhitelistNames.clear();
        }
        if (tag.m_128471_("HasAlertCenter")) {
            alertCenter = new Vec3(tag.m_128459_("AlertX"), tag.m_128459_("AlertY"), tag.m_128459_("AlertZ"));
        } else {
            alertCenter = null;
        }
        if (tag.m_128471_("HasLastWorldCenter")) {
            Vec3 loadedWorldCenter = new Vec3(tag.m_128459_("LastWorldX"), tag.m_128459_("LastWorldY"), tag.m_128459_("LastWorldZ"));
            // A shipyard-looking cached center is discarded so it is never used as a fallback.
            lastWorldCenter = VsCompat.isLikelyShipyardPosition(f_58857_, loadedWorldCenter) ? null : loadedWorldCenter;
        } else {
            lastWorldCenter = null;
        }
        if (tag.m_128471_("HasAlertCenterOffset")) {
            alertCenterOffset = new Vec3(tag.m_128459_("AlertOffsetX"), tag.m_128459_("AlertOffsetY"), tag.m_128459_("AlertOffsetZ"));
        } else if (alertCenter != null && lastWorldCenter != null) {
            alertCenterOffset = alertCenter.m_82546_(lastWorldCenter);
        } else {
            alertCenterOffset = null;
        }
        alertZones.clear();
        // 9 = list tag, 10 = compound tag
        if (tag.m_128425_("AlertZones", 9)) {
            ListTag zonesTag = tag.m_128437_("AlertZones", 10);
            for (int i = 0; i < zonesTag.size(); i++) {
                AlertZone zone = normalizeAlertZone(loadAlertZone(zonesTag.m_128728_(i)), lastWorldCenter);
                if (zone != null) {
                    alertZones.add(zone);
                }
            }
        }
        // Saves without a zone list rebuild the primary zone from the single-zone fields just
        // loaded.
        if (alertZones.isEmpty()) {
            AlertZone primary = normalizeAlertZone(primaryAlertZone(), lastWorldCenter);
            if (primary != null) {
                alertZones.add(primary);
            }
        }
        if (!alertZones.isEmpty()) {
            AlertZone primary = alertZones.get(0);
            alertUseRadarCenter = primary.useRadarCenter();
            alertCenter = primary.useRadarCenter() ? null : primary.center();
            alertCenterOffset = primary.useRadarCenter() ? null : primary.centerOffset();
            alertRadius = primary.radius();
            alertWarningRadius = primary.warningRadius();
        } else {
            // With no usable zone, alerts cannot run, so the enabled flag is cleared.
            alertEnabled = false;
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.guidedmissiles.radar");
    }

    /**
     * Clients receive the same full tag that is saved, so every setting, including the terminal
     * owner and whitelist, is sent on sync.
     */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    /**
     * Client-side handling of the initial chunk tag goes through the normal load path.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /**
     * Builds the update packet from this block entity's update tag.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * A packet without a tag leaves the client state unchanged.
     */
    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        if (pkt.m_131708_() != null) {
            m_142466_(pkt.m_131708_());
        }
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new RadarMenu(id, inventory, this);
    }

    /**
     * Trimmed and lowercased with the root locale. Null becomes an empty string, which callers
     * skip.
     */
    private static String normalizePlayerName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * Outcome of a whitelist edit, carrying the user-facing message.
     */
    public record AccessListResult(boolean success, String message) {}

    /**
     * A zone after center resolution and radius clamping, valid only for the scan that built it.
     */
    private record ResolvedAlertZone(Vec3 center, int radius, int warningRadius) {}

    /**
     * Stored zone config. It either follows the radar or has a fixed center, with an optional
     * offset that places it relative to the radar center.
     */
    public record AlertZone(
            boolean useRadarCenter,
            @Nullable Vec3 center,
            @Nullable Vec3 centerOffset,
            int radius,
            int warningRadius
    ) {}
}
