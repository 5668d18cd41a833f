// Stand-in for the host (Minecraft 1.20.1): a player's connection, which can only be closed.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** disconnect: an online player's reason prints and the player logs out. */
    public void m_9942_(Component reason) {
        // Here no packet; Minecraft first sends a disconnect packet.
        if (server.m_6846_().m_11314_().contains(player)) {
            System.out.println(player.m_36316_().getName() + " lost connection: " + reason.getString());
            server.logout(player);
        }
    }
}
