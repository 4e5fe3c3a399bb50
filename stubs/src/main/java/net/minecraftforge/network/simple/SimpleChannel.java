// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, written from the mod's calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.Network;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();
    private final Map<Integer, MessageBuilder<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    /** messageBuilder(type, id). */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(this, type, id); }

    /** send(target, message): to each target player's connection; the local player's client runs it at its next tick. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        for (ServerPlayer player : target.hostPlayers()) {
            Delivery<MSG> delivery = transmit(message);
            player.hostReceived.add(delivery.message);
            // Only the local player's client runs the handler in this stub; other target players
            // just keep the decoded message in hostReceived, whereas Forge delivers it to each
            // player's client.
            if (player == Network.localPlayer) Network.hostQueueToClient(() -> delivery.handle(null));
        }
    }

    /** sendToServer(message): handled at the start of the next server tick, sent by the local player (as it is now). */
    public <MSG> void sendToServer(MSG message) {
        Delivery<MSG> delivery = transmit(message);
        ServerPlayer sender = Network.localPlayer;
        Network.hostQueueToServer(() -> delivery.handle(sender));
    }

    /** The message after its trip through bytes: the id, the encoder, a FriendlyByteBuf, the decoder. */
    private record Delivery<M>(MessageBuilder<M> builder, M message) {
        void handle(ServerPlayer sender) {
            NetworkEvent.Context context = new NetworkEvent.Context(sender);
            builder.consumer.accept(message, () -> context);
            context.setPacketHandled(true);
        }
    }

    @SuppressWarnings("unchecked")
    private <MSG> Delivery<MSG> transmit(MSG message) {
        MessageBuilder<MSG> sent = (MessageBuilder<MSG>) byType.get(message.getClass());
        if (sent == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(sent.id);
        if (sent.encoder != null) sent.encoder.accept(message, buf);
        MessageBuilder<MSG> received = (MessageBuilder<MSG>) byId.get(buf.m_130242_());
        return new Delivery<>(received, received.decoder.apply(buf));
    }

    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        /** encoder(encoder). */
        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        /** decoder(decoder). */
        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** consumerMainThread(handler): run on the main thread, packet marked handled. */
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        /** add(): register the message. */
        public void add() {
            if (channel.byId.containsKey(id) || channel.byType.containsKey(type)) {
                throw new IllegalStateException("message " + type.getName() + " / id " + id + " registered twice on " + channel.name);
            }
            if (decoder == null || consumer == null) throw new IllegalStateException("message " + type.getName() + " lacks a decoder or handler");
            channel.byType.put(type, this);
            channel.byId.put(id, this);
            Network.hostMessageRegistered(type);
        }
    }
}
