// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, written from the mod's calls.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** PLAYER: one ServerPlayer. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("player");

    private final String name;

    private PacketDistributor(String name) { this.name = name; }

    /** with(target). */
    public PacketTarget with(Supplier<T> target) { return new PacketTarget(this, target.get()); }

    public static class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object target;

        PacketTarget(PacketDistributor<?> distributor, Object target) {
            this.distributor = distributor;
            this.target = target;
        }
    }
}
