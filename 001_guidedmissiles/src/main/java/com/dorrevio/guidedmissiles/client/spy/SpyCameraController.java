/*
 * Runs a client-side overhead camera that orbits a chosen target while the local player's body is
 * held at its starting spot, and lets the viewer arm and fire missiles, switch batteries and abort
 * from that view. start saves the player's state and installs a camera entity, tick advances the
 * session one step (resolve the target, ease the camera toward an orbit point, read keys), and
 * stop undoes it all. All state is static, so only one camera session exists at a time. Server
 * replies arrive through acceptServerSurfaceTarget and acceptDroneEntities, which supply a safe
 * camera height, a corrected target point and a list of nearby entities drawn as outlines and
 * ghost copies. handleScroll, applySpyZoom, renderHud and renderThermalWorld are input and render
 * hooks that change nothing while no session is active.
 */
package com.dorrevio.guidedmissiles.client.spy;

import com.dorrevio.guidedmissiles.client.gui.RadarMissileTelemetry;
import com.dorrevio.guidedmissiles.client.sound.DroneCameraSoundInstance;
import com.dorrevio.guidedmissiles.client.sound.TacticalUiSoundPlayer;
import com.dorrevio.guidedmissiles.network.AbortMissilesPacket;
import com.dorrevio.guidedmissiles.network.DroneEntitySyncPacket;
import com.dorrevio.guidedmissiles.network.DroneTargetRequestPacket;
import com.dorrevio.guidedmissiles.network.LaunchMissilePacket;
import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.network.SpyCameraChunkPacket;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpyCameraController {
    /**
     * Reach of both look raycasts, for locking a target in lockOntoLookTarget and for aiming a
     * free-look launch; a miss resolves to the point this far along the look vector.
     */
    private static final double RAYCAST_DISTANCE = 620.0D;
    private static final double FIXED_CAMERA_GROUND_CLEARANCE = 42.0D;
    /**
     * Lowest camera height used when the column under the camera is not available;
     * placeCameraAboveGround may raise it further from the player or focus height.
     */
    private static final double UNKNOWN_TERRAIN_SAFE_Y = 96.0D;
    /**
     * Radians added to orbitAngle per tick; at 0.0018 a full circle takes about 2π / 0.0018 ≈ 3491
     * ticks.
     */
    private static final double FIXED_ORBIT_SPEED = 0.0018D;
    private static final double FREE_LOOK_ORBIT_SPEED = 0.0022D;
    /**
     * Per-tick lerp fractions: the FIXED values give a slow, steady drift around a locked target
     * and the FREE_LOOK values follow faster. The max travel steps cap camera movement per tick,
     * in blocks.
     */
    private static final double FIXED_FOCUS_BLEND = 0.075D;
    private static final double FREE_LOOK_FOCUS_BLEND = 0.12D;
    private static final double FIXED_POSITION_BLEND = 0.035D;
    private static final double FREE_LOOK_POSITION_BLEND = 0.075D;
    private static final double FIXED_MAX_TRAVEL_STEP = 5.2D;
    private static final double FREE_LOOK_MAX_TRAVEL_STEP = 7.0D;
    private static final float FIXED_ROTATION_BLEND = 0.075F;
    private static final float FREE_LOOK_ROTATION_BLEND = 0.38F;

    /**
     * Source of client-only entity ids for the camera and the ghosts; each allocation takes the
     * next lower value, so they get distinct ids.
     */
    private static int nextCameraEntityId = -900_000;
    private static SpyCameraEntity cameraEntity;
    private static CameraType previousCameraType;
    private static UUID targetId;
    private static Vec3 fallbackTarget;
    private static BlockPos sourceRadarPos;
    private static String targetLabel;
    private static String networkId;
    /**
     * batteryIds holds at most one id, the battery launches go to; availableBatteryIds is the
     * sorted, de-duplicated pool R cycles through, and selectedBatteryIndex points into it.
     */
    private static int[] batteryIds = new int[0];
    private static int[] availableBatteryIds = new int[0];
    private static int selectedBatteryIndex;
    /**
     * Sent with each launch; the HUD shows it as DAMAGE or BLOCK.
     */
    private static boolean damageOnlyWarheadMode = true;
    private static CameraMode cameraMode = CameraMode.FIXED_ORBIT;
    /**
     * Orbit geometry around the target: the angle is in radians in the x-z plane, radius and
     * height are in blocks.
     */
    private static double orbitAngle;
    private static double orbitRadius = 58.0D;
    private static double orbitHeight = 38.0D;
    /**
     * Smoothed state carried between ticks; a null position or focus makes the next tick snap
     * straight to the desired value instead of blending.
     */
    private static Vec3 smoothedCameraPos;
    private static Vec3 smoothedFocusPos;
    private static float smoothedYaw;
    private static float smoothedPitch;
    /**
     * Minimum camera Y reported by the server; NaN means no report yet, and placeCameraAboveGround
     * ignores it until it is finite.
     */
    private static double serverSafeCameraY = Double.NaN;
    /**
     * Key state from the previous tick, used for edge detection so each press acts once however
     * long the key is held.
     */
    private static boolean previousAttackDown;
    private static boolean previousUseDown;
    private static boolean previousModeDown;
    private static boolean previousCycleBatteryDown;
    private static boolean previousAbortDown;
    /**
     * True when the target is a bare world point from a raycast rather than an entity; such points
     * are not snapped to the surface or replaced by server answers.
     */
    private static boolean exactPointTarget;
    /**
     * Tick counters: launchCooldown blocks clicks after a launch, and confirmLaunchTicks is the
     * window in which a second click fires.
     */
    private static int launchCooldown;
    private static int confirmLaunchTicks;
    /**
     * Zoom as a field-of-view factor in 0.16..1.0; the smoothed value eases toward the target one
     * each tick.
     */
    private static float targetZoomMultiplier = 1.0F;
    private static float smoothedZoomMultiplier = 1.0F;
    /**
     * Chunk requests are resent when the focus crosses into another chunk or every 60 ticks.
     */
    private static int chunkSyncCooldown;
    private static BlockPos lastChunkSyncCenter;
    /**
     * Player position and no-physics flag captured by start and put back by stop.
     */
    private static Vec3 anchoredPlayerPos;
    private static boolean anchoredPlayerNoPhysics;
    private static DroneCameraSoundInstance droneCameraSound;
    /**
     * Latest entity list from the server and the wall-clock time it arrived; a list older than
     * 2500 ms is dropped.
     */
    private static List<DroneEntitySyncPacket.DroneEntityData> droneEntities = List.of();
    private static long lastDroneEntitySyncMs;
    /**
     * Maps each server entity UUID to its ghost's client-only id; the set holds the ids actually
     * added to the level, and those are what cleanup discards.
     */
    private static final Map<UUID, Integer> droneGhostEntityIds = new HashMap<>();
    private static final Set<Integer> droneGhostEntityIdSet = new HashSet<>();

    private SpyCameraController() {
    }

    public static void start(
            BlockPos radarPos,
            String network,
            UUID id,
            Vec3 fallback,
            String label,
            int[] selectedBatteryIds,
            int[] allBatteryIds,
            boolean damageOnlyWarhead
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Clears any previous session, so the fields below start from reset values and an old
        // camera entity is removed.
        stop();

        targetId = id;
        fallbackTarget = fallback;
        sourceRadarPos = radarPos == null ? null : radarPos.m_7949_();
        targetLabel = label == null || label.isBlank() ? "Target" : label;
        networkId = network == null || network.isBlank() ? "1" : network;
        damageOnlyWarheadMode = damageOnlyWarhead;
        anchoredPlayerPos = minecraft.f_91074_.m_20182_();
        anchoredPlayerNoPhysics = minecraft.f_91074_.f_19794_;
        // The full list is the pool for R cycling; when it yields nothing, the selected ids become
        // the pool instead.
        availableBatteryIds = normalizeBatteryIds(allBatteryIds);
        if (availableBatteryIds.length == 0) {
            availableBatteryIds = normalizeBatteryIds(selectedBatteryIds);
        }
        selectInitialBattery(selectedBatteryIds);
        exactPointTarget = false;
        cameraMode = CameraMode.FIXED_ORBIT;
        // Converts the player's yaw to radians and turns it a quarter circle: yaw 0 gives π/2, so
        // the offset in tick is (0, 0, 58) and the camera starts 58 blocks toward +z of the
        // target.
        orbitAngle = (minecraft.f_91074_.m_146908_() + 90.0F) * 0.017453292F;
        orbitRadius = 58.0D;
        orbitHeight = 38.0D;
        smoothedCameraPos = null;
        smoothedFocusPos = null;
        smoothedYaw = minecraft.f_91074_.m_146908_();
        smoothedPitch = 45.0F;
        serverSafeCameraY = Double.NaN;
        launchCooldown = 0;
        confirmLaunchTicks = 0;
        targetZoomMultiplier = 1.0F;
        smoothedZoomMultiplier = 1.0F;
        chunkSyncCooldown = 0;
        lastChunkSyncCenter = null;
        droneEntities = List.of();
        lastDroneEntitySyncMs = 0L;
        removeDroneGhostEntities(minecraft);
        // Marked as held so that a mouse button or key still down from opening the camera does not
        // count as a fresh press on the first tick.
        previousAttackDown = true;
        previousUseDown = true;
        previousModeDown = true;
        previousCycleBatteryDown = true;
        previousAbortDown = true;
        previousCameraType = minecraft.f_91066_.m_92176_();

        // The camera entity gets a fresh negative id and is added to the client level before the
        // view switches to it; first person is forced and any open screen is closed.
        cameraEntity = new SpyCameraEntity(minecraft.f_91073_);
        cameraEntity.m_20234_(nextCameraEntityId--);
        minecraft.f_91073_.m_104627_(cameraEntity.m_19879_(), cameraEntity);
        minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        minecraft.m_91118_(cameraEntity);
        minecraft.m_91152_(null);
        playDroneCameraSound(minecraft);
        // Asks the server for a corrected target point and a safe camera height; the answer comes
        // back through acceptServerSurfaceTarget.
        requestServerSurfaceTarget();
        // Pins the player at the saved spot at once, before the first tick runs.
        holdPlayerAtAnchor(minecraft.f_91074_);
    }

    public static void stop() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Sound, chunk release and ghost cleanup run even without an active session, since start
        // calls stop every time; the player restore below needs both a camera entity and a player.
        TacticalUiSoundPlayer.stopActive();
        stopDroneCameraSound();
        releaseDroneChunks();
        if (cameraEntity != null && minecraft.f_91074_ != null) {
            // Player state is restored before the view goes back to the player.
            restoreAnchoredPlayerState(minecraft.f_91074_);
            restoreClientView(minecraft, minecraft.f_91074_);
            minecraft.m_91118_(minecraft.f_91074_);
            if (previousCameraType != null) {
                minecraft.f_91066_.m_92157_(previousCameraType);
            }
            if (minecraft.f_91073_ != null) {
                minecraft.f_91073_.m_171642_(cameraEntity.m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }

        // Every field is reset whether or not a camera existed, which turns isActive false.
        cameraEntity = null;
        previousCameraType = null;
        targetId = null;
        fallbackTarget = null;
        sourceRadarPos = null;
        targetLabel = null;
        networkId = null;
        batteryIds = new int[0];
        availableBatteryIds = new int[0];
        selectedBatteryIndex = 0;
        damageOnlyWarheadMode = true;
        previousAttackDown = false;
        previousUseDown = false;
        previousModeDown = false;
        previousCycleBatteryDown = false;
        previousAbortDown = false;
        exactPointTarget = false;
        smoothedCameraPos = null;
        smoothedFocusPos = null;
        serverSafeCameraY = Double.NaN;
        confirmLaunchTicks = 0;
        targetZoomMultiplier = 1.0F;
        smoothedZoomMultiplier = 1.0F;
        chunkSyncCooldown = 0;
        lastChunkSyncCenter = null;
        anchoredPlayerPos = null;
        anchoredPlayerNoPhysics = false;
        droneEntities = List.of();
        lastDroneEntitySyncMs = 0L;
        removeDroneGhostEntities(minecraft);
    }

    public static boolean isActive() {
        return cameraEntity != null;
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (cameraEntity == null) {
            return;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            stop();
            return;
        }

        // Re-applied each tick, putting position and motion back to the anchor.
        holdPlayerAtAnchor(minecraft.f_91074_);
        Vec3 target = resolveTarget(minecraft);
        // A null target ends the session; this happens when the entity isn't found and no fallback
        // point was ever set.
        if (target == null) {
            stop();
            return;
        }

        // Puts the view back on the camera if something else changed it.
        if (minecraft.m_91288_() != cameraEntity) {
            minecraft.m_91118_(cameraEntity);
        }
        playDroneCameraSound(minecraft);
        pruneStaleDroneEntities(minecraft);

        handleModeControls(minecraft);
        if (launchCooldown > 0) {
            launchCooldown--;
        }
        if (confirmLaunchTicks > 0) {
            confirmLaunchTicks--;
        }
        // Eases zoom 18% of the way each tick: from 1.0 toward 0.5 the first tick gives 0.91.
        smoothedZoomMultiplier = Mth.m_14179_(0.18F, smoothedZoomMultiplier, targetZoomMultiplier);

        if (cameraMode == CameraMode.FIXED_ORBIT) {
            // In fixed mode the orbit turns on its own and the height follows the radius: 58 ×
            // 0.62 = 35.96, inside 28..72. Free-look drift and height are handled in
            // handleModeControls.
            orbitAngle += FIXED_ORBIT_SPEED;

            orbitHeight = Mth.m_14008_(orbitRadius * 0.62D, 28.0D, 72.0D);
        }

        Vec3 horizontalOffset = new Vec3(Math.cos(orbitAngle) * orbitRadius, 0.0D, Math.sin(orbitAngle) * orbitRadius);
        // Fixed mode keeps 42 blocks above ground; free look uses orbitHeight clamped to 24..160,
        // although its keys allow values down to 18.
        double clearance = cameraMode == CameraMode.FIXED_ORBIT ? FIXED_CAMERA_GROUND_CLEARANCE : Mth.m_14008_(orbitHeight, 24.0D, 160.0D);
        Vec3 desiredCameraPos = placeCameraAboveGround(minecraft, target.m_82549_(horizontalOffset), target, clearance);
        boolean hadSmoothedCamera = smoothedCameraPos != null;

        double focusBlend = cameraMode == CameraMode.FIXED_ORBIT ? FIXED_FOCUS_BLEND : FREE_LOOK_FOCUS_BLEND;
        // Focus and camera position both ease toward their targets; the first tick after a reset
        // snaps to them.
        smoothedFocusPos = smoothedFocusPos == null ? target : smoothedFocusPos.m_165921_(target, focusBlend);

        double positionBlend = cameraMode == CameraMode.FIXED_ORBIT ? FIXED_POSITION_BLEND : FREE_LOOK_POSITION_BLEND;
        double maxTravelStep = cameraMode == CameraMode.FIXED_ORBIT ? FIXED_MAX_TRAVEL_STEP : FREE_LOOK_MAX_TRAVEL_STEP;
        // moveTowardLikeAircraft caps each tick's travel, so large jumps such as a new lock become
        // a steady glide.
        smoothedCameraPos = smoothedCameraPos == null
                ? desiredCameraPos
                : moveTowardLikeAircraft(smoothedCameraPos, desiredCameraPos, positionBlend, maxTravelStep);

        Vec3 direction = smoothedFocusPos.m_82546_(smoothedCameraPos);
        float desiredYaw;
        float desiredPitch;
        if (cameraMode == CameraMode.FREE_LOOK_ORBIT && minecraft.f_91074_ != null) {
            // In free look the (anchored) player's rotation drives the camera
            desiredYaw = minecraft.f_91074_.m_146908_();
            desiredPitch = minecraft.f_91074_.m_146909_();
        } else {
            // Yaw is atan2(z, x) in degrees minus 90, so a direction of (0, 0, 1) gives 90 − 90 =
            // 0. Pitch is the negated elevation angle, so looking along (0, −1, 1) gives pitch 45.
            desiredYaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
            desiredPitch = (float) -(Mth.m_14136_(direction.f_82480_, Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_)) * 57.2957763671875D);
        }
        float rotationBlend = cameraMode == CameraMode.FIXED_ORBIT ? FIXED_ROTATION_BLEND : FREE_LOOK_ROTATION_BLEND;
        // Yaw blends by the wrapped angle difference so it turns the short way across ±180.
        smoothedYaw = lerpAngle(smoothedYaw, desiredYaw, rotationBlend);
        smoothedPitch = Mth.m_14179_(rotationBlend, smoothedPitch, desiredPitch);

        // The previous-position and previous-rotation fields get the entity's values from before
        // this tick, so frames between ticks blend from the old pose to the new one; on the first
        // tick after a reset they equal the new values, avoiding a sweep from a stale pose.
        Vec3 previousCameraPos = hadSmoothedCamera ? cameraEntity.m_20182_() : smoothedCameraPos;
        float previousYaw = hadSmoothedCamera ? cameraEntity.m_146908_() : smoothedYaw;
        float previousPitch = hadSmoothedCamera ? cameraEntity.m_146909_() : smoothedPitch;
        cameraEntity.f_19854_ = previousCameraPos.f_82479_;
        cameraEntity.f_19855_ = previousCameraPos.f_82480_;
        cameraEntity.f_19856_ = previousCameraPos.f_82481_;
        cameraEntity.f_19859_ = previousYaw;
        cameraEntity.f_19860_ = previousPitch;
        cameraEntity.m_146884_(smoothedCameraPos);
        cameraEntity.m_146922_(smoothedYaw);
        cameraEntity.m_146926_(smoothedPitch);
        // Velocity is zeroed so only these assignments move the entity.
        cameraEntity.m_20256_(Vec3.f_82478_);
        // Chunk requests center on the target, not on the camera.
        syncDroneChunks(minecraft, target);

        boolean attackDown = minecraft.f_91066_.f_92096_.m_90857_();
        boolean useDown = minecraft.f_91066_.f_92095_.m_90857_();
        // Left click arms or fires only on a fresh press and once launchCooldown has run out;
        // right click ends the session. Both are read after the camera update.
        if (attackDown && !previousAttackDown && launchCooldown <= 0) {
            requestOrConfirmLaunch();
        }
        if (useDown && !previousUseDown) {
            stop();
        }
        previousAttackDown = attackDown;
        previousUseDown = useDown;
    }

    /**
     * Each scroll unit lowers the zoom factor by 0.09 within 0.16..1.0: one step from 1.0 gives
     * 0.91, shown on the HUD as round(100 / 0.91) = 110%, and the 0.16 limit shows 625%. Scrolling
     * also cancels a pending launch confirmation; the return value says whether the scroll was
     * handled.
     */
    public static boolean handleScroll(double delta) {
        if (!isActive()) {
            return false;
        }

        targetZoomMultiplier = Mth.m_14036_(targetZoomMultiplier - (float) delta * 0.09F, 0.16F, 1.0F);
        confirmLaunchTicks = 0;
        return true;
    }

    /**
     * Multiplies the field of view by the smoothed zoom factor, so a smaller factor narrows the
     * view: 70 × 0.5 = 35.
     */
    public static double applySpyZoom(double fov) {
        return isActive() ? fov * smoothedZoomMultiplier : fov;
    }

    /**
     * Draws a crosshair and ring at the screen center and a fixed info panel at the top left. The
     * fire hint reads ARM before the first click, CONFIRM during the 70-tick window, and a
     * disabled note when no battery is selected.
     */
    public static void renderHud(GuiGraphics graphics) {
        if (!isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        int centerX = width / 2;
        int centerY = height / 2;

        graphics.m_280509_(centerX - 22, centerY, centerX - 5, centerY + 1, 0xA8FFD24A);
        graphics.m_280509_(centerX + 5, centerY, centerX + 22, centerY + 1, 0xA8FFD24A);
        graphics.m_280509_(centerX, centerY - 22, centerX + 1, centerY - 5, 0xA8FFD24A);
        graphics.m_280509_(centerX, centerY + 5, centerX + 1, centerY + 22, 0xA8FFD24A);
        graphics.m_280637_(centerX - 34, centerY - 34, 68, 68, 0x88FFD24A);

        graphics.m_280509_(12, 12, 300, 104, 0xA0050818);
        graphics.m_280637_(12, 12, 288, 92, 0xCCFFD24A);
        graphics.m_280056_(minecraft.f_91062_, "TACTICAL DRONE CAMERA", 20, 20, 0xFFFFD24A, true);
        graphics.m_280056_(minecraft.f_91062_, "Target: " + targetLabel, 20, 32, 0xFFFFFFFF, false);
        String warheadLabel = damageOnlyWarheadMode ? "DAMAGE" : "BLOCK";
        String fireHint = batteryIds.length == 0
                ? "LMB fire disabled: no battery"
                : confirmLaunchTicks > 0 ? "LMB CONFIRM " + warheadLabel : "LMB ARM " + warheadLabel;
        graphics.m_280056_(minecraft.f_91062_, fireHint + "  |  RMB exit  |  Scroll zoom", 20, 44,
                confirmLaunchTicks > 0 ? 0xFFFF6E4A : 0xFFB8CEDC, false);
        graphics.m_280056_(minecraft.f_91062_, "C " + (cameraMode == CameraMode.FIXED_ORBIT ? "free look" : "lock sight") + "  |  Zoom "
                + Math.round(100.0F / smoothedZoomMultiplier) + "%", 20, 56, 0xFFB8CEDC, false);
        // ETA comes from the shared telemetry; a negative value is drawn in the dim color.
        int impactTicks = RadarMissileTelemetry.nearestImpactTicks();
        graphics.m_280056_(minecraft.f_91062_, "Missile ETA: " + RadarMissileTelemetry.formatEta(impactTicks), 20, 68,
                impactTicks >= 0 ? 0xFFFFD857 : 0xFF71868C, false);
        graphics.m_280056_(minecraft.f_91062_, "Battery: " + currentBatteryLabel() + "  |  Warhead: " + warheadLabel + "  |  R switch  |  X abort", 20, 80, 0xFFB8CEDC, false);
        if (cameraMode == CameraMode.FREE_LOOK_ORBIT) {
            graphics.m_280056_(minecraft.f_91062_, "Mouse look 360  |  Space/Shift height", 20, 92, 0xFF8CA6B8, false);
        }
    }

    /**
     * Outlines each synced entity as a box in world space. The pose is shifted by the negated
     * camera position so boxes can use world coordinates, and depth testing is off so outlines
     * show through terrain. A list more than 2500 ms old is dropped along with the ghosts instead
     * of being drawn.
     */
    public static void renderThermalWorld(PoseStack poseStack, Vec3 cameraPos) {
        if (!isActive() || droneEntities.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (System.currentTimeMillis() - lastDroneEntitySyncMs > 2500L) {
            droneEntities = List.of();
            removeDroneGhostEntities(minecraft);
            return;
        }

        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        RenderSystem.disableDepthTest();
        for (DroneEntitySyncPacket.DroneEntityData entity : droneEntities) {
            // Colors are chosen by kind: 1 and 2 each get their own, any other value gets the
            // third.
            float r = entity.kind() == 1 ? 0.20F : entity.kind() == 2 ? 1.00F : 0.25F;
            float g = entity.kind() == 1 ? 0.65F : entity.kind() == 2 ? 0.22F : 1.00F;
            float b = entity.kind() == 1 ? 1.00F : entity.kind() == 2 ? 0.16F : 0.42F;
            // Half-width is half the entity width plus 0.12, at least 0.25, so width 0.6 gives
            // 0.42; box height is at least 0.9.
            double half = Math.max(0.25D, entity.width() * 0.5D + 0.12D);
            AABB box = new AABB(
                    entity.x() - half,
                    entity.y(),
                    entity.z() - half,
                    entity.x() + half,
                    entity.y() + Math.max(0.9D, entity.height()),
                    entity.z() + half
            );
            LevelRenderer.m_109646_(poseStack, buffer.m_6299_(RenderType.m_110504_()), box, r, g, b, 0.92F);
        }
        // The batch is flushed before depth testing is turned back on, so the boxes are drawn with
        // it off.
        buffer.m_109912_(RenderType.m_110504_());
        RenderSystem.enableDepthTest();
        poseStack.m_85849_();
    }

    /**
     * Replaces the list with a copy (null or empty become an empty list), stamps the arrival time,
     * then updates the ghosts to match.
     */
    public static void acceptDroneEntities(List<DroneEntitySyncPacket.DroneEntityData> entities) {
        droneEntities = entities == null || entities.isEmpty() ? List.of() : new ArrayList<>(entities);
        lastDroneEntitySyncMs = System.currentTimeMillis();
        syncDroneGhostEntities();
    }

    /**
     * For each entry with a type id, finds or creates a client-only ghost under a stable id for
     * its UUID and moves it to the reported pose; ghosts whose UUID is absent from the list are
     * discarded. Needs an active session and a level.
     */
    private static void syncDroneGhostEntities() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!isActive() || minecraft.f_91073_ == null) {
            return;
        }

        Set<UUID> seen = new HashSet<>();
        for (DroneEntitySyncPacket.DroneEntityData data : droneEntities) {
            seen.add(data.id());
            if (data.typeId() == null || data.typeId().isBlank()) {
                continue;
            }
            // The same server UUID keeps its ghost id across syncs; new ones come from the shared
            // downward counter.
            int ghostId = droneGhostEntityIds.computeIfAbsent(data.id(), ignored -> nextCameraEntityId--);
            Entity entity = minecraft.f_91073_.m_6815_(ghostId);
            if (entity == null) {
                entity = createDroneGhostEntity(minecraft, data);
                if (entity == null) {
                    continue;
                }
                entity.m_20234_(ghostId);
                entity.m_20225_(true);
                entity.m_20242_(true);
                minecraft.f_91073_.m_104627_(ghostId, entity);
                droneGhostEntityIdSet.add(ghostId);
            }

            // The old position becomes the previous position before the move, so the ghost glides
            // between updates rather than jumping.
            entity.f_19854_ = entity.m_20185_();
            entity.f_19855_ = entity.m_20186_();
            entity.f_19856_ = entity.m_20189_();
            entity.m_6034_(data.x(), data.y(), data.z());
            entity.m_146922_(data.yRot());
            entity.m_146926_(data.xRot());
            entity.f_19859_ = data.yRot();
            entity.f_19860_ = data.xRot();
            // Living ghosts get four further rotation fields set to the reported yaw as well.
            if (entity instanceof LivingEntity living) {
                living.f_20883_ = data.yRot();
                living.f_20884_ = data.yRot();
                living.f_20885_ = data.yRot();
                living.f_20886_ = data.yRot();
            }
        }

        // Entries missing from this sync are removed from the map and discarded from the level.
        droneGhostEntityIds.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                return false;
            }
            removeDroneGhostEntity(minecraft, entry.getValue());
            return true;
        });
    }

    /**
     * Looks up the type id in the entity type registry; an unparseable or unknown id gives null
     * and the entry is skipped. Player types become a RemotePlayer with a profile built from the
     * UUID and a cleaned name; other types are created from their type and given the server UUID.
     */
    private static Entity createDroneGhostEntity(Minecraft minecraft, DroneEntitySyncPacket.DroneEntityData data) {
        ResourceLocation key = ResourceLocation.m_135820_(data.typeId());
        if (key == null) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(key).orElse(null);
        if (type == null) {
            return null;
        }
        if (type == EntityType.f_20532_) {
            return new RemotePlayer(minecraft.f_91073_, new GameProfile(data.id(), dronePlayerName(data.name())));
        }
        Entity ghost = type.m_20615_(minecraft.f_91073_);
        if (ghost != null) {
            ghost.m_20084_(data.id());
        }
        return ghost;
    }

    /**
     * Replaces each character outside letters, digits and underscore with an underscore, falls
     * back to "Player" when the result is blank, and cuts to 16 characters: "ab c!" becomes
     * "ab_c_".
     */
    private static String dronePlayerName(String name) {
        String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        if (clean.isBlank()) {
            clean = "Player";
        }
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    /**
     * Runs from tick so the list also expires without a render pass; the 2500 ms limit matches
     * renderThermalWorld.
     */
    private static void pruneStaleDroneEntities(Minecraft minecraft) {
        if (droneEntities.isEmpty()) {
            return;
        }
        if (System.currentTimeMillis() - lastDroneEntitySyncMs <= 2500L) {
            return;
        }
        droneEntities = List.of();
        removeDroneGhostEntities(minecraft);
    }

    /**
     * Iterates over a copy of the id set, then clears both collections; without a level only the
     * bookkeeping is cleared.
     */
    private static void removeDroneGhostEntities(Minecraft minecraft) {
        if (minecraft.f_91073_ != null) {
            for (int entityId : new HashSet<>(droneGhostEntityIdSet)) {
                minecraft.f_91073_.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
            }
        }
        droneGhostEntityIdSet.clear();
        droneGhostEntityIds.clear();
    }

    /**
     * Only the id set is updated here; the caller removes the map entry through its own iterator.
     */
    private static void removeDroneGhostEntity(Minecraft minecraft, int entityId) {
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.m_171642_(entityId, Entity.RemovalReason.DISCARDED);
        }
        droneGhostEntityIdSet.remove(entityId);
    }

    /**
     * Reads C, R and X straight from the window, ignores them while a screen is open, and acts on
     * fresh presses only. C in fixed mode switches to free look and copies the smoothed rotation
     * into the player, since free look takes its rotation from the player; in free look it tries a
     * lock where the view points and returns to fixed mode only if that succeeds. Each C press
     * cancels a pending confirmation.
     */
    private static void handleModeControls(Minecraft minecraft) {
        long window = minecraft.m_91268_().m_85439_();
        // GLFW key codes: 67 = C, 82 = R, 88 = X
        boolean screenOpen = minecraft.f_91080_ != null;
        boolean modeDown = !screenOpen && InputConstants.m_84830_(window, 67);
        boolean cycleBatteryDown = !screenOpen && InputConstants.m_84830_(window, 82);
        boolean abortDown = !screenOpen && InputConstants.m_84830_(window, 88);
        if (modeDown && !previousModeDown) {
            if (cameraMode == CameraMode.FIXED_ORBIT) {
                cameraMode = CameraMode.FREE_LOOK_ORBIT;
                minecraft.f_91074_.m_146922_(smoothedYaw);
                minecraft.f_91074_.m_146926_(smoothedPitch);
            } else if (lockOntoLookTarget(minecraft)) {
                cameraMode = CameraMode.FIXED_ORBIT;
            }
            confirmLaunchTicks = 0;
        }
        if (cycleBatteryDown && !previousCycleBatteryDown) {
            cycleBattery();
        }
        if (abortDown && !previousAbortDown) {
            abortActiveMissiles();
        }
        previousModeDown = modeDown;
        previousCycleBatteryDown = cycleBatteryDown;
        previousAbortDown = abortDown;

        // Free look drifts at its own orbit speed, and the two keys named on the HUD as Space and
        // Shift move orbitHeight one block per tick within 18..160.
        if (cameraMode == CameraMode.FREE_LOOK_ORBIT) {
            orbitAngle += FREE_LOOK_ORBIT_SPEED;
            if (minecraft.f_91066_.f_92089_.m_90857_()) {
                orbitHeight = Mth.m_14008_(orbitHeight + 1.0D, 18.0D, 160.0D);
            }
            if (minecraft.f_91066_.f_92090_.m_90857_()) {
                orbitHeight = Mth.m_14008_(orbitHeight - 1.0D, 18.0D, 160.0D);
            }
        }
    }

    /**
     * Casts up to 620 blocks along the look direction, using the player's rotation in free look
     * because it leads the smoothed camera. A live living entity other than the player whose box,
     * grown by 0.65, is crossed nearer than the block hit wins the lock; otherwise the block hit,
     * or the ray end on a miss, becomes an exact point labelled with rounded coordinates. Returns
     * false only without a camera or level.
     */
    private static boolean lockOntoLookTarget(Minecraft minecraft) {
        if (cameraEntity == null || minecraft.f_91073_ == null) {
            return false;
        }

        Vec3 start = cameraEntity.m_20182_();
        float castYaw = cameraMode == CameraMode.FREE_LOOK_ORBIT && minecraft.f_91074_ != null
                ? minecraft.f_91074_.m_146908_()
                : cameraEntity.m_146908_();
        float castPitch = cameraMode == CameraMode.FREE_LOOK_ORBIT && minecraft.f_91074_ != null
                ? minecraft.f_91074_.m_146909_()
                : cameraEntity.m_146909_();
        Vec3 look = Vec3.m_82498_(castPitch, castYaw).m_82541_();
        Vec3 end = start.m_82549_(look.m_82490_(RAYCAST_DISTANCE));
        HitResult blockHit = minecraft.f_91073_.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                cameraEntity
        ));

        Vec3 blockTarget = blockHit.m_6662_() == HitResult.Type.MISS ? end : blockHit.m_82450_();
        double bestDistanceSqr = start.m_82557_(blockTarget);
        LivingEntity bestEntity = null;

        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof LivingEntity living) || living == minecraft.f_91074_ || !living.m_6084_()) {
                continue;
            }

            Optional<Vec3> hit = living.m_20191_().m_82400_(0.65D).m_82371_(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            double distanceSqr = start.m_82557_(hit.get());
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                bestEntity = living;
            }
        }

        if (bestEntity != null) {
            targetId = bestEntity.m_20148_();
            fallbackTarget = bestEntity.m_20182_().m_82520_(0.0D, bestEntity.m_20206_() * 0.5D, 0.0D);
            targetLabel = bestEntity.m_5446_().getString();
            exactPointTarget = false;
        } else {
            targetId = null;
            fallbackTarget = blockTarget;
            targetLabel = String.format("X %.0f Y %.0f Z %.0f", blockTarget.f_82479_, blockTarget.f_82480_, blockTarget.f_82481_);
            exactPointTarget = true;
        }

        // A new target drops the old server height, realigns the orbit so the camera keeps its
        // bearing, and forces a chunk request next tick; only entity targets ask the server for a
        // surface point.
        serverSafeCameraY = Double.NaN;
        realignOrbitToCurrentCamera();
        lastChunkSyncCenter = null;
        chunkSyncCooldown = 0;
        if (!exactPointTarget) {
            requestServerSurfaceTarget();
        }
        return true;
    }

    /**
     * Sets the orbit angle to the camera's current bearing from the target, so orbiting continues
     * from where the camera already is. Skipped within 3 blocks horizontally (9 squared), where a
     * tiny offset would decide the angle.
     */
    private static void realignOrbitToCurrentCamera() {
        if (cameraEntity == null || fallbackTarget == null) {
            return;
        }

        Vec3 delta = cameraEntity.m_20182_().m_82546_(fallbackTarget);
        double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
        if (horizontalDistanceSqr > 3.0D * 3.0D) {
            orbitAngle = Math.atan2(delta.f_82481_, delta.f_82479_);
        }
    }

    /**
     * Two-step fire: the first click opens a 70-tick window and plays a cue, and a second click
     * inside it launches and starts an 18-tick cooldown. With no battery it only clears the
     * window.
     */
    private static void requestOrConfirmLaunch() {
        if (batteryIds.length == 0) {
            confirmLaunchTicks = 0;
            return;
        }
        if (confirmLaunchTicks > 0) {
            launchFromCamera();
            launchCooldown = 18;
            confirmLaunchTicks = 0;
        } else {
            confirmLaunchTicks = 70;
            TacticalUiSoundPlayer.playTargetSelectedCue();
        }
    }

    /**
     * Advances to the next battery with wraparound: pool {1, 3, 5} at index 2 moves to index 0 and
     * selects battery 1. An empty pool leaves no battery selected.
     */
    private static void cycleBattery() {
        if (availableBatteryIds.length == 0) {
            batteryIds = new int[0];
            confirmLaunchTicks = 0;
            return;
        }
        selectedBatteryIndex = (selectedBatteryIndex + 1) % availableBatteryIds.length;
        batteryIds = new int[] {availableBatteryIds[selectedBatteryIndex]};
        confirmLaunchTicks = 0;
        TacticalUiSoundPlayer.playTargetSelectedCue();
    }

    /**
     * Sends an abort request with no payload and cancels any pending confirmation.
     */
    private static void abortActiveMissiles() {
        ModMessages.sendToServer(new AbortMissilesPacket());
        confirmLaunchTicks = 0;
        TacticalUiSoundPlayer.playAbortCue();
    }

    /**
     * Scans the client level for the target UUID and aims at mid-height of a living entity or at
     * another entity's position, storing the refined result as the fallback. If the entity isn't
     * found, the stored fallback is refined instead: points with no entity are snapped to the
     * surface unless they are exact raycast points.
     */
    private static Vec3 resolveTarget(Minecraft minecraft) {
        if (targetId != null && minecraft.f_91073_ != null) {
            for (Entity entity : minecraft.f_91073_.m_104735_()) {
                if (targetId.equals(entity.m_20148_())) {
                    Vec3 center = entity instanceof LivingEntity living
                            ? living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.5D, 0.0D)
                            : entity.m_20182_();
                    fallbackTarget = refineSurfaceTarget(minecraft, center, false);
                    return fallbackTarget;
                }
            }
        }

        if (targetId == null) {
            if (!exactPointTarget) {
                fallbackTarget = refineSurfaceTarget(minecraft, fallbackTarget, true);
            }
        } else {
            fallbackTarget = refineSurfaceTarget(minecraft, fallbackTarget, false);
        }
        return fallbackTarget;
    }

    /**
     * When the level reports the column present, the surface is the heightmap top ignoring leaves
     * plus 0.35, and the point moves onto it if alwaysSurface is set or it lies at most 3 blocks
     * above: surface 64 gives 64.35, a target at 66 snaps there, one at 80 is kept. Otherwise a
     * point less than 8 blocks above minimum build height is raised to the player's Y, at least
     * 64.
     */
    private static Vec3 refineSurfaceTarget(Minecraft minecraft, Vec3 target, boolean alwaysSurface) {
        if (target == null || minecraft.f_91073_ == null) {
            return target;
        }

        int x = Mth.m_14107_(target.f_82479_);
        int z = Mth.m_14107_(target.f_82481_);
        BlockPos probe = new BlockPos(x, minecraft.f_91073_.m_141937_(), z);
        if (minecraft.f_91073_.m_46805_(probe)) {
            double surfaceY = minecraft.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 0.35D;
            if (alwaysSurface || target.f_82480_ <= surfaceY + 3.0D) {
                return new Vec3(target.f_82479_, surfaceY, target.f_82481_);
            }
        }

        if (target.f_82480_ < minecraft.f_91073_.m_141937_() + 8.0D) {
            double playerY = minecraft.f_91074_ == null ? 64.0D : minecraft.f_91074_.m_20186_();
            return new Vec3(target.f_82479_, Math.max(64.0D, playerY), target.f_82481_);
        }
        return target;
    }

    /**
     * Camera Y is ground under the camera plus clearance when known, otherwise the highest of 96,
     * player Y plus clearance and focus Y plus at least 48: player at 70, focus at 64, clearance
     * 42 gives max(96, 112, 112) = 112. The result then stays at least clearance above the focus
     * and no lower than a received server height.
     */
    private static Vec3 placeCameraAboveGround(Minecraft minecraft, Vec3 horizontalPos, Vec3 focus, double clearance) {
        if (minecraft.f_91073_ == null) {
            return horizontalPos.m_82520_(0.0D, clearance, 0.0D);
        }

        int x = Mth.m_14107_(horizontalPos.f_82479_);
        int z = Mth.m_14107_(horizontalPos.f_82481_);
        BlockPos probe = new BlockPos(x, minecraft.f_91073_.m_141937_(), z);
        double desiredY;
        if (minecraft.f_91073_.m_46805_(probe)) {
            desiredY = minecraft.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + clearance;
        } else {
            double playerSafeY = minecraft.f_91074_ != null
                    ? minecraft.f_91074_.m_20186_() + clearance
                    : UNKNOWN_TERRAIN_SAFE_Y;
            double focusSafeY = focus != null
                    ? focus.f_82480_ + Math.max(clearance, 48.0D)
                    : UNKNOWN_TERRAIN_SAFE_Y;
            desiredY = Math.max(UNKNOWN_TERRAIN_SAFE_Y, Math.max(playerSafeY, focusSafeY));
        }

        if (focus != null) {
            desiredY = Math.max(desiredY, focus.f_82480_ + clearance);
        }
        if (Double.isFinite(serverSafeCameraY)) {
            desiredY = Math.max(desiredY, serverSafeCameraY);
        }

        return new Vec3(horizontalPos.f_82479_, desiredY, horizontalPos.f_82481_);
    }

    /**
     * Drops replies when no session is active or the UUID differs from the current target (both
     * null counts as a match), so an answer about an earlier target changes nothing. For exact
     * points only the safe height is taken; otherwise the point replaces the fallback and a chunk
     * request is forced next tick.
     */
    public static void acceptServerSurfaceTarget(UUID id, Vec3 resolvedTarget, double safeCameraY) {
        if (cameraEntity == null || resolvedTarget == null) {
            return;
        }
        if (targetId != null ? !targetId.equals(id) : id != null) {
            return;
        }
        if (targetId == null && exactPointTarget) {
            serverSafeCameraY = safeCameraY;
            return;
        }

        fallbackTarget = resolvedTarget;
        serverSafeCameraY = safeCameraY;
        lastChunkSyncCenter = null;
        chunkSyncCooldown = 0;
    }

    /**
     * In fixed mode the lock is the target entity with its last point, or the point alone;
     * otherwise it is where the camera's look ray hits within 620 blocks, or the ray end on a
     * miss. One lock is sent with the radar position, network id, selected battery and warhead
     * mode.
     */
    private static void launchFromCamera() {
        if (cameraEntity == null || networkId == null || batteryIds.length == 0) {
            return;
        }

        LaunchMissilePacket.TargetLock lock;
        if (cameraMode == CameraMode.FIXED_ORBIT && targetId != null) {
            lock = new LaunchMissilePacket.TargetLock(targetId, fallbackTarget);
        } else if (cameraMode == CameraMode.FIXED_ORBIT && fallbackTarget != null) {
            lock = new LaunchMissilePacket.TargetLock(null, fallbackTarget);
        } else {
            HitResult hit = cameraEntity.m_19907_(RAYCAST_DISTANCE, 0.0F, false);
            Vec3 target = hit.m_6662_() == HitResult.Type.MISS
                    ? cameraEntity.m_20182_().m_82549_(cameraEntity.m_20154_().m_82490_(RAYCAST_DISTANCE))
                    : hit.m_82450_();
            lock = new LaunchMissilePacket.TargetLock(null, target);
        }

        ModMessages.sendToServer(new LaunchMissilePacket(
                sourceRadarPos,
                networkId,
                List.of(lock),
                batteryIds,
                damageOnlyWarheadMode
        ));
    }

    /**
     * Sends a chunk packet flagged true with the focus block; skipped without a camera or
     * connection.
     */
    private static void syncDroneChunks(Minecraft minecraft, Vec3 focus) {
        if (cameraEntity == null || minecraft.m_91403_() == null) {
            return;
        }

        Vec3 centerPos = focus != null ? focus : cameraEntity.m_20182_();
        BlockPos center = new BlockPos(Mth.m_14107_(centerPos.f_82479_), Mth.m_14107_(centerPos.f_82480_), Mth.m_14107_(centerPos.f_82481_));
        if (chunkSyncCooldown > 0) {
            chunkSyncCooldown--;
        }

        // Chunk columns compare by x and z shifted right 4: x 31 is chunk 1 and x 32 chunk 2, so
        // crossing that line resends at once. Otherwise the decrement above brings the cooldown to
        // zero 60 ticks after the last send.
        boolean changedChunk = lastChunkSyncCenter == null
                || lastChunkSyncCenter.m_123341_() >> 4 != center.m_123341_() >> 4
                || lastChunkSyncCenter.m_123343_() >> 4 != center.m_123343_() >> 4;
        if (!changedChunk && chunkSyncCooldown > 0) {
            return;
        }

        ModMessages.sendToServer(new SpyCameraChunkPacket(true, center));
        lastChunkSyncCenter = center.m_7949_();
        chunkSyncCooldown = 60;
    }

    /**
     * Sends the packet flagged false with the origin position; skipped without a connection.
     */
    private static void releaseDroneChunks() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() == null) {
            return;
        }
        ModMessages.sendToServer(new SpyCameraChunkPacket(false, BlockPos.f_121853_));
    }

    /**
     * Needs a connection and a fallback point; the target UUID may be null for point targets.
     */
    private static void requestServerSurfaceTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_91403_() == null || fallbackTarget == null) {
            return;
        }
        ModMessages.sendToServer(new DroneTargetRequestPacket(targetId, fallbackTarget));
    }

    /**
     * Starts a new sound instance when there is none or the last one reports stopped, so calling
     * this every tick keeps exactly one running.
     */
    private static void playDroneCameraSound(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return;
        }
        if (droneCameraSound == null || droneCameraSound.m_7801_()) {
            droneCameraSound = new DroneCameraSoundInstance();
            minecraft.m_91106_().m_120367_(droneCameraSound);
        }
    }

    /**
     * Asks the instance to stop and forgets it; the next playDroneCameraSound starts a fresh one.
     */
    private static void stopDroneCameraSound() {
        if (droneCameraSound != null) {
            droneCameraSound.requestStop();
            droneCameraSound = null;
        }
    }

    /**
     * Sets no-physics and resets motion, position and previous position to the anchor, so the body
     * neither moves nor appears to slide between frames.
     */
    private static void holdPlayerAtAnchor(LocalPlayer player) {
        if (player == null || anchoredPlayerPos == null) {
            return;
        }

        player.f_19794_ = true;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_6034_(anchoredPlayerPos.f_82479_, anchoredPlayerPos.f_82480_, anchoredPlayerPos.f_82481_);
        player.f_19854_ = anchoredPlayerPos.f_82479_;
        player.f_19855_ = anchoredPlayerPos.f_82480_;
        player.f_19856_ = anchoredPlayerPos.f_82481_;
    }

    /**
     * Restores the saved no-physics flag and zeroes motion; the player goes back to the anchor
     * only when its Y is not finite or more than 32 blocks below minimum build height. Previous
     * position is then synced to current so no interpolation streak follows.
     */
    private static void restoreAnchoredPlayerState(LocalPlayer player) {
        if (player == null) {
            return;
        }

        player.f_19794_ = anchoredPlayerNoPhysics;
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        if (anchoredPlayerPos != null && isPlayerPositionInvalid(player)) {
            player.m_6034_(anchoredPlayerPos.f_82479_, anchoredPlayerPos.f_82480_, anchoredPlayerPos.f_82481_);
        }
        player.f_19854_ = player.m_20185_();
        player.f_19855_ = player.m_20186_();
        player.f_19856_ = player.m_20189_();
    }

    private static boolean isPlayerPositionInvalid(LocalPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        double y = player.m_20186_();
        return !Double.isFinite(y) || y < player.m_9236_().m_141937_() - 32.0D;
    }

    /**
     * Passes the player's chunk x and z to the level's chunk source, so the client view centre
     * follows the player again after the camera.
     */
    private static void restoreClientView(Minecraft minecraft, LocalPlayer player) {
        if (minecraft == null || minecraft.f_91073_ == null || player == null) {
            return;
        }
        minecraft.f_91073_.m_7726_().m_104459_(player.m_146902_().f_45578_, player.m_146902_().f_45579_);
    }

    /**
     * Adds a fraction of the wrapped difference: from 170 toward −170 the difference is 20, so
     * with 0.38 the result is 177.6, turning through 180 rather than back across 0. Results may
     * fall outside ±180.
     */
    private static float lerpAngle(float current, float target, float amount) {
        float delta = Mth.m_14177_(target - current);
        return current + delta * amount;
    }

    /**
     * Lerps by blend, then shortens the step to maxStep if longer: from (0,0,0) toward (200,0,0)
     * with 0.035 the lerp is 7 blocks, cut to 5.2; toward (100,0,0) it is 3.5 and kept. Far moves
     * run at constant speed and near ones ease in.
     */
    private static Vec3 moveTowardLikeAircraft(Vec3 current, Vec3 desired, double blend, double maxStep) {
        Vec3 lerped = current.m_165921_(desired, blend);
        Vec3 delta = lerped.m_82546_(current);
        double distance = delta.m_82553_();
        if (distance <= maxStep) {
            return lerped;
        }
        return current.m_82549_(delta.m_82490_(maxStep / distance));
    }

    /**
     * Drops ids of zero or below, removes duplicates and sorts: {3, 0, 3, 1} becomes {1, 3}. Null
     * or empty gives an empty array.
     */
    private static int[] normalizeBatteryIds(int[] ids) {
        if (ids == null || ids.length == 0) {
            return new int[0];
        }
        return Arrays.stream(ids)
                .filter(id -> id > 0)
                .distinct()
                .sorted()
                .toArray();
    }

    /**
     * Prefers the first usable selected id, else one from the pool, and finds its index in the
     * pool so R cycles onward from it; index 0 is kept when it isn't there.
     */
    private static void selectInitialBattery(int[] selectedBatteryIds) {
        int preferred = firstBatteryId(normalizeBatteryIds(selectedBatteryIds));
        if (preferred <= 0) {
            preferred = firstBatteryId(availableBatteryIds);
        }
        if (preferred <= 0) {
            batteryIds = new int[0];
            selectedBatteryIndex = 0;
            return;
        }
        selectedBatteryIndex = 0;
        for (int i = 0; i < availableBatteryIds.length; i++) {
            if (availableBatteryIds[i] == preferred) {
                selectedBatteryIndex = i;
                break;
            }
        }
        batteryIds = new int[] {preferred};
    }

    /**
     * Returns 1 when present, otherwise the first element, or −1 for none; callers treat anything
     * not above zero as no battery.
     */
    private static int firstBatteryId(int[] ids) {
        if (ids == null || ids.length == 0) {
            return -1;
        }
        for (int id : ids) {
            if (id == 1) {
                return 1;
            }
        }
        return ids[0];
    }

    private static String currentBatteryLabel() {
        return batteryIds.length == 0 ? "--" : "#" + batteryIds[0];
    }

    /**
     * FIXED_ORBIT aims at the target and drifts on its own; FREE_LOOK_ORBIT takes rotation from
     * the player and lets keys set the height.
     */
    private enum CameraMode {
        FIXED_ORBIT,
        FREE_LOOK_ORBIT
    }
}
