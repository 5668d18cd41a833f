// Stand-in for the host (Minecraft 1.20.1): a player on the server; its chat lines print to
// standard output with its name.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    private final MinecraftServer server;
    /** connection */
    public final ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile) {
        super(gameProfile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
        // Prints here; Minecraft sends it to the player's client.
        System.out.println("[chat to " + m_36316_().getName() + "] " + message.getString());
    }
}
