// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, written from the mod's calls.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** PLAYER: one ServerPlayer (the only distributor the mod uses). */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    private PacketDistributor() {}

    /** with(target). */
    public PacketTarget with(Supplier<T> target) { return new PacketTarget(target); }

    public static class PacketTarget {
        private final Supplier<?> target;

        PacketTarget(Supplier<?> target) { this.target = target; }

        /** Host: the players this target reaches. */
        public List<ServerPlayer> hostPlayers() {
            Object player = target.get();
            return player == null ? List.of() : List.of((ServerPlayer) player);
        }
    }
}
