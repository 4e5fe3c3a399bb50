/*
 * Registers client-only content on the mod event bus during loading: screen factories for the
 * radar and launcher menus, the missile entity renderer and the glint particle provider. Each
 * handler responds to one Forge lifecycle or registration event. The screen registration is queued
 * with enqueueWork rather than done directly in the setup handler.
 */
package com.dorrevio.guidedmissiles.client;

import com.dorrevio.guidedmissiles.GuidedMissiles;
import com.dorrevio.guidedmissiles.client.gui.LauncherMenu;
import com.dorrevio.guidedmissiles.client.gui.LauncherScreen;
import com.dorrevio.guidedmissiles.client.gui.RadarMenu;
import com.dorrevio.guidedmissiles.client.gui.RadarScreen;
import com.dorrevio.guidedmissiles.client.particle.GlintParticle;
import com.dorrevio.guidedmissiles.client.render.MissileRenderer;
import com.dorrevio.guidedmissiles.registry.ModEntities;
import com.dorrevio.guidedmissiles.registry.ModMenus;
import com.dorrevio.guidedmissiles.registry.ModParticles;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "guidedmissiles", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the lambda later on the main thread, so the screen factories may be
        // registered after the log line below.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenus.RADAR_MENU.get(),
                    (menu, inventory, title) -> new RadarScreen((RadarMenu) menu, inventory, title));
            MenuScreens.m_96206_(ModMenus.LAUNCHER_MENU.get(),
                    (menu, inventory, title) -> new LauncherScreen((LauncherMenu) menu, inventory, title));
        });
        GuidedMissiles.LOGGER.info("HELLO FROM CLIENT SETUP");
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MISSILE.get(), MissileRenderer::new);
    }

    @SubscribeEvent
    public static void registerParticleFactories(RegisterParticleProvidersEvent event) {
        // Registering a sprite set hands the provider the particle's textures.
        event.registerSpriteSet(ModParticles.GLINT.get(), GlintParticle.Provider::new);
    }
}
