// Stand-in for Minecraft's net.minecraft.core.BlockPos, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/**
 * Integer block coordinates; the mutable subclass overwrites its own fields.
 */
public class BlockPos extends Vec3i {
    /** ZERO. */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** containing(position): floor of x/y/z. */
    public static BlockPos m_274446_(Position position) {
        // Only Vec3 is accepted and any other Position throws, unlike Minecraft, which floors any
        // Position.
        if (position instanceof Vec3 v) {
            return new BlockPos((int) Math.floor(v.f_82479_), (int) Math.floor(v.f_82480_), (int) Math.floor(v.f_82481_));
        }
        throw new IllegalArgumentException("unsupported Position: " + position);
    }

    /** below(). */
    public BlockPos m_7495_() { return new BlockPos(x, y - 1, z); }

    /** offset(dx, dy, dz). */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** immutable(). */
    public BlockPos m_7949_() { return this; }

    /** getCenter(). */
    public Vec3 m_252807_() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        /** set(x, y, z). */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7495_() { return new BlockPos(x, y - 1, z); }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
