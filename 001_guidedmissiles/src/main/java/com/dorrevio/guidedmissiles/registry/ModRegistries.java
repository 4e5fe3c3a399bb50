/*
 * Owns the deferred registers, all under the guidedmissiles namespace, that the other registry
 * classes fill. register first loads those holder classes so their entries exist, then attaches
 * each register to the given mod event bus.
 */
package com.dorrevio.guidedmissiles.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModRegistries {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "guidedmissiles");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "guidedmissiles");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "guidedmissiles");

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "guidedmissiles");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "guidedmissiles");

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "guidedmissiles");

    /**
     * This is an alias, not a second register. Reading this field loads ModParticles, and GLINT is
     * added as part of that load.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            ModParticles.PARTICLES;

    // Forces the registry holder classes to load so their entries are added before the deferred registers are attached to the event bus.
    public static void initClasses() {
        // Touching one static field loads the whole holder class, so every field initializer in it
        // runs; the isPresent result itself is unused. A new holder class needs its own line here,
        // or its entries are not added unless something else loads it.
        ModBlocks.RADAR_BLOCK.isPresent();
        ModItems.MISSILE_TIER_1.isPresent();
        ModBlockEntities.RADAR_BLOCK_ENTITY.isPresent();
        ModEntities.MISSILE.isPresent();
        ModMenus.RADAR_MENU.isPresent();
        ModSounds.MISSILE_LAUNCH.isPresent();
        ModParticles.GLINT.isPresent();
    }

    public static void register(IEventBus modBus) {
        initClasses();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        MENUS.register(modBus);
        SOUNDS.register(modBus);
        PARTICLES.register(modBus);
    }
}
