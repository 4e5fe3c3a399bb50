/*
 * Mod entry point. The constructor passes the mod event bus to the registries and adds the
 * common-setup and creative-tab listeners to it. It also registers this instance on the global
 * Forge bus so that onServerStarting is called. Network messages are registered during common
 * setup.
 */
package com.dorrevio.guidedmissiles;

import com.dorrevio.guidedmissiles.network.ModMessages;
import com.dorrevio.guidedmissiles.registry.ModCreativeTab;
import com.dorrevio.guidedmissiles.registry.ModRegistries;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(GuidedMissiles.MODID)
public class GuidedMissiles {

    public static final String MODID = "guidedmissiles";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GuidedMissiles() {

        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModRegistries.register(modEventBus);

        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ModCreativeTab::addToRedstoneTab);

        // Needed for the @SubscribeEvent method below; without it, onServerStarting is never
        // called.
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers packet registration to the main thread after the parallel setup
        // phase, rather than running it on the setup worker.
        event.enqueueWork(() -> {
            ModMessages.register();
        });
        LOGGER.info("HELLO FROM GUIDED MISSILES COMMON SETUP");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("HELLO from server starting");
    }
}
