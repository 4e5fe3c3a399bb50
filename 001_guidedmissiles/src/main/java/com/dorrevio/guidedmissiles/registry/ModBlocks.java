/*
 * Registers the radar and launcher blocks under the guidedmissiles namespace, both with the same
 * property chain.
 */
package com.dorrevio.guidedmissiles.registry;

import com.dorrevio.guidedmissiles.block.LauncherBlock;
import com.dorrevio.guidedmissiles.block.RadarBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {
    /**
     * The supplier builds a new RadarBlock only when the block registry fires. Until then
     * RADAR_BLOCK.get() throws, which is why other holders call it only inside their own
     * suppliers.
     */
    public static final RegistryObject<Block> RADAR_BLOCK = ModRegistries.BLOCKS.register("radar", () -> new RadarBlock(
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60978_(3.0f)
                    .m_60999_()
    ));

    /**
     * This property chain is a separate copy, so changing it here leaves the radar block
     * unchanged.
     */
    public static final RegistryObject<Block> LAUNCHER_BLOCK = ModRegistries.BLOCKS.register("launcher", () -> new LauncherBlock(
            BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60978_(3.0f)
                    .m_60999_()
    ));
}
