// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult, written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    @Override
    public HitResult.Type m_6662_() { return HitResult.Type.BLOCK; }

    /** Host: a ray that hit nothing (type MISS), ending at location. */
    public static BlockHitResult hostMiss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(location, direction, blockPos, false) {
            @Override
            public HitResult.Type m_6662_() { return HitResult.Type.MISS; }
        };
    }

    /** Host: the block hit. */
    public BlockPos hostBlockPos() { return blockPos; }

    /** Host: the face hit. */
    public Direction hostDirection() { return direction; }

    /** Host: whether the ray started inside the block. */
    public boolean hostInside() { return inside; }
}
