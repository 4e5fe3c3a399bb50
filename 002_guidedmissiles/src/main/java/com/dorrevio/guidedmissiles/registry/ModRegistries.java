/*
 * Creates the deferred registers for blocks, items, block entities, entities, menus and sounds
 * under the "guidedmissiles" namespace, and reuses the particle register owned by ModParticles.
 * register(bus) first touches one field in each holder class so that class's static initializer
 * queues its entries. It then attaches all seven registers to the given bus.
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
     * This is an alias of the ModParticles register rather than a second register, so particle
     * entries queued there are the ones attached below.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES = ModParticles.PARTICLES;

    /** Ensures all holder classes are loaded */
    public static void initClasses() {
        // Blocks
        ModBlocks.RADAR_BLOCK.isPresent();
        // The isPresent results are discarded. Reading a static field forces its class to
        // initialize, and that initialization is what queues the class's entries.
        ModBlocks.LAUNCHER_BLOCK.isPresent();

        // Items
        ModItems.MISSILE_TIER_1.isPresent();

        // BlockEntities
        ModBlockEntities.RADAR_BLOCK_ENTITY.isPresent();
        // Block entity types are touched like the other holders, because their class would
        // otherwise stay unloaded until something else referenced it.
        ModBlockEntities.LAUNCHER_BLOCK_ENTITY.isPresent();

        // Entities
        ModEntities.MISSILE.isPresent();

        // Menus
        ModMenus.RADAR_MENU.isPresent();

        // Sounds
        ModSounds.MISSILE_LAUNCH.isPresent();

        // Particles
        ModParticles.GLINT.isPresent();
    }

    public static void register(IEventBus bus) {

        // This must come before the register calls below. A deferred register refuses entries
        // queued after its registry event has fired, so a holder class left unloaded until then
        // would contribute nothing.
        initClasses(); // force classloading

        // Each register is attached once to the bus passed in, which should be the mod event bus
        // that fires registry events.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        SOUNDS.register(bus);
        PARTICLES.register(bus);
    }
}
