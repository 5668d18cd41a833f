// Stand-in for the host (Forge 47): a network channel between the local client and the
// integrated server. A packet is encoded into a buffer, decoded, and handed to its handler.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {

    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // Keyed by class, index ignored; Forge writes the index as discriminator byte.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    /** To the integrated server, sent by the local client's player; dropped when not connected. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = MinecraftServer.running();
        ServerPlayer sender = server == null ? null : server.getLocalPlayer();
        if (sender != null) {
            deliver(message, new NetworkEvent.Context(sender));
        }
    }

    /** To the target player's client; the stand-in has a client for the local player alone. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MinecraftServer server = MinecraftServer.running();
        if (server != null && target.target() == server.getLocalPlayer()) {
            deliver(message, new NetworkEvent.Context(null));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> registered = (Message<M>) messages.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message on " + name + ": " + message.getClass());
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registered.encoder().accept(message, buf);
        registered.handler().accept(registered.decoder().apply(buf), () -> context);
    }
}
