// Stand-in for Forge's SimpleChannel: encodes each message, decodes the bytes and hands the copy to its consumer.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Passes each message back through its own encoder and decoder within the same process, so no
 * bytes cross a network connection, unlike Forge's channel, which sends them to the other side.
 */
public class SimpleChannel {
    private final Map<Integer, MessageBuilder<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageBuilder<?>> byType = new HashMap<>();

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    /** Reaches the player's client only while it is connected. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        var client = Minecraft.m_91087_();
        if (client != null && client.connection == target.target()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    public <M> void sendToServer(M message) {
        var client = Minecraft.m_91087_();
        if (client.connection == null) throw new IllegalStateException("not connected to a server");
        deliver(message, NetworkDirection.PLAY_TO_SERVER, client.connection);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        var sent = byType.get(message.getClass());
        if (sent == null || sent.direction != direction)
            throw new IllegalStateException(message.getClass().getSimpleName() + " may not be sent " + direction);
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(sent.index);
        ((MessageBuilder<M>) sent).encoder.accept(message, buffer);
        var received = (MessageBuilder<Object>) byIndex.get(buffer.m_130242_());
        var copy = received.decoder.apply(buffer);
        // The consumer runs at once on the sending thread, whereas Forge queues a
        // consumerMainThread handler onto the receiving side's main thread and marks the packet
        // handled.
        received.consumer.accept(copy, () -> new NetworkEvent.Context(sender));
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            byIndex.put(index, this);
            byType.put(type, this);
        }
    }
}
