/*
 * A server-ticked radar block that tracks living entities around its world position, guards a
 * circular alert zone and can order missile launches at intruders. The tick drives three cadences:
 * every 20 ticks it rescans targets and upserts its record into RadarSavedData, every 140 ticks it
 * plays a pulse, and every 10 ticks it runs the alert scan unless the radar sits on a ship. The
 * alert scan keeps per-entity intrusion timers and notice state between calls. It diverts missiles
 * aimed at the radar's defense zone, warns players, toggles the powered flag and, with auto-launch
 * on, picks launchers of the configured battery and queues launches through LaunchScheduler.
 * Positions are resolved to world coordinates through VsCompat, with cached fallbacks when the
 * block lies in shipyard space, and terminal access goes to a first-claiming owner plus a name
 * whitelist.
 */
package com.dorrevio.guidedmissiles.block.entity;

import com.dorrevio.guidedmissiles.client.gui.RadarMenu;
import com.dorrevio.guidedmissiles.compat.VsCompat;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.network.AlertZoneWarningPacket;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.registry.ModBlockEntities;
import com.dorrevio.guidedmissiles.registry.ModSounds;
import com.dorrevio.guidedmissiles.server.LaunchScheduler;
import com.dorrevio.guidedmissiles.server.ServerChunkSafety;
import com.dorrevio.guidedmissiles.world.LauncherSavedData;
import com.dorrevio.guidedmissiles.world.RadarSavedData;

import java.lang.reflect.Method;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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

/**
 * Also acts as the menu provider for RadarMenu; the tag produced by saving is reused for client
 * sync and for the RadarSavedData snapshot.
 */
public class RadarBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Ties this radar to launchers found by LauncherBlockEntity.collectLaunchers and
     * LauncherSavedData; setNetworkId turns blank input into "1".
     */
    private String networkId = "1";
    /**
     * Half-size of the cube searched by scanForTargets; setScanRadius clamps it to 100..10000.
     */
    private int scanRadius = 500;
    /**
     * Counts ticks; the modulo checks in tick derive the 10, 20 and 140 tick cadences from it. It
     * is not written to the tag, so after a reload the cadence starts again from zero.
     */
    private int tickCounter = 0;

    private boolean alertEnabled;
    private boolean alertAutoLaunch;
    private boolean alertBlacklist;
    /**
     * Whether an intruder was inside the zone on the last scan; changed only through
     * setAlertPowered, which also notifies neighbours.
     */
    private boolean alertPowered;
    private boolean alertUseRadarCenter;
    private boolean alertIgnoreTamedPets;
    /**
     * Passed unchanged to every LaunchScheduler.schedule call this radar makes.
     */
    private boolean damageOnlyWarhead;
    /**
     * Fixed world-space alert center, used when neither radar-centered mode nor an offset applies;
     * null when the alert follows the radar.
     */
    private Vec3 alertCenter;
    /**
     * Displacement from the radar's world center to the configured alert center, so the zone keeps
     * its place relative to the radar when the radar moves; null when radar-centered or when no
     * radar center was known.
     */
    @Nullable
    private Vec3 alertCenterOffset;
    /**
     * Alert circle radius in blocks; configureAlert clamps it to 4..10000 and the scans use at
     * least 1.
     */
    private int alertRadius = 64;
    /**
     * Zero means automatic, computed by effectiveAlertWarningRadius; positive values are kept at
     * or above alertRadius.
     */
    private int alertWarningRadius;
    /**
     * Comma, semicolon or newline separated tokens read by matchesAlertFilter; the default counts
     * players only.
     */
    private String alertFilter = "player";
    /**
     * Seconds an intruder must stay inside before it becomes launch-eligible; also the countdown
     * shown to players.
     */
    private int alertLaunchDelaySeconds = 5;
    /**
     * Radius around the radar guarded by protectRadarFromMissiles; 0 turns that protection off.
     */
    private int radarDefenseRadius;
    /**
     * Only launchers whose battery id equals this value are used for automatic launches.
     */
    private int alertBatteryId = 1;

    /**
     * Template for players in the warning band; formatAlertMessage replaces {seconds} in it.
     */
    private String alertWarningMessage = "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";

    private String alertInsideMessage = "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s";
    /**
     * Last resolved world-space center that was outside shipyard space; used as the fallback when
     * VsCompat cannot map the block position.
     */
    private Vec3 lastWorldCenter;
    /**
     * Ticks left before handleAutomaticLaunch may schedule again; decremented once per tick.
     */
    private int autoLaunchCooldown;
    /**
     * UUID of the player who first claimed the terminal; null until someone opens or configures
     * it.
     */
    private UUID terminalOwner;
    private String terminalOwnerName = "";
    /**
     * Trimmed, lower-cased player names allowed in addition to the owner.
     */
    private final Set<String> terminalWhitelistNames = new HashSet<>();
    /**
     * UUIDs inside the zone as of the last scan; a successful add marks a fresh entry and triggers
     * the alarm sound.
     */
    private final Set<UUID> alertAlarmedIntruders = new HashSet<>();
    /**
     * Game time at which each entity was first seen inside; entries are dropped when the entity
     * leaves, so re-entry restarts its countdown.
     */
    private final Map<UUID, Long> alertIntrusionStartTick = new HashMap<>();
    /**
     * Per-player game time before which a repeat notice is held back, unless the player crosses
     * between bands.
     */
    private final Map<UUID, Long> nextAlertNoticeTick = new HashMap<>();
    /**
     * Whether the last notice sent to each player was for the inside band.
     */
    private final Map<UUID, Boolean> lastAlertNoticeInside = new HashMap<>();
    /**
     * Reused per-scan buffers; collectAlertCandidates returns alertCandidateBuffer itself, so a
     * caller must be done with it before the next collection.
     */
    private final List<LivingEntity> alertCandidateBuffer = new ArrayList<>();
    private final Set<UUID> alertCandidateSeen = new HashSet<>();
    /**
     * Entities that have stayed inside long enough, rebuilt on each scan.
     */
    private final List<LivingEntity> launchEligibleTargetBuffer = new ArrayList<>();
    /**
     * UUIDs found inside during the current scan, used afterwards to prune the two intrusion
     * collections.
     */
    private final Set<UUID> currentlyInsideAlertIds = new HashSet<>();

    /**
     * Latest result of scanForTargets, replaced as a whole every 20 ticks.
     */
    private final List<LivingEntity> nearbyTargets = new ArrayList<>();

    public RadarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADAR_BLOCK_ENTITY.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RadarBlockEntity blockEntity) {
        // Client levels return at once, so scanning, saving and launching only run on the server.
        if (level.f_46443_) return;

        blockEntity.tickCounter++;

        // Every 20 ticks (one second at the standard tick rate) the tracked targets are refreshed,
        // then the saved record, so position and settings in RadarSavedData stay current.
        if (blockEntity.tickCounter % 20 == 0) {
            blockEntity.scanForTargets();
            // Registra o radar no SavedData
            if (level instanceof ServerLevel serverLevel) {
                blockEntity.registerRadar(serverLevel);
            }
        }

        // Every 140 ticks, i.e. every seven seconds, a quiet pulse plays at the resolved center.
        if (blockEntity.tickCounter % 140 == 0 && level instanceof ServerLevel serverLevel) {
            blockEntity.playRadarPulse(serverLevel);
        }

        // The cooldown counts down every tick, before the alert scan in the same tick, so a
        // cooldown of 10 set during one scan has reached 0 by the next scan.
        if (blockEntity.autoLaunchCooldown > 0) {
            blockEntity.autoLaunchCooldown--;
        }

        // Alert scan every 10 ticks; radars whose block is on a ship or in shipyard space are
        // skipped here and rely on other callers of scanRemoteShipAlert.
        if (blockEntity.tickCounter % 10 == 0 && !(level instanceof ServerLevel serverLevel && blockEntity.isShipMountedRadar(serverLevel))) {
            blockEntity.scanAlertArea();
        }
    }

    /**
     * True when VsCompat reports a ship id for the block, or when the block center looks like a
     * shipyard coordinate even without an id.
     */
    private boolean isShipMountedRadar(ServerLevel serverLevel) {
        return VsCompat.shipIdAt(serverLevel, this.f_58858_) != Long.MIN_VALUE
                || VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(this.f_58858_));
    }

    /**
     * Collects living entities in a cube of half-size scanRadius around the world center that pass
     * isActiveTarget and canRadarTrack.
     */
    private void scanForTargets() {
        if (this.f_58857_ == null) return;

        // On a server level the center goes through worldRadarCenter and its cached fallbacks;
        // otherwise it is a direct VsCompat conversion of the block center.
        Vec3 worldCenter = this.f_58857_ instanceof ServerLevel serverLevel ? worldRadarCenter(serverLevel) : VsCompat.toWorld(this.f_58857_, Vec3.m_82512_(this.f_58858_));
        AABB scanArea = new AABB(worldCenter, worldCenter).m_82400_(scanRadius);

        List<LivingEntity> entities = this.f_58857_.m_6443_(LivingEntity.class, scanArea,
                e -> isActiveTarget(e) && canRadarTrack(e));
        // Clearing before adding drops entities that left or died since the last scan.
        nearbyTargets.clear();
        nearbyTargets.addAll(entities);
    }

    /**
     * Each call runs missile protection first, then works out which candidates stand inside the
     * horizontal alert circle, updates intrusion timers, notifies players, drives the powered flag
     * and alarm, and finally may launch.
     */
    private void scanAlertArea() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_ || !(this.f_58857_ instanceof ServerLevel serverLevel)) return;

        // Protection runs even when the alert is disabled, because it comes before the enabled
        // check.
        protectRadarFromMissiles(serverLevel);

        Vec3 activeAlertCenter = currentAlertCenter(serverLevel);
        // With the alert off or no center available, the zone is reset: unpowered, with all
        // intrusion state forgotten, so timers restart when it is turned back on.
        if (!alertEnabled || activeAlertCenter == null) {
            setAlertPowered(false);
            alertIntrusionStartTick.clear();
            alertAlarmedIntruders.clear();
            return;
        }

        // The box is a square column around the circle reaching from the level's lowest to highest
        // build height; its corners are excluded by the distance test in the loop.
        double radius = Math.max(1.0, alertRadius);
        AABB alertArea = new AABB(
                activeAlertCenter.f_82479_ - radius,
                this.f_58857_.m_141937_(),
                activeAlertCenter.f_82481_ - radius,
                activeAlertCenter.f_82479_ + radius,
                this.f_58857_.m_151558_(),
                activeAlertCenter.f_82481_ + radius);
        double radiusSqr = radius * radius;
        LivingEntity detected = null;
        launchEligibleTargetBuffer.clear();
        currentlyInsideAlertIds.clear();
        boolean newIntruderDetected = false;
        long now = serverLevel.m_46467_();
        // Example: center (0, y, 0), radius 64, entity at (50, y, 50) lies in the box, but 50²+50²
        // = 5000 > 4096, so it is not counted as inside.
        for (LivingEntity entity : collectAlertCandidates(serverLevel, activeAlertCenter, radius, alertArea)) {
            double dx = entity.m_20185_() - activeAlertCenter.f_82479_;
            double dz = entity.m_20189_() - activeAlertCenter.f_82481_;
            if (dx * dx + dz * dz <= radiusSqr) {
                UUID entityId = entity.m_20148_();
                currentlyInsideAlertIds.add(entityId);
                // add returns true only for a UUID absent from the previous scan, so the alarm
                // plays once per entry rather than on every scan.
                if (alertAlarmedIntruders.add(entityId)) {
                    newIntruderDetected = true;
                }
                // putIfAbsent keeps the original entry time while the entity stays inside.
                alertIntrusionStartTick.putIfAbsent(entityId, now);
                // detected only records the first inside entity, to decide the powered state.
                if (detected == null) {
                    detected = entity;
                }
                // Example: a 5 s delay is 100 ticks; an entity entering at game time 1000 becomes
                // eligible on the first scan at 1100 or later.
                if (alertIntrusionTicks(entity, now) >= alertLaunchDelaySeconds * 20L) {
                    launchEligibleTargetBuffer.add(entity);
                }
            }
        }
        // Pruning after the loop forgets every entity not seen inside this scan, including ones
        // that died or unloaded.
        alertIntrusionStartTick.keySet().removeIf(id -> !currentlyInsideAlertIds.contains(id));
        alertAlarmedIntruders.removeIf(id -> !currentlyInsideAlertIds.contains(id));

        // Notices go out before the launch step and whether or not auto-launch is on.
        notifyProtectedPlayers(serverLevel, activeAlertCenter, radius);
        setAlertPowered(detected != null);
        playAlertAlarm(serverLevel, newIntruderDetected);

        // Only entities past the delay are offered; handleAutomaticLaunch checks them again.
        if (alertAutoLaunch) {
            handleAutomaticLaunch(serverLevel, launchEligibleTargetBuffer);
        }
    }

    /**
     * Builds a list without duplicate UUIDs of entities that pass matchesAlertFilter: players
     * first by horizontal distance, then either an AABB query or a walk over every loaded entity.
     * Returns the shared buffer, not a copy.
     */
    private List<LivingEntity> collectAlertCandidates(ServerLevel serverLevel, Vec3 center, double radius, AABB alertArea) {
        alertCandidateBuffer.clear();
        alertCandidateSeen.clear();
        double radiusSqr = radius * radius;

        // Players are checked by horizontal distance only, so their height does not matter.
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (horizontalDistanceSqr(player.m_20182_(), center) > radiusSqr) continue;
            // A player is marked seen even when the filter rejects it, so later passes neither
            // re-test nor add it.
            if (!alertCandidateSeen.add(player.m_20148_())) continue;
            if (matchesAlertFilter(player)) alertCandidateBuffer.add(player);
        }

        // Up to 192 blocks the AABB query is used; above that, every loaded entity is walked with
        // a horizontal distance test instead.
        if (radius <= 192.0) {
            // The AABB is square, so this pass can return corner entities outside the circle;
            // scanAlertArea drops them with its own distance check.
            for (LivingEntity entity : this.f_58857_.m_6443_(LivingEntity.class, alertArea, this::matchesAlertFilter)) {
                if (alertCandidateSeen.add(entity.m_20148_())) alertCandidateBuffer.add(entity);
            }
            return alertCandidateBuffer;
        }

        // Áreas grandes percorrem todas as entidades carregadas em vez de consultar uma AABB
        for (Entity entity : serverLevel.m_8583_()) {
            // Non-living entities are ignored; unlike the AABB pass, the distance test here
            // already enforces the circle.
            if (!(entity instanceof LivingEntity living)) continue;
            if (horizontalDistanceSqr(living.m_20182_(), center) > radiusSqr) continue;
            if (!alertCandidateSeen.add(living.m_20148_())) continue;
            if (matchesAlertFilter(living)) alertCandidateBuffer.add(living);
        }
        return alertCandidateBuffer;
    }

    /**
     * Ticks spent inside since first seen; an entity with no entry counts as 0 because the default
     * equals now.
     */
    private long alertIntrusionTicks(LivingEntity entity, long now) {
        return now - alertIntrusionStartTick.getOrDefault(entity.m_20148_(), now);
    }

    /**
     * Writes this radar's record to RadarSavedData: network id, alert flag, ship id, world center
     * and a full tag snapshot. Before resolving the center it adopts a non-shipyard center from
     * the previous record when its own cache is missing or lies in shipyard space, so a reloaded
     * radar keeps a real-world position.
     */
    private void registerRadar(ServerLevel serverLevel) {
        long shipId = VsCompat.shipIdAt(serverLevel, this.f_58858_);
        RadarSavedData savedData = RadarSavedData.get(serverLevel);
        RadarSavedData.RadarRecord previous = savedData.getRadar(serverLevel, this.f_58858_);
        if (previous != null
                && !VsCompat.isLikelyShipyardPosition(serverLevel, previous.worldCenter())
                && (lastWorldCenter == null || VsCompat.isLikelyShipyardPosition(serverLevel, lastWorldCenter))) {
            lastWorldCenter = previous.worldCenter();
        }
        // Sem ship id atual, reaproveita o ship id salvo anteriormente.
        if (shipId == Long.MIN_VALUE && previous != null && previous.shipId() != Long.MIN_VALUE) {
            shipId = previous.shipId();
        }
        Vec3 center = worldRadarCenter(serverLevel, shipId, previous);
        // m_187482_ yields the same tag as saving, so the record carries every setting the save
        // method writes.
        savedData.upsert(serverLevel, this.f_58858_, this.networkId, this.alertEnabled, shipId, center, this.m_187482_());
    }

    /**
     * Re-registers the radar and marks the block entity changed so the refreshed state is
     * persisted.
     */
    public void refreshWorldSnapshot(ServerLevel serverLevel) {
        registerRadar(serverLevel);
        m_6596_();
    }

    /**
     * Loads settings from a saved record's snapshot, attaches this instance to the given level,
     * runs one alert scan and re-registers. An empty snapshot is seeded with the record's network
     * id and alert flag, since loading a tag without NetworkId would give "0"; other fields take
     * their load defaults. With a null record only the level is set and the scan uses the current
     * fields.
     */
    public void scanRemoteShipAlert(ServerLevel serverLevel, RadarSavedData.RadarRecord record) {
        if (record != null) {
            CompoundTag snapshot = record.snapshotTag();
            if (snapshot.m_128456_()) {
                snapshot.m_128359_("NetworkId", record.networkId());
                snapshot.m_128379_("AlertEnabled", record.activeAlert());
            }
            // Loading replaces lastWorldCenter too; it is overridden below when the record's
            // center is outside shipyard space.
            this.m_142466_(snapshot);
            Vec3 savedCenter = record.worldCenter();
            if (!VsCompat.isLikelyShipyardPosition(serverLevel, savedCenter)) {
                lastWorldCenter = savedCenter;
            }
        }
        // The level must be set first, because scanAlertArea returns early without a server level.
        this.m_142339_(serverLevel);
        scanAlertArea();
        registerRadar(serverLevel);
    }

    /**
     * Pulse at volume 0.34 from the resolved world center; a null player argument means no player
     * is excluded from hearing it.
     */
    private void playRadarPulse(ServerLevel serverLevel) {
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        serverLevel.m_6263_(null, radarCenter.f_82479_, radarCenter.f_82480_, radarCenter.f_82481_, ModSounds.RADAR_PULSE.get(), SoundSource.BLOCKS, 0.34F, 1.0F);
    }

    /**
     * Called on every scan, but plays only when a new UUID entered the zone.
     */
    private void playAlertAlarm(ServerLevel serverLevel, boolean shouldPlay) {
        if (!shouldPlay) return;
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        serverLevel.m_6263_(null, radarCenter.f_82479_, radarCenter.f_82480_, radarCenter.f_82481_, ModSounds.RADAR_INTRUSION_ALARM.get(), SoundSource.BLOCKS, 1.75F, 1.0F);
    }

    /**
     * Dead, removed, zero-health and untrackable entities never match, nor owned pets when
     * ignoring them. A blank filter matches everything and bypasses the blacklist flag; otherwise
     * the entity matches when any token matches, and blacklist mode inverts that. Example:
     * "zombie; player" in blacklist mode matches a cow but neither a zombie nor a player.
     */
    private boolean matchesAlertFilter(LivingEntity entity) {
        if (!isActiveTarget(entity) || !canRadarTrack(entity)) return false;
        if (alertIgnoreTamedPets && isOwnedPet(entity)) return false;

        String filter = alertFilter == null ? "" : alertFilter.trim().toLowerCase(Locale.ROOT);
        if (filter.isBlank()) return true;

        boolean matched = false;
        // Tokens are split on commas, semicolons and newlines, then trimmed, lower-cased and run
        // through normalizeAlias.
        for (String rawToken : filter.split("[,;\\n]")) {
            String token = normalizeAlias(rawToken.trim().toLowerCase(Locale.ROOT));
            if (token.isBlank()) continue;
            // "*", "any" and "all" match every entity, which in blacklist mode excludes everyone.
            if ("*".equals(token) || "any".equals(token) || "all".equals(token)) {
                matched = true;
                break;
            }
            if (matchesAlertToken(entity, token)) {
                matched = true;
                break;
            }
        }
        return alertBlacklist ? !matched : matched;
    }

    /**
     * Tries category words first, then a player name or UUID, then the entity type id.
     */
    private boolean matchesAlertToken(LivingEntity entity, String token) {
        if ("player".equals(token) || "players".equals(token) || "minecraft:player".equals(token)) {
            return entity instanceof Player;
        }
        if ("hostile".equals(token) || "enemy".equals(token) || "monster".equals(token) || "monsters".equals(token)) {
            return entity instanceof Enemy;
        }
        // "mob" covers every non-player living entity, hostile or not.
        if ("mob".equals(token) || "mobs".equals(token)) {
            return !(entity instanceof Player);
        }
        // "passive" means anything that is neither a player nor an Enemy.
        if ("passive".equals(token) || "animal".equals(token) || "animals".equals(token)) {
            return !(entity instanceof Player) && !(entity instanceof Enemy);
        }
        // Names compare lower-cased against the already lower-cased token; UUIDs compare in their
        // standard string form.
        if (entity instanceof Player player) {
            String name = player.m_36316_().getName().toLowerCase(Locale.ROOT);
            if (name.equals(token) || player.m_20148_().toString().equals(token)) return true;
        }
        ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
        String id = key.toString().toLowerCase(Locale.ROOT);
        String path = key.m_135815_().toLowerCase(Locale.ROOT);
        // Substrings of the full id or its path also match, so "zombie" matches any type whose id
        // contains it, such as a zombie_villager id; a player that missed by name still reaches
        // this check against its own type id.
        return id.equals(token) || path.equals(token) || id.contains(token) || path.contains(token);
    }

    /**
     * Players are always trackable; other entities only when isUndergroundMob finds them within 4
     * blocks of the surface with no cover overhead.
     */
    private boolean canRadarTrack(LivingEntity entity) {
        return entity instanceof Player || !isUndergroundMob(entity, 4.0);
    }

    /**
     * Counts an entity as an owned pet through the tameable and ownable checks, then by reflection
     * on common public method names for entity classes outside those types. Players never count.
     */
    private static boolean isOwnedPet(LivingEntity entity) {
        if (entity == null || entity instanceof Player) return false;
        if (entity instanceof TamableAnimal tamable) {
            if (tamable.m_21824_() || tamable.m_21805_() != null) return true;
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) return true;
        // Checagem por reflexão para entidades que expõem esses métodos sem estender TamableAnimal.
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
     * Invokes a public no-argument method by name and returns true only for a boolean true result;
     * a missing method, another return type or any exception gives false.
     */
    private static boolean reflectedBooleanFlag(LivingEntity entity, String methodName) {
        try {
            Method method = entity.getClass().getMethod(methodName);
            // getMethod finds only public methods, inherited ones included.
            if (method.getParameterCount() != 0 || (method.getReturnType() != boolean.class && method.getReturnType() != Boolean.class)) return false;
            Object result = method.invoke(entity);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * True when a public no-argument method of this name exists and returns non-null, whatever its
     * type; any failure gives false.
     */
    private static boolean reflectedOwnerPresent(LivingEntity entity, String methodName) {
        try {
            Method method = entity.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) return false;
            Object result = method.invoke(entity);
            return result != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Alive, not removed and with positive health; null is rejected.
     */
    private static boolean isActiveTarget(LivingEntity entity) {
        return entity != null && entity.m_6084_() && !entity.m_213877_() && entity.m_21223_() > 0.0F;
    }

    /**
     * A non-player counts as underground when its column's chunk is not loaded, when it stands
     * more than maxDepth below the surface, or when a solid block lies between its head and the
     * surface. Example: surface 70, mob at y 64: 70.35 − 64 = 6.35 > 4, so it is underground.
     */
    private boolean isUndergroundMob(LivingEntity entity, double maxDepth) {
        if (!(this.f_58857_ instanceof ServerLevel serverLevel)) return false;
        if (entity instanceof Player) return false;

        int x = Mth.m_14107_(entity.m_20185_());
        int z = Mth.m_14107_(entity.m_20189_());
        // An unloaded column is treated as underground, so such mobs are never tracked.
        if (ServerChunkSafety.getLoadedChunk(serverLevel, x, z) == null) return true;
        int surfaceHeight = surfaceHeight(serverLevel, x, z, entity.m_20186_());
        // A small margin is added to the surface height before the depth is compared.
        double surfaceY = surfaceHeight + 0.35;
        return surfaceY - entity.m_20186_() > maxDepth || hasSolidOverhead(serverLevel, entity, x, z, surfaceHeight);
    }

    private int surfaceHeight(ServerLevel serverLevel, int x, int z, double fallbackY) {
        return ServerChunkSafety.surfaceHeightOrEntityY(serverLevel, fallbackY, x, z);
    }

    /**
     * Walks the column upward from 0.2 above the top of the entity's bounding height to the
     * surface height; air and blocks in the skipped tag are passed over, and any other block with
     * a non-empty collision shape counts as cover.
     */
    private boolean hasSolidOverhead(ServerLevel level, LivingEntity entity, int x, int z, int surfaceHeight) {
        int fromY = Mth.m_14107_(entity.m_20186_() + entity.m_20206_() + 0.2);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= surfaceHeight; y++) {
            cursor.m_122178_(x, y, z);
            BlockState state = ServerChunkSafety.getBlockStateIfLoaded(level, cursor);
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_)) continue;
            if (!state.m_60812_(this.f_58857_, cursor).m_83281_()) return true;
        }
        return false;
    }

    /**
     * A notice goes out at once when a player first appears or switches between the warning band
     * and the inside band; otherwise it repeats every 20 ticks inside and every 80 ticks in the
     * warning band, i.e. every 2 and every 8 scans at the 10-tick cadence.
     */
    private void notifyProtectedPlayers(ServerLevel serverLevel, Vec3 center, double radius) {
        double warningRadius = effectiveAlertWarningRadius(radius);
        double warningRadiusSqr = warningRadius * warningRadius;
        double radiusSqr = radius * radius;
        long now = serverLevel.m_46467_();
        for (ServerPlayer player : serverLevel.m_6907_()) {
            if (!isActiveTarget(player) || !matchesAlertFilter(player)) continue;
            double dx = player.m_20185_() - center.f_82479_;
            double dz = player.m_20189_() - center.f_82481_;
            double distanceSqr = dx * dx + dz * dz;
            if (distanceSqr > warningRadiusSqr) continue;

            boolean inside = distanceSqr <= radiusSqr;
            UUID playerId = player.m_20148_();
            // A missing entry counts as a band change, so a player's first notice is flagged as
            // one.
            boolean changedBand = lastAlertNoticeInside.get(playerId) == null || lastAlertNoticeInside.get(playerId) != inside;
            long nextNotice = nextAlertNoticeTick.getOrDefault(playerId, 0L);
            if (!changedBand && now < nextNotice) continue;

            // A player in the warning band has no intrusion timer, so the countdown shows the full
            // delay.
            int remainingSeconds = remainingAlertSeconds(player, now);
            ModMessages.sendToPlayer(new AlertZoneWarningPacket(inside, remainingSeconds, changedBand, formatAlertMessage(inside, remainingSeconds)), player);
            lastAlertNoticeInside.put(playerId, inside);
            nextAlertNoticeTick.put(playerId, now + (inside ? 20L : 80L));
        }
    }

    /**
     * Seconds until launch eligibility, rounded up and never below 0. Example: 5 s delay (100
     * ticks) after 35 ticks inside leaves 65 ticks; 3.25 rounds up to 4.
     */
    private int remainingAlertSeconds(LivingEntity entity, long now) {
        long elapsedTicks = alertIntrusionTicks(entity, now);
        long remainingTicks = Math.max(0L, alertLaunchDelaySeconds * 20L - elapsedTicks);
        return (int) Math.ceil(remainingTicks / 20.0);
    }

    /**
     * The automatic radius adds 35 percent of the restricted radius, clamped to 12..48 blocks: 20
     * gives 32, 64 gives 86.4, 200 gives 248. A configured radius replaces the automatic one, and
     * the result never falls below the restricted radius.
     */
    private double effectiveAlertWarningRadius(double restrictedRadius) {
        double automaticRadius = restrictedRadius + Math.max(12.0, Math.min(48.0, restrictedRadius * 0.35));
        double configuredRadius = alertWarningRadius <= 0 ? automaticRadius : alertWarningRadius;
        return Math.max(restrictedRadius, configuredRadius);
    }

    /**
     * If any living entity stands within the defense radius, every loaded missile that tracks one
     * of those entities or whose telemetry target lies inside the radius is diverted into a sky
     * detonation; otherwise only missiles already inside the defense box are checked by aim point.
     * Missiles already armed for sky detonation are left alone.
     */
    private void protectRadarFromMissiles(ServerLevel serverLevel) {
        if (radarDefenseRadius <= 0) return;

        Vec3 radarCenter = worldRadarCenter(serverLevel);
        // Radius is at least 4 blocks; climb height is at least 320, e.g. radius 64 gives 320 and
        // radius 200 gives 420.
        double radius = Math.max(4.0, radarDefenseRadius);
        double radiusSqr = radius * radius;
        AABB defenseArea = new AABB(radarCenter, radarCenter).m_82400_(radius);
        double climbHeight = Math.max(320.0, radius + 220.0);

        Set<UUID> protectedTargets = new HashSet<>();
        for (LivingEntity entity : serverLevel.m_6443_(LivingEntity.class, defenseArea, RadarBlockEntity::isActiveTarget)) {
            // The query box is a cube, so this horizontal test trims it to a vertical cylinder.
            if (horizontalDistanceSqr(entity.m_20182_(), radarCenter) <= radiusSqr) {
                protectedTargets.add(entity.m_20148_());
            }
        }

        // With protected entities present the search covers all loaded entities, so missiles still
        // far away are diverted before they arrive.
        if (!protectedTargets.isEmpty()) {
            for (Entity entity : serverLevel.m_8583_()) {
                if (!(entity instanceof MissileEntity missile) || !missile.m_6084_() || missile.isSkyDetonationArmed()) continue;
                UUID trackedTargetId = missile.getTrackedTargetId();
                if (trackedTargetId != null && protectedTargets.contains(trackedTargetId)) {
                    missile.divertToSkyDetonation(radarCenter, climbHeight);
                    continue;
                }

                Vec3 intendedImpact = missile.getTelemetryTarget();
                if (intendedImpact != null && horizontalDistanceSqr(intendedImpact, radarCenter) <= radiusSqr) {
                    missile.divertToSkyDetonation(radarCenter, climbHeight);
                }
            }
            // Returning skips the near-missile pass, whose missiles the full walk has already
            // checked.
            return;
        }

        for (MissileEntity missile : serverLevel.m_6443_(MissileEntity.class, defenseArea, MissileEntity::m_6084_)) {
            if (missile.isSkyDetonationArmed()) continue;
            Vec3 intendedImpact = missile.getTelemetryTarget();
            if (intendedImpact != null && horizontalDistanceSqr(intendedImpact, radarCenter) <= radiusSqr) {
                missile.divertToSkyDetonation(radarCenter, climbHeight);
            }
        }
    }

    /**
     * Schedules at most one launch per eligible target. Targets are skipped when no longer valid,
     * already tracked or queued, or inside the radar's own defense zone, where
     * protectRadarFromMissiles would divert the missile. Launch n, counting from 0, is delayed by
     * n × spacing; spacing 13 gives 0, 13 and 26 ticks.
     */
    private void handleAutomaticLaunch(ServerLevel serverLevel, List<LivingEntity> eligibleTargets) {
        if (eligibleTargets.isEmpty() || autoLaunchCooldown > 0) return;

        boolean hadLaunchableTarget = false;
        int scheduledCount = 0;
        List<LauncherSavedData.LauncherRecord> availableLaunchers = availableAutomaticLaunchers(serverLevel);
        // Launchers are collected once per call; scheduleAutomaticLaunch rechecks queued counts,
        // so one launcher can take several launches while its stock lasts.
        long spacingTicks = automaticLaunchSpacingTicks(serverLevel, availableLaunchers.size());
        for (LivingEntity target : eligibleTargets) {
            if (!isActiveTarget(target) || !isInsideAlertArea(target) || !matchesAlertFilter(target)) continue;
            if (hasLaunchAssignedToTarget(serverLevel, target.m_20148_())) continue;
            if (isInsideRadarDefenseZone(serverLevel, target)) continue;
            hadLaunchableTarget = true;
            if (scheduleAutomaticLaunch(serverLevel, target, availableLaunchers, scheduledCount * spacingTicks)) {
                scheduledCount++;
            }
        }
        // After scheduling, wait min(10, spacing) ticks; if targets qualified but no launcher took
        // them, wait 20; if none qualified, wait 10. Example: spacing 13 gives a cooldown of 10,
        // spacing 2 gives 2.
        autoLaunchCooldown = scheduledCount > 0
                ? (int) Math.min(10L, spacingTicks)
                : hadLaunchableTarget ? 20 : 10;
    }

    /**
     * A target counts as covered when an active missile tracks it or LaunchScheduler already holds
     * a queued launch for it, so repeated scans do not double up.
     */
    private boolean hasLaunchAssignedToTarget(ServerLevel serverLevel, UUID targetId) {
        return MissileEntity.hasActiveMissileTracking(targetId) || LaunchScheduler.hasQueuedLaunchForTarget(serverLevel, targetId);
    }

    /**
     * Rechecks the horizontal circle against the current alert center; false when no center is
     * configured.
     */
    private boolean isInsideAlertArea(LivingEntity entity) {
        if (!alertUseRadarCenter && alertCenter == null) return false;
        double radius = Math.max(1.0, alertRadius);
        Vec3 center = this.f_58857_ instanceof ServerLevel serverLevel ? currentAlertCenter(serverLevel) : alertCenter;
        if (center == null) return false;
        double dx = entity.m_20185_() - center.f_82479_;
        double dz = entity.m_20189_() - center.f_82481_;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * Horizontal test against the radar center with the same minimum radius of 4 as
     * protectRadarFromMissiles; 0 turns it off.
     */
    private boolean isInsideRadarDefenseZone(ServerLevel serverLevel, LivingEntity entity) {
        if (radarDefenseRadius <= 0 || entity == null) return false;
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        double radius = Math.max(4.0, radarDefenseRadius);
        return horizontalDistanceSqr(entity.m_20182_(), radarCenter) <= radius * radius;
    }

    /**
     * A blank template falls back to the default text; templates without the placeholder come back
     * unchanged.
     */
    private String formatAlertMessage(boolean inside, int secondsRemaining) {
        String template = inside ? alertInsideMessage : alertWarningMessage;
        if (template == null || template.isBlank()) {
            template = inside ? "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s" : "ESPACO PROTEGIDO PROXIMO - AFASTE-SE";
        }
        return template.replace("{seconds}", Integer.toString(Math.max(0, secondsRemaining)));
    }

    /**
     * Removes accents by NFD decomposition and stripping combining marks, then maps a few alias
     * words to entity id paths; other tokens pass through. Example: "dragão" becomes "dragao",
     * then "ender_dragon".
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
     * Splits the battery's configured launch delay across the available launchers.
     */
    private long automaticLaunchSpacingTicks(ServerLevel serverLevel, int launcherCount) {
        int baseDelayTicks = LauncherSavedData.get(serverLevel).getBatteryLaunchDelay(serverLevel, this.networkId, this.alertBatteryId);
        return launchSpacingTicks(baseDelayTicks, launcherCount);
    }

    /**
     * Loaded launchers are checked through live snapshots; saved records not seen live are checked
     * through the loaded block entity's slot 0 or, when unloaded, through cached counts. When none
     * qualify and the radar is on a ship, launchers sharing that ship are tried from any network.
     */
    private List<LauncherSavedData.LauncherRecord> availableAutomaticLaunchers(ServerLevel serverLevel) {
        List<LauncherSavedData.LauncherRecord> availableLaunchers = new ArrayList<>();
        Set<BlockPos> liveLauncherPositions = new HashSet<>();
        for (LauncherBlockEntity loadedLauncher : LauncherBlockEntity.collectLaunchers(serverLevel, this.networkId)) {
            // Refreshing first makes the snapshot and battery id reflect the launcher's current
            // contents.
            loadedLauncher.refreshWorldSnapshot();
            if (loadedLauncher.getBatteryId() != this.alertBatteryId) continue;
            LauncherSavedData.LauncherRecord liveRecord = liveLauncherRecord(serverLevel, loadedLauncher);
            if (liveRecord == null) {
                continue;
            }
            // The queued count is passed so availability is judged against launches already
            // waiting for this launcher.
            int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
            if (liveRecord.hasCachedMissileAvailable(queuedForLauncher)) {
                availableLaunchers.add(liveRecord);
                liveLauncherPositions.add(liveRecord.pos());
            }
        }

        // liveLauncherPositions keeps a launcher found live from being added a second time.
        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(serverLevel).getLaunchers(serverLevel, this.networkId)) {
            if (launcher.batteryId() != this.alertBatteryId || liveLauncherPositions.contains(launcher.pos())) continue;
            LaunchScheduler.holdLauncherChunk(serverLevel, launcher.pos(), 180);
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, launcher.pos());
            if (blockEntity == null) {
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                    availableLaunchers.add(launcher);
                }
                continue;
            }
            // A one-element array lets the capability lambda report its result, since a captured
            // local must be effectively final.
            boolean[] available = {false};
            blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                ItemStack stack = handler.getStackInSlot(0);
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                // Available when slot 0 holds a valid item whose count exceeds the launches
                // already queued: 3 with 2 queued qualifies, 2 with 2 does not.
                available[0] = !stack.m_41619_() && handler.isItemValid(0, stack) && stack.m_41613_() > queuedForLauncher;
            });
            if (available[0]) {
                availableLaunchers.add(launcher);
            }
        }

        // The same-ship search runs only when the network search found nothing.
        if (availableLaunchers.isEmpty() && shouldUseSameShipLauncherFallback(serverLevel)) {
            addSameShipAutomaticLaunchers(serverLevel, availableLaunchers, liveLauncherPositions);
        }
        return availableLaunchers;
    }

    @Nullable
    private LauncherSavedData.LauncherRecord liveLauncherRecord(ServerLevel serverLevel, LauncherBlockEntity launcher) {
        // Accepts a snapshot only when it reports a positive tier and a positive missile count.
        LauncherSavedData.LauncherRecord record = launcher.createSnapshotRecord(serverLevel);
        return record != null && record.cachedTier() > 0 && record.cachedMissileCount() > 0 ? record : null;
    }

    /**
     * True when the radar has a ship id, live or saved, or its block center looks like shipyard
     * space.
     */
    private boolean shouldUseSameShipLauncherFallback(ServerLevel serverLevel) {
        return currentRadarShipId(serverLevel) != Long.MIN_VALUE || VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(this.f_58858_));
    }

    /**
     * Adds launchers from every network that share the radar's ship or shipyard area, live ones
     * first, then saved records not already added; only the battery id has to match.
     */
    private void addSameShipAutomaticLaunchers(ServerLevel serverLevel, List<LauncherSavedData.LauncherRecord> availableLaunchers, Set<BlockPos> liveLauncherPositions) {
        long radarShipId = currentRadarShipId(serverLevel);
        for (LauncherBlockEntity loadedLauncher : LauncherBlockEntity.collectLaunchers(serverLevel)) {
            loadedLauncher.refreshWorldSnapshot();
            if (loadedLauncher.getBatteryId() != this.alertBatteryId) continue;
            LauncherSavedData.LauncherRecord liveRecord = liveLauncherRecord(serverLevel, loadedLauncher);
            if (liveRecord == null) continue;
            if (isSameShipOrShipyardArea(serverLevel, radarShipId, liveRecord)) {
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, liveRecord.pos());
                if (liveRecord.hasCachedMissileAvailable(queuedForLauncher)) {
                    availableLaunchers.add(liveRecord);
                    liveLauncherPositions.add(liveRecord.pos());
                }
            }
        }

        for (LauncherSavedData.LauncherRecord launcher : LauncherSavedData.get(serverLevel).getLaunchers(serverLevel)) {
            if (liveLauncherPositions.contains(launcher.pos()) || launcher.batteryId() != this.alertBatteryId) continue;
            if (!isSameShipOrShipyardArea(serverLevel, radarShipId, launcher)) continue;
            int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
            if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                availableLaunchers.add(launcher);
            }
        }
    }

    /**
     * Live ship id first, then the one in the radar's saved record; Long.MIN_VALUE when neither
     * exists.
     */
    private long currentRadarShipId(ServerLevel serverLevel) {
        long shipId = VsCompat.shipIdAt(serverLevel, this.f_58858_);
        if (shipId != Long.MIN_VALUE) return shipId;
        RadarSavedData.RadarRecord record = RadarSavedData.get(serverLevel).getRadar(serverLevel, this.f_58858_);
        return record == null ? Long.MIN_VALUE : record.shipId();
    }

    /**
     * Same ship id, or else both positions in shipyard space and no more than 512 blocks apart
     * (squared distance up to 262144).
     */
    private boolean isSameShipOrShipyardArea(ServerLevel serverLevel, long radarShipId, LauncherSavedData.LauncherRecord launcher) {
        if (radarShipId != Long.MIN_VALUE && launcher.shipId() == radarShipId) return true;
        return VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(this.f_58858_))
                && VsCompat.isLikelyShipyardPosition(serverLevel, Vec3.m_82512_(launcher.pos()))
                && this.f_58858_.m_123331_(launcher.pos()) <= 512.0 * 512.0;
    }

    /**
     * Rounded share of the base delay per launcher, never below 2 ticks: 40 ticks over 3 launchers
     * is 13.33, giving 13; 0 ticks gives 2.
     */
    private static long launchSpacingTicks(int baseDelayTicks, int launcherCount) {
        return Math.max(2L, Math.round((double) baseDelayTicks / Math.max(1, launcherCount)));
    }

    /**
     * Tries launchers in an order rotated by an offset from LaunchScheduler and schedules on the
     * first able one, returning true then. Example: offset 2 with 3 launchers tries indexes 2, 0,
     * 1. Unloaded launchers use their cached tier; loaded ones take it from the item in slot 0.
     */
    private boolean scheduleAutomaticLaunch(ServerLevel serverLevel, LivingEntity target,
            List<LauncherSavedData.LauncherRecord> launchers, long delayTicks) {
        if (launchers.isEmpty()) return false;
        int offset = LaunchScheduler.reserveLauncherOffset(serverLevel, this.networkId, this.alertBatteryId, launchers.size());
        for (int i = 0; i < launchers.size(); i++) {
            LauncherSavedData.LauncherRecord launcher = launchers.get((offset + i) % launchers.size());
            LaunchScheduler.holdLauncherChunk(serverLevel, launcher.pos(), 180);
            BlockEntity blockEntity = ServerChunkSafety.getBlockEntityIfLoaded(serverLevel, launcher.pos());
            if (blockEntity == null) {
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                if (launcher.hasCachedMissileAvailable(queuedForLauncher)) {
                    // Launch time is the current game time plus the non-negative delay; the
                    // target's UUID and its current position are both passed.
                    LaunchScheduler.schedule(serverLevel, launcher.pos(), launcher.cachedTier(), target.m_20148_(), target.m_20182_(), serverLevel.m_46467_() + Math.max(0L, delayTicks), this.damageOnlyWarhead);
                    return true;
                }
                continue;
            }
            boolean[] scheduled = {false};
            blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
                ItemStack stack = handler.getStackInSlot(0);
                int queuedForLauncher = LaunchScheduler.countQueuedForLauncher(serverLevel, launcher.pos());
                if (!stack.m_41619_() && handler.isItemValid(0, stack) && stack.m_41613_() > queuedForLauncher) {
                    LaunchScheduler.schedule(serverLevel, launcher.pos(), resolveTier(stack), target.m_20148_(), target.m_20182_(), serverLevel.m_46467_() + Math.max(0L, delayTicks), this.damageOnlyWarhead);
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
     * Radar-centered mode follows the radar; an offset also follows it, shifted by the offset;
     * otherwise the fixed center is used, which may be null.
     */
    @Nullable
    private Vec3 currentAlertCenter(ServerLevel serverLevel) {
        Vec3 radarCenter = worldRadarCenter(serverLevel);
        if (alertUseRadarCenter) return radarCenter;
        if (alertCenterOffset != null && radarCenter != null) return radarCenter.m_82549_(alertCenterOffset);
        return alertCenter;
    }

    /**
     * Uses the live ship id and the radar's saved record.
     */
    private Vec3 worldRadarCenter(ServerLevel serverLevel) {
        RadarSavedData.RadarRecord previous = RadarSavedData.get(serverLevel).getRadar(serverLevel, this.f_58858_);
        return worldRadarCenter(serverLevel, VsCompat.shipIdAt(serverLevel, this.f_58858_), previous);
    }

    private Vec3 worldRadarCenter(ServerLevel serverLevel, long shipId) {
        RadarSavedData.RadarRecord previous = RadarSavedData.get(serverLevel).getRadar(serverLevel, this.f_58858_);
        return worldRadarCenter(serverLevel, shipId, previous);
    }

    /**
     * The fallback prefers the cached lastWorldCenter, then the saved record's center, each only
     * when outside shipyard space. A non-shipyard result is cached and returned; a shipyard result
     * is replaced by the fallback, or by the raw block center when there is none. This updates
     * lastWorldCenter as a side effect.
     */
    private Vec3 worldRadarCenter(ServerLevel serverLevel, long shipId, @Nullable RadarSavedData.RadarRecord previous) {
        Vec3 localCenter = Vec3.m_82512_(this.f_58858_);
        Vec3 fallback = lastWorldCenter != null && !VsCompat.isLikelyShipyardPosition(serverLevel, lastWorldCenter)
                ? lastWorldCenter
                : previous != null && !VsCompat.isLikelyShipyardPosition(serverLevel, previous.worldCenter())
                ? previous.worldCenter()
                : null;
        Vec3 resolved = VsCompat.toWorld(serverLevel, localCenter, shipId, fallback);
        if (!VsCompat.isLikelyShipyardPosition(serverLevel, resolved)) {
            lastWorldCenter = resolved;
            return lastWorldCenter;
        }
        if (fallback != null) {
            lastWorldCenter = fallback;
            return fallback;
        }
        return localCenter;
    }

    /**
     * Squared distance on X and Z only; height is ignored.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Reads the digits after the last "tier_" in the item's string form, clamped to 1..8; anything
     * unparseable gives 1. Example: a string ending "tier_3" gives 3, "tier_12" gives 8, "tier_x"
     * gives 1.
     */
    private static int resolveTier(ItemStack stack) {
        String key = stack.m_41720_().toString();
        int marker = key.lastIndexOf("tier_");
        if (marker >= 0) {
            try {
                return Math.max(1, Math.min(8, Integer.parseInt(key.substring(marker + 5))));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        return 1;
    }

    public String getNetworkId() { return this.networkId; }

    /**
     * The radar re-registers at once so its saved record carries the new network id.
     */
    public void setNetworkId(String networkId) {
        this.networkId = networkId == null || networkId.isBlank() ? "1" : networkId.trim();
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            registerRadar(serverLevel);
        }
        syncState();
    }

    public int getScanRadius() { return this.scanRadius; }

    /**
     * Clamped to 100..10000 before syncing.
     */
    public void setScanRadius(int radius) {
        this.scanRadius = Math.max(100, Math.min(10000, radius));
        syncState();
    }

    public boolean isDamageOnlyWarhead() { return damageOnlyWarhead; }

    public void setDamageOnlyWarhead(boolean damageOnlyWarhead) {
        this.damageOnlyWarhead = damageOnlyWarhead;
        syncState();
    }

    public boolean isAlertEnabled() { return alertEnabled; }

    public boolean isAlertAutoLaunch() { return alertAutoLaunch; }

    public boolean isAlertBlacklist() { return alertBlacklist; }

    public boolean isAlertPowered() { return alertPowered; }

    public boolean isAlertUseRadarCenter() { return alertUseRadarCenter; }

    public boolean isAlertIgnoreTamedPets() { return alertIgnoreTamedPets; }

    @Nullable
    public Vec3 getAlertCenter() { return alertCenter; }

    @Nullable
    public Vec3 getAlertCenterOffset() { return alertCenterOffset; }

    @Nullable
    public Vec3 getLastWorldCenter() { return lastWorldCenter; }

    public int getAlertRadius() { return alertRadius; }

    /**
     * Reports the effective radius, so a stored 0 shows as the automatic value, rounded to an int.
     */
    public int getAlertWarningRadius() {
        return (int) Math.round(effectiveAlertWarningRadius(Math.max(1.0, alertRadius)));
    }

    public String getAlertFilter() { return alertFilter; }

    public int getAlertLaunchDelaySeconds() { return alertLaunchDelaySeconds; }

    public int getRadarDefenseRadius() { return radarDefenseRadius; }

    public int getAlertBatteryId() { return alertBatteryId; }

    public String getAlertWarningMessage() { return alertWarningMessage == null ? "" : alertWarningMessage; }

    public String getAlertInsideMessage() { return alertInsideMessage == null ? "" : alertInsideMessage; }

    public boolean hasTerminalOwner() {
        return terminalOwner != null;
    }

    public boolean isTerminalOwner(Player player) {
        return player != null && terminalOwner != null && terminalOwner.equals(player.m_20148_());
    }

    public String getTerminalOwnerName() {
        return terminalOwnerName == null ? "" : terminalOwnerName;
    }

    /**
     * Delegates to canAccessTerminal, so it can claim ownership as a side effect.
     */
    public boolean isTerminalUnlockedFor(Player player) {
        return canAccessTerminal(player);
    }

    /**
     * The first player to reach this while the terminal is unowned becomes the owner and gets
     * access; after that only the owner and whitelisted names pass, compared trimmed and
     * lower-cased.
     */
    public boolean canAccessTerminal(Player player) {
        if (player == null) return false;
        if (!hasTerminalOwner()) {
            claimTerminalOwner(player);
        }
        if (isTerminalOwner(player)) return true;
        return terminalWhitelistNames.contains(normalizePlayerName(player.m_36316_().getName()));
    }

    /**
     * Ownership is set once; later calls do nothing.
     */
    public void claimTerminalOwner(Player player) {
        if (player == null || hasTerminalOwner()) return;
        this.terminalOwner = player.m_20148_();
        this.terminalOwnerName = player.m_36316_().getName();
        syncState();
    }

    public String getTerminalWhitelistText() {
        return String.join(", ", terminalWhitelistNames.stream().sorted().toList());
    }

    /**
     * Replaces the whole whitelist with names split on commas, semicolons and whitespace,
     * lower-cased, dropping blanks and the owner's own name. Only the owner may edit, and an
     * unowned terminal is first claimed by the caller. Example: "Foo, bar;FOO" yields bar and foo.
     */
    public AccessListResult configureTerminalWhitelist(Player player, String rawNames) {
        if (!hasTerminalOwner()) claimTerminalOwner(player);
        if (!isTerminalOwner(player)) {
            return new AccessListResult(false, "Somente " + getTerminalOwnerName() + " pode editar a whitelist.");
        }
        terminalWhitelistNames.clear();
        if (rawNames != null) {
            for (String rawName : rawNames.split("[,;\\s]+")) {
                String name = normalizePlayerName(rawName);
                if (!name.isBlank() && !name.equals(normalizePlayerName(terminalOwnerName))) {
                    terminalWhitelistNames.add(name);
                }
            }
        }
        syncState();
        return new AccessListResult(true, terminalWhitelistNames.isEmpty() ? "Whitelist limpa." : "Whitelist atualizada.");
    }

    /**
     * Clamps every value: radius 4..10000, warning radius 0 (automatic) or from the radius up to
     * 12000, delay 0..120 s, defense 0..512, battery 1..9999, messages cut to 160 characters. The
     * alert stays disabled unless it is radar-centered or given a center.
     */
    public void configureAlert(boolean enabled, boolean autoLaunch, boolean blacklist, boolean useRadarCenter,
                               @Nullable Vec3 center, int radius, int warningRadius, String filter, int launchDelaySeconds,
                               int defenseRadius, int alertBatteryId, String warningMessage, String insideMessage,
                               boolean ignoreTamedPets) {
        this.alertUseRadarCenter = useRadarCenter;
        this.alertEnabled = enabled && (useRadarCenter || center != null);
        this.alertAutoLaunch = autoLaunch;
        this.alertBlacklist = blacklist;
        this.alertIgnoreTamedPets = ignoreTamedPets;
        this.alertCenter = useRadarCenter ? null : center;
        // A fixed center is also stored as an offset from the current radar center so
        // currentAlertCenter can follow the radar; without a server level no offset is kept.
        if (!useRadarCenter && center != null) {
            if (this.f_58857_ instanceof ServerLevel serverLevel) {
                Vec3 radarCenter = worldRadarCenter(serverLevel);
                this.alertCenterOffset = radarCenter == null ? null : center.m_82546_(radarCenter);
            } else {
                this.alertCenterOffset = null;
            }
        } else {
            this.alertCenterOffset = null;
        }
        this.alertRadius = Math.max(4, Math.min(10000, radius));
        this.alertWarningRadius = warningRadius <= 0 ? 0 : Math.max(alertRadius, Math.min(12000, warningRadius));
        this.alertFilter = filter == null || filter.isBlank() ? "player" : filter.trim();
        this.alertLaunchDelaySeconds = Math.max(0, Math.min(120, launchDelaySeconds));
        this.radarDefenseRadius = Math.max(0, Math.min(512, defenseRadius));
        this.alertBatteryId = Math.max(1, Math.min(9999, alertBatteryId));
        this.alertWarningMessage = cleanAlertMessage(warningMessage, "ESPACO PROTEGIDO PROXIMO - AFASTE-SE");
        this.alertInsideMessage = cleanAlertMessage(insideMessage, "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s");
        // Disabling clears power and intrusion timers at once instead of waiting for the next
        // scan.
        if (!this.alertEnabled) {
            setAlertPowered(false);
            alertIntrusionStartTick.clear();
        }
        syncState();
    }

    /**
     * Trims, uses the fallback for blank text, and truncates to 160 characters.
     */
    private static String cleanAlertMessage(String message, String fallback) {
        String clean = message == null ? "" : message.trim();
        if (clean.isBlank()) return fallback;
        return clean.length() > 160 ? clean.substring(0, 160) : clean;
    }

    /**
     * Acts only on a change: marks dirty, notifies the block's neighbours and sends a block update
     * so clients see the new state.
     */
    private void setAlertPowered(boolean powered) {
        if (this.alertPowered == powered) return;
        this.alertPowered = powered;
        m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_46672_(this.f_58858_, m_58900_().m_60734_());
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Marks dirty, re-registers in RadarSavedData on the server so the record matches the new
     * settings, and sends a block update to clients.
     */
    private void syncState() {
        m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            if (this.f_58857_ instanceof ServerLevel serverLevel) {
                registerRadar(serverLevel);
            }
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Owner and whitelist are written only when an owner exists, and each optional vector carries
     * a Has... flag so loading can tell an absent vector from a zero one.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("NetworkId", this.networkId);
        tag.m_128405_("ScanRadius", this.scanRadius);
        tag.m_128379_("DamageOnlyWarhead", this.damageOnlyWarhead);
        tag.m_128379_("AlertEnabled", this.alertEnabled);
        tag.m_128379_("AlertAutoLaunch", this.alertAutoLaunch);
        tag.m_128379_("AlertBlacklist", this.alertBlacklist);
        tag.m_128379_("AlertPowered", this.alertPowered);
        tag.m_128379_("AlertUseRadarCenter", this.alertUseRadarCenter);
        tag.m_128379_("AlertIgnoreTamedPets", this.alertIgnoreTamedPets);
        tag.m_128405_("AlertRadius", this.alertRadius);
        tag.m_128405_("AlertWarningRadius", this.alertWarningRadius);
        tag.m_128359_("AlertFilter", this.alertFilter);
        tag.m_128405_("AlertLaunchDelaySeconds", this.alertLaunchDelaySeconds);
        tag.m_128405_("RadarDefenseRadius", this.radarDefenseRadius);
        tag.m_128405_("AlertBatteryId", this.alertBatteryId);
        tag.m_128359_("AlertWarningMessage", getAlertWarningMessage());
        tag.m_128359_("AlertInsideMessage", getAlertInsideMessage());
        if (this.terminalOwner != null) {
            tag.m_128362_("TerminalOwner", this.terminalOwner);
            tag.m_128359_("TerminalOwnerName", this.terminalOwnerName == null ? "" : this.terminalOwnerName);
            ListTag whitelistTag = new ListTag();
            for (String name : terminalWhitelistNames.stream().sorted().toList()) {
                whitelistTag.add(StringTag.m_129297_(name));
            }
            tag.m_128365_("TerminalWhitelist", whitelistTag);
        }
        if (this.alertCenter != null) {
            tag.m_128379_("HasAlertCenter", true);
            tag.m_128347_("AlertX", this.alertCenter.f_82479_);
            tag.m_128347_("AlertY", this.alertCenter.f_82480_);
            tag.m_128347_("AlertZ", this.alertCenter.f_82481_);
        }
        if (this.alertCenterOffset != null) {
            tag.m_128379_("HasAlertCenterOffset", true);
            tag.m_128347_("AlertOffsetX", this.alertCenterOffset.f_82479_);
            tag.m_128347_("AlertOffsetY", this.alertCenterOffset.f_82480_);
            tag.m_128347_("AlertOffsetZ", this.alertCenterOffset.f_82481_);
        }
        if (this.lastWorldCenter != null) {
            tag.m_128379_("HasLastWorldCenter", true);
            tag.m_128347_("LastWorldX", this.lastWorldCenter.f_82479_);
            tag.m_128347_("LastWorldY", this.lastWorldCenter.f_82480_);
            tag.m_128347_("LastWorldZ", this.lastWorldCenter.f_82481_);
        }
    }

    /**
     * Used for disk, client sync and RadarSavedData snapshots alike. Missing numeric and string
     * keys keep the current values, while missing booleans become false.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("NetworkId")) {
            this.networkId = tag.m_128461_("NetworkId");
        } else {
            // Without NetworkId an integer Channel entry is read; if that is missing too, the id
            // becomes "0".
            this.networkId = String.valueOf(tag.m_128451_("Channel"));
        }
        if (tag.m_128441_("ScanRadius")) this.scanRadius = tag.m_128451_("ScanRadius");
        this.damageOnlyWarhead = tag.m_128471_("DamageOnlyWarhead");
        this.alertEnabled = tag.m_128471_("AlertEnabled");
        this.alertAutoLaunch = tag.m_128471_("AlertAutoLaunch");
        this.alertBlacklist = tag.m_128471_("AlertBlacklist");
        this.alertPowered = tag.m_128471_("AlertPowered");
        this.alertUseRadarCenter = tag.m_128471_("AlertUseRadarCenter");
        this.alertIgnoreTamedPets = tag.m_128471_("AlertIgnoreTamedPets");
        if (tag.m_128441_("AlertRadius")) this.alertRadius = tag.m_128451_("AlertRadius");
        // 0 significa raio de aviso automático
        this.alertWarningRadius = tag.m_128441_("AlertWarningRadius") && tag.m_128451_("AlertWarningRadius") > 0
                ? Math.max(alertRadius, tag.m_128451_("AlertWarningRadius"))
                : 0;
        if (tag.m_128441_("AlertFilter")) this.alertFilter = tag.m_128461_("AlertFilter");
        if (tag.m_128441_("AlertLaunchDelaySeconds")) this.alertLaunchDelaySeconds = tag.m_128451_("AlertLaunchDelaySeconds");
        if (tag.m_128441_("RadarDefenseRadius")) this.radarDefenseRadius = tag.m_128451_("RadarDefenseRadius");
        // Battery id is kept at 1 or above.
        if (tag.m_128441_("AlertBatteryId")) this.alertBatteryId = Math.max(1, tag.m_128451_("AlertBatteryId"));
        if (tag.m_128441_("AlertWarningMessage")) this.alertWarningMessage = cleanAlertMessage(tag.m_128461_("AlertWarningMessage"), "ESPACO PROTEGIDO PROXIMO - AFASTE-SE");
        if (tag.m_128441_("AlertInsideMessage")) this.alertInsideMessage = cleanAlertMessage(tag.m_128461_("AlertInsideMessage"), "VOCE ENTROU EM ESPACO RESTRITO - SAIA EM {seconds}s");
        // A tag without an owner also empties the whitelist.
        if (tag.m_128403_("TerminalOwner")) {
            this.terminalOwner = tag.m_128342_("TerminalOwner");
            this.terminalOwnerName = tag.m_128461_("TerminalOwnerName");
            this.terminalWhitelistNames.clear();
            if (tag.m_128425_("TerminalWhitelist", Tag.TAG_LIST)) {
                ListTag whitelistTag = tag.m_128437_("TerminalWhitelist", Tag.TAG_STRING);
                for (int i = 0; i < whitelistTag.size(); i++) {
                    String name = normalizePlayerName(whitelistTag.m_128778_(i));
                    if (!name.isBlank()) this.terminalWhitelistNames.add(name);
                }
            }
        } else {
            this.terminalOwner = null;
            this.terminalOwnerName = "";
            this.terminalWhitelistNames.clear();
        }
        if (tag.m_128471_("HasAlertCenter")) {
            this.alertCenter = new Vec3(tag.m_128459_("AlertX"), tag.m_128459_("AlertY"), tag.m_128459_("AlertZ"));
        } else {
            this.alertCenter = null;
        }
        if (tag.m_128471_("HasLastWorldCenter")) {
            Vec3 loadedWorldCenter = new Vec3(tag.m_128459_("LastWorldX"), tag.m_128459_("LastWorldY"), tag.m_128459_("LastWorldZ"));
            // A shipyard-space center is discarded so it never becomes a fallback.
            this.lastWorldCenter = VsCompat.isLikelyShipyardPosition(this.f_58857_, loadedWorldCenter) ? null : loadedWorldCenter;
        } else {
            this.lastWorldCenter = null;
        }
        if (tag.m_128471_("HasAlertCenterOffset")) {
            this.alertCenterOffset = new Vec3(tag.m_128459_("AlertOffsetX"), tag.m_128459_("AlertOffsetY"), tag.m_128459_("AlertOffsetZ"));
        } else {
            // Without a saved offset, one is derived from the fixed center and the last world
            // center when both exist.
            this.alertCenterOffset = this.alertCenter != null && this.lastWorldCenter != null ? this.alertCenter.m_82546_(this.lastWorldCenter) : null;
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.guidedmissiles.radar");
    }

    /**
     * The update tag is the full saved tag, so clients receive every setting, the owner and
     * whitelist included.
     */
    @Override
    public CompoundTag m_5995_() {
        return this.m_187482_();
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net,
                             ClientboundBlockEntityDataPacket pkt) {
        // Loads the packet's tag only when one is present.
        if (pkt.m_131708_() != null) this.m_142466_(pkt.m_131708_());
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new RadarMenu(containerId, playerInventory, this);
    }

    /**
     * Trims and lower-cases in the root locale; null becomes empty.
     */
    private static String normalizePlayerName(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * Outcome of a whitelist edit: whether it was applied, and a message for the player.
     */
    public record AccessListResult(boolean success, String message) {}
}
