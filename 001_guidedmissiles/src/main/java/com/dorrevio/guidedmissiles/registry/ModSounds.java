/*
 * Registers the mod's sound events. Each one gets a ResourceLocation whose namespace and path
 * repeat the registry name.
 */
package com.dorrevio.guidedmissiles.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    /**
     * Only MISSILE_LAUNCH is built through m_262856_ with an extra 60.0f argument. Every other
     * entry uses m_262824_ with the location alone.
     */
    public static final RegistryObject<SoundEvent> MISSILE_LAUNCH = ModRegistries.SOUNDS.register("missile_launch", () ->
            SoundEvent.m_262856_(new ResourceLocation("guidedmissiles", "missile_launch"), 60.0f));

    /**
     * The registry name and the location inside the supplier are written separately. Renaming one
     * without the other leaves an event whose own location no longer matches its registry key.
     */
    public static final RegistryObject<SoundEvent> MISSILE_FLIGHT = ModRegistries.SOUNDS.register("missile_flight", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "missile_flight")));

    public static final RegistryObject<SoundEvent> MISSILE_FLYBY = ModRegistries.SOUNDS.register("missile_flyby", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "missile_flyby")));

    public static final RegistryObject<SoundEvent> RADAR_LOCK_WARNING = ModRegistries.SOUNDS.register("radar_lock_warning", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "radar_lock_warning")));

    public static final RegistryObject<SoundEvent> MISSILE_LAUNCH_CONFIRMED = ModRegistries.SOUNDS.register("missile_launch_confirmed", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "missile_launch_confirmed")));

    public static final RegistryObject<SoundEvent> RADAR_PULSE = ModRegistries.SOUNDS.register("radar_pulse", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "radar_pulse")));

    public static final RegistryObject<SoundEvent> RADAR_INTRUSION_ALARM = ModRegistries.SOUNDS.register("radar_intrusion_alarm", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "radar_intrusion_alarm")));

    public static final RegistryObject<SoundEvent> DRONE_CAMERA = ModRegistries.SOUNDS.register("drone_camera", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "drone_camera")));

    /**
     * Like the rest, this entry is added only when ModSounds loads, which initClasses triggers by
     * reading MISSILE_LAUNCH.
     */
    public static final RegistryObject<SoundEvent> UI_ALERT_WARNING = ModRegistries.SOUNDS.register("ui_alert_warning", () ->
            SoundEvent.m_262824_(new ResourceLocation("guidedmissiles", "ui_alert_warning")));
}
