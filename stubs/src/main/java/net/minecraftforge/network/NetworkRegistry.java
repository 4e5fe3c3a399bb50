// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry, written from the mod's calls.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static class ChannelBuilder {
        private final ResourceLocation channelName;
        /**
         * These versions are stored but never read in this stub, unlike Forge, which refuses a
         * connection whose version the accept predicates reject.
         */
        private Supplier<String> networkProtocolVersion;
        private Predicate<String> clientAcceptedVersions;
        private Predicate<String> serverAcceptedVersions;

        private ChannelBuilder(ResourceLocation channelName) { this.channelName = channelName; }

        /** named(channelName). */
        public static ChannelBuilder named(ResourceLocation channelName) { return new ChannelBuilder(channelName); }

        /** networkProtocolVersion(version). */
        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.networkProtocolVersion = version;
            return this;
        }

        /** clientAcceptedVersions(test). */
        public ChannelBuilder clientAcceptedVersions(Predicate<String> test) {
            this.clientAcceptedVersions = test;
            return this;
        }

        /** serverAcceptedVersions(test). */
        public ChannelBuilder serverAcceptedVersions(Predicate<String> test) {
            this.serverAcceptedVersions = test;
            return this;
        }

        /** simpleChannel(). */
        public SimpleChannel simpleChannel() { return new SimpleChannel(channelName); }
    }
}
