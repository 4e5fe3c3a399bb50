/*
 * Drives client-side effects from Forge game events. Each END client tick adds engine loop sounds
 * while any missile exists and plays at most one flyby sound per missile. It also keeps a pulse
 * sound on every radar block in a box around the player. The other handlers pass scroll,
 * interaction, hand, FOV and render events to SpyCameraController, and update RadarTerrainArchive
 * as blocks change or chunks load. All tracking lives in static maps keyed by entity id or block
 * position. These are pruned every tick and cleared when f_91073_ is null or m_91104_() is true.
 */
package com.dorrevio.guidedmissiles.client;

import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;
import com.dorrevio.guidedmissiles.client.gui.RadarMissileTelemetry;
import com.dorrevio.guidedmissiles.client.gui.RadarTerrainArchive;
import com.dorrevio.guidedmissiles.client.sound.GlobalMissileEngineSoundInstance;
import com.dorrevio.guidedmissiles.client.sound.RadarPulseSoundInstance;
import com.dorrevio.guidedmissiles.client.sound.TacticalUiSoundPlayer;
import com.dorrevio.guidedmissiles.client.spy.SpyCameraController;
import com.dorrevio.guidedmissiles.entity.MissileEntity;
import com.dorrevio.guidedmissiles.registry.ModItems;
import com.dorrevio.guidedmissiles.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "guidedmissiles", value = Dist.CLIENT)
public class ClientEvents {
    /**
     * One pulse sound per radar position; an entry lives only while its radar stays inside the
     * scan box.
     */
    private static final Map<BlockPos, RadarPulseSoundInstance> ACTIVE_RADAR_SOUNDS = new HashMap<>();
    /**
     * Player-to-missile distance from the previous tick, used to detect a missile moving away.
     */
    private static final Map<Integer, Float> LAST_MISSILE_DISTANCE = new HashMap<>();
    /**
     * Running minimum of the approach reference per missile, so closeness reflects the nearest
     * point reached so far.
     */
    private static final Map<Integer, Float> CLOSEST_MISSILE_REFERENCE = new HashMap<>();
    /**
     * Ids of missiles that already played their flyby; pruned to missiles still present each tick.
     */
    private static final Set<Integer> FLYBY_TRIGGERED = new HashSet<>();
    /**
     * A single engine loop shared by all missiles, not one per missile; recreated whenever it is
     * null or m_7801_() reports true.
     */
    private static GlobalMissileEngineSoundInstance activeEngineSound;
    private static GlobalMissileEngineSoundInstance activeEngineFallbackSound;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to END means each tick is processed once, not once per phase.
        if (event.phase != TickEvent.Phase.END)
            return;
        Minecraft mc = Minecraft.m_91087_();
        // Resets all state, including stop requests for radar sounds, so nothing carries over into
        // the next level or session.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            ACTIVE_RADAR_SOUNDS.values().forEach(RadarPulseSoundInstance::requestStop);
            ACTIVE_RADAR_SOUNDS.clear();
            LAST_MISSILE_DISTANCE.clear();
            CLOSEST_MISSILE_REFERENCE.clear();
            FLYBY_TRIGGERED.clear();
            RadarMissileTelemetry.clear();
            activeEngineSound = null;
            activeEngineFallbackSound = null;
            TacticalUiSoundPlayer.stopActive();
            SpyCameraController.stop();
            return;
        }
        TacticalUiSoundPlayer.tick();
        SpyCameraController.tick();
        RadarTerrainArchive.capturePlayerLoadedChunks(mc);

        Set<Integer> activeMissileIds = new HashSet<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof MissileEntity missile) {
                activeMissileIds.add(missile.m_19879_());
                if (activeEngineSound == null || activeEngineSound.m_7801_()) {
                    activeEngineSound = new GlobalMissileEngineSoundInstance();
                    mc.m_91106_().m_120367_(activeEngineSound);
                }
                if (activeEngineFallbackSound == null || activeEngineFallbackSound.m_7801_()) {
                    activeEngineFallbackSound = new GlobalMissileEngineSoundInstance(SoundEvents.f_11886_, 0.34F, -0.08F);
                    mc.m_91106_().m_120367_(activeEngineFallbackSound);
                }
                if (mc.f_91074_ != null) {
                    float distance = mc.f_91074_.m_20270_(missile);
                    double horizontalDeltaX = mc.f_91074_.m_20185_() - missile.m_20185_();
                    double horizontalDeltaZ = mc.f_91074_.m_20189_() - missile.m_20189_();
                    float horizontalDistance = (float) Math.sqrt(horizontalDeltaX * horizontalDeltaX + horizontalDeltaZ * horizontalDeltaZ);
                    float verticalOffset = (float) Math.abs(mc.f_91074_.m_20186_() - missile.m_20186_());
                    Float previousDistance = LAST_MISSILE_DISTANCE.put(missile.m_19879_(), distance);
                    // Vertical separation counts at 0.35 weight. Example: horizontal 30, vertical
                    // 100, distance about 104.4 gives min(104.4, 30 + 35) = 65.
                    float approachReference = Math.min(distance, horizontalDistance + verticalOffset * 0.35F);
                    // On the first sighting getOrDefault yields the current reference, so the
                    // minimum starts there.
                    float closestApproach = Math.min(
                            CLOSEST_MISSILE_REFERENCE.getOrDefault(missile.m_19879_(), approachReference),
                            approachReference
                    );
                    CLOSEST_MISSILE_REFERENCE.put(missile.m_19879_(), closestApproach);
                    float speed = (float) missile.m_20184_().m_82553_();
                    // A flyby plays once per missile, either after it starts moving away or during a close terminal dive
                    boolean outboundFlyby = previousDistance != null && distance > previousDistance + 0.75F;
                    boolean terminalFlyby = missile.isTerminalPhase()
                            && closestApproach < 120.0F
                            && horizontalDistance < 110.0F
                            && verticalOffset < 180.0F;
                    // Requiring previousDistance means a missile must be seen on two ticks before
                    // any flyby, terminal ones included.
                    if (previousDistance != null
                            && !FLYBY_TRIGGERED.contains(missile.m_19879_())
                            && (outboundFlyby || terminalFlyby)
                            && closestApproach < 240.0F
                            && speed > 1.1F) {
                        // Closeness is 0 at 220 blocks or more and 1 at zero. Example:
                        // closestApproach 55 gives 55 / 220 = 0.25, closeness 0.75 and volume 0.85
                        // + 0.9375 = 1.7875.
                        float closeness = 1.0F - Mth.m_14036_(closestApproach / 220.0F, 0.0F, 1.0F);
                        float volumeScale = 0.85F + closeness * 1.25F;
                        // The roll selects one of three pitch bands: low 0.76–0.84 and 8% louder,
                        // mid 0.92–1.02, or high 1.08–1.20 and 6% quieter.
                        float roll = mc.f_91073_.f_46441_.m_188501_();
                        float pitch;
                        if (roll < 0.34F) {
                            pitch = 0.76F + mc.f_91073_.f_46441_.m_188501_() * 0.08F;
                            volumeScale *= 1.08F;
                        } else if (roll < 0.68F) {
                            pitch = 0.92F + mc.f_91073_.f_46441_.m_188501_() * 0.10F;
                        } else {
                            pitch = 1.08F + mc.f_91073_.f_46441_.m_188501_() * 0.12F;
                            volumeScale *= 0.94F;
                        }
                        // Speed raises the pitch by 0.018 per unit, capped at 0.08. Speed 2 adds
                        // 0.036, and the cap is reached near speed 4.44.
                        pitch += Math.min(0.08F, speed * 0.018F);
                        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119766_(ModSounds.MISSILE_FLYBY.get(), pitch, volumeScale));
                        // A roll below 0.28 falls inside the low band, so only low-pitched flybys
                        // get this second layer at 72% pitch and 32% volume.
                        if (roll < 0.28F) {
                            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119766_(ModSounds.MISSILE_FLYBY.get(), pitch * 0.72F, volumeScale * 0.32F));
                        }
                        FLYBY_TRIGGERED.add(missile.m_19879_());
                    }
                }
            }
        }
        // Drops entries for missiles not seen this tick, so the maps stay bounded and a reused id
        // starts fresh.
        LAST_MISSILE_DISTANCE.keySet().retainAll(activeMissileIds);
        CLOSEST_MISSILE_REFERENCE.keySet().retainAll(activeMissileIds);
        FLYBY_TRIGGERED.retainAll(activeMissileIds);
        // Clearing the references means the next missile creates new engine instances.
        if (activeMissileIds.isEmpty()) {
            activeEngineSound = null;
            activeEngineFallbackSound = null;
        }

        // Keep a pulse sound running for every radar near the player
        Set<BlockPos> nearbyRadars = new HashSet<>();
        if (mc.f_91074_ != null) {
            BlockPos playerPos = mc.f_91074_.m_20183_();
            // The box spans 33 × 17 × 33, so 18513 positions are checked every tick.
            int range = 16;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            for (int x = -range; x <= range; x++) {
                for (int y = -8; y <= 8; y++) {
                    for (int z = -range; z <= range; z++) {
                        mutable.m_122178_(playerPos.m_123341_() + x, playerPos.m_123342_() + y, playerPos.m_123343_() + z);
                        if (mc.f_91073_.m_7702_(mutable) instanceof RadarBlockEntity) {
                            // The key comes from m_7949_ rather than mutable, because mutable is
                            // overwritten on each iteration.
                            BlockPos pos = mutable.m_7949_();
                            nearbyRadars.add(pos);
                            RadarPulseSoundInstance instance = ACTIVE_RADAR_SOUNDS.get(pos);
                            // A missing instance, or one whose m_7801_() is true, is replaced; an
                            // existing one is asked to stop first.
                            if (instance == null || instance.m_7801_()) {
                                if (instance != null) {
                                    instance.requestStop();
                                }
                                instance = new RadarPulseSoundInstance(pos);
                                ACTIVE_RADAR_SOUNDS.put(pos, instance);
                                mc.m_91106_().m_120367_(instance);
                            }
                        }
                    }
                }
            }
        }

        // Stops and forgets pulse sounds for radars outside the box this tick, including removed
        // radars.
        Iterator<Map.Entry<BlockPos, RadarPulseSoundInstance>> iterator = ACTIVE_RADAR_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, RadarPulseSoundInstance> entry = iterator.next();
            if (!nearbyRadars.contains(entry.getKey())) {
                entry.getValue().requestStop();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        // The scroll is cancelled only when the controller reports it consumed the delta.
        if (SpyCameraController.handleScroll(event.getScrollDelta())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // While the spy camera is active, interaction keys are cancelled and the hand does not
        // swing.
        if (SpyCameraController.isActive()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (SpyCameraController.isActive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        if (SpyCameraController.isActive()) {
            // The FOV is replaced only while active, so normal zoom is untouched otherwise.
            event.setFOV(SpyCameraController.applySpyZoom(event.getFOV()));
        }
    }

    @SubscribeEvent
    public static void onBlockEvent(BlockEvent event) {
        // Every BlockEvent subtype reaches this handler, so any block event invalidates the
        // archive at its position.
        RadarTerrainArchive.invalidate(event.getLevel(), event.getPos());
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Newly loaded chunks are captured immediately, alongside the per-tick capture of
        // player-loaded chunks.
        RadarTerrainArchive.captureLoadedChunk(event.getLevel(), event.getChunk().m_7697_());
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        // renderHud runs on the Post event of every overlay, possibly many times per frame, while
        // the ETA is drawn only after the experience bar overlay.
        SpyCameraController.renderHud(event.getGuiGraphics());
        if (event.getOverlay().id().equals(VanillaGuiOverlay.EXPERIENCE_BAR.id())) {
            renderTabletEta(event);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            SpyCameraController.renderThermalWorld(event.getPoseStack(), event.getCamera().m_90583_());
        }
    }

    /**
     * Draws the nearest impact ETA centred 43 pixels above the window bottom, over a translucent
     * box padded 5 pixels on each side.
     */
    private static void renderTabletEta(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || !hasRadarTablet(minecraft.f_91074_)) return;
        int eta = RadarMissileTelemetry.nearestImpactTicks();
        // A negative value means no impact is predicted, so nothing is drawn.
        if (eta < 0) return;
        String text = "ETA " + RadarMissileTelemetry.formatEta(eta);
        int width = minecraft.f_91062_.m_92895_(text);
        int x = (event.getWindow().m_85445_() - width) / 2;
        int y = event.getWindow().m_85446_() - 43;
        event.getGuiGraphics().m_280509_(x - 5, y - 3, x + width + 5, y + 10, 0x9A06191C);
        event.getGuiGraphics().m_280056_(minecraft.f_91062_, text, x, y, 0xFF7CFFEA, true);
    }

    private static boolean hasRadarTablet(Player player) {
        // Only the f_35974_ and f_35976_ stack lists are searched; a tablet held anywhere else
        // does not count.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.RADAR_TABLET.get())) return true;
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(ModItems.RADAR_TABLET.get())) return true;
        }
        return false;
    }
}
