/*
 * Registers the block entity types for the radar and launcher blocks, each tied to exactly one
 * block.
 */
package com.dorrevio.guidedmissiles.registry;

import com.dorrevio.guidedmissiles.block.entity.LauncherBlockEntity;
import com.dorrevio.guidedmissiles.block.entity.RadarBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {

    /**
     * ModBlocks.RADAR_BLOCK.get() sits inside the supplier, so the block is resolved only when
     * block entity types are registered, after blocks exist. Calling it at class load would fail
     * because the RegistryObject is not yet filled.
     */
    public static final RegistryObject<BlockEntityType<RadarBlockEntity>> RADAR_BLOCK_ENTITY =
            ModRegistries.BLOCK_ENTITIES.register("radar", () ->
                    BlockEntityType.Builder.m_155273_(RadarBlockEntity::new, new Block[]{ModBlocks.RADAR_BLOCK.get()}).m_58966_(null));

    public static final RegistryObject<BlockEntityType<LauncherBlockEntity>> LAUNCHER_BLOCK_ENTITY =
            ModRegistries.BLOCK_ENTITIES.register("launcher", () ->
                    BlockEntityType.Builder.m_155273_(LauncherBlockEntity::new, new Block[]{ModBlocks.LAUNCHER_BLOCK.get()}).m_58966_(null));
}
