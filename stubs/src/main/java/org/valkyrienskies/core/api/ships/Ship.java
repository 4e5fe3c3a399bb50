// Stands in for Valkyrien Skies' org.valkyrienskies.core.api.ships.Ship, written from the mod's VsCompat calls (getId).
package org.valkyrienskies.core.api.ships;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A ship: a box of blocks in the shipyard, shown in the world moved by a translation (its origin's world position). */
public class Ship {
    private final long id;
    private final BlockPos shipyardMin;
    private final BlockPos shipyardMax;
    private Vec3 worldOrigin;

    public Ship(long id, BlockPos shipyardMin, BlockPos shipyardMax, Vec3 worldOrigin) {
        this.id = id;
        this.shipyardMin = shipyardMin;
        this.shipyardMax = shipyardMax;
        this.worldOrigin = worldOrigin;
    }

    /** The ship's id. */
    public long getId() { return id; }

    /** Host: the shipyard block (min x, 0, min z) of the box, the ship's origin. */
    public BlockPos hostShipyardOrigin() { return new BlockPos(shipyardMin.m_123341_(), 0, shipyardMin.m_123343_()); }

    /** Host: whether the shipyard block at pos is in this ship's box. */
    public boolean hostContains(BlockPos pos) {
        return pos.m_123341_() >= shipyardMin.m_123341_() && pos.m_123341_() <= shipyardMax.m_123341_()
                && pos.m_123342_() >= shipyardMin.m_123342_() && pos.m_123342_() <= shipyardMax.m_123342_()
                && pos.m_123343_() >= shipyardMin.m_123343_() && pos.m_123343_() <= shipyardMax.m_123343_();
    }

    /** Host: where a shipyard position of this ship is in the world now. */
    public Vec3 hostToWorld(Vec3 shipyardPos) {
        BlockPos origin = hostShipyardOrigin();
        return new Vec3(shipyardPos.f_82479_ - origin.m_123341_() + worldOrigin.f_82479_, shipyardPos.f_82480_ + worldOrigin.f_82480_,
                shipyardPos.f_82481_ - origin.m_123343_() + worldOrigin.f_82481_);
    }

    /** Host: the ship moves: its origin now shows at worldOrigin. */
    public void hostMoveTo(Vec3 worldOrigin) { this.worldOrigin = worldOrigin; }
}
