// Stand-in for the host (Minecraft 1.20.1): the integrated server of a single-player world. It
// is no game: it keeps its players, ops and bans in memory, loads the server configs, posts
// the server's events and runs its tasks on one server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer {

    private static volatile MinecraftServer running;

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private volatile ServerPlayer localPlayer;

    /** Loads the server configs from serverconfig/ in the game folder and posts ServerStartingEvent. */
    public static MinecraftServer start() {
        ModLoadingContext.get().loadConfigs(ModConfig.Type.SERVER, FMLPaths.GAMEDIR.get().resolve("serverconfig"));
        MinecraftServer server = new MinecraftServer();
        running = server;
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /** The server that the local client plays on, or null. */
    public static MinecraftServer running() {
        return running;
    }

    /** Runs the task on the server thread after the tasks before it; dropped once stopped. */
    public void execute(Runnable task) {
        if (!thread.isShutdown()) {
            thread.execute(task);
        }
    }

    /** Stops on the server thread, after the tasks already queued, and waits for it. */
    public void stop() throws InterruptedException {
        execute(() -> {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
            running = null;
        });
        thread.shutdown();
        thread.awaitTermination(1, TimeUnit.MINUTES);
    }

    /** Joins a player, with the UUID that an offline-mode server gives that name. */
    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(id, name));
        playerList.add(player);
        System.out.println(name + " joined the game");
        return player;
    }

    /** Joins the local client's player, an op as the owner of a single-player world is. */
    public ServerPlayer joinLocalClient(String name) {
        ServerPlayer player = join(name);
        playerList.op(player.m_36316_());
        localPlayer = player;
        return player;
    }

    public ServerPlayer getLocalPlayer() {
        return localPlayer;
    }

    /** Removes the player and posts the logout events, the client's too for the local player. */
    public void logout(ServerPlayer player) {
        if (!playerList.remove(player)) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player == localPlayer) {
            localPlayer = null;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }
}
