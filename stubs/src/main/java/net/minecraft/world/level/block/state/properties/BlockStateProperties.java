// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** FACING (all six directions). */
    public static final DirectionProperty f_61372_ = new DirectionProperty("facing", Arrays.asList(Direction.values()));
}
