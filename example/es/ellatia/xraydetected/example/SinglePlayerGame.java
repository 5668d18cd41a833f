/*
 * Boots the mod the way the loader would, starts a server, joins one local player and then feeds
 * lines from standard input to the command system as a console at permission level 4. start keeps
 * a fixed order: game paths first, then the mod constructor, the client handler registration and
 * the common-setup event, and only then the server, the player's join and the client's logging-in
 * event. main adds a daemon thread that posts client ticks every 50 ms. At end of input or "stop"
 * it stops the ticks, disconnects the player on the server thread and stops the server.
 */
package es.ellatia.xraydetected.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.events.ClientEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

/**
 * Does the game's part in a single-player world, on the host stand-in in stubs/: loads the mod,
 * starts the integrated server, joins the local player and runs console commands typed on
 * standard input, on the server thread, until "stop" or the end of input.
 */
public class SinglePlayerGame {

    public final MinecraftServer server;
    public final ServerPlayer player;

    private SinglePlayerGame(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Loads the mod as FML does, starts the server and joins the local client's player. */
    public static SinglePlayerGame start(Path gameDir, String playerName) {
        // Sets the game directory before anything else, so later paths such as FMLPaths.CONFIGDIR,
        // under which LogManager puts its logs, resolve inside gameDir.
        FMLPaths.loadAbsolutePaths(gameDir);
        new XrayDetectedMod();
        // Registered as a class, so its static handlers receive the logging-in event posted below
        // and the client ticks that main posts.
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        MinecraftServer server = MinecraftServer.start();
        ServerPlayer player = server.joinLocalClient(playerName);
        // Posted only after joinLocalClient has returned, so the server already holds the player
        // when client handlers react to the login.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        return new SinglePlayerGame(server, player);
    }

    public static void main(String[] args) throws Exception {
        Configurator.initialize(new DefaultConfiguration());
        Configurator.setRootLevel(Level.INFO);

        // An empty path makes the working directory the game directory; the first argument, if
        // given, names the player, otherwise "Player".
        SinglePlayerGame game = start(Paths.get(""), args.length > 0 ? args[0] : "Player");

        // A daemon thread, so a scheduled tick never keeps the JVM running once main has finished.
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Client tick");
            t.setDaemon(true);
            return t;
        });
        // One END-phase client tick every 50 ms after a first 50 ms wait, which is 20 ticks a
        // second; these ticks drive the client's periodic rescan check.
        ticker.scheduleAtFixedRate(() -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END)),
                50, 50, TimeUnit.MILLISECONDS);

        // Level 4 is above the level 2 that /xraydetected requires; feedback sent to this source
        // is printed on standard output.
        CommandSourceStack console = new CommandSourceStack(game.server, "Server", 4,
                message -> System.out.println(message.getString()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Reads until end of input or a line that is exactly "stop" after trimming; "/stop" does
        // not end the loop and is passed on as the command "stop".
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            // The leading slash is optional, so "/xraydetected stats" and "xraydetected stats" run
            // the same command, and a blank line or a lone "/" is skipped.
            String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
            if (command.isEmpty()) {
                continue;
            }
            // Commands run on the server thread, not the input thread; the loop does not wait for
            // them, so their output may appear after the next line has been read.
            game.server.execute(() -> {
                try {
                    game.server.m_129892_().m_82094_().execute(command, console);
                } catch (CommandSyntaxException e) {
                    // A syntax error is printed and the loop goes on reading.
                    System.out.println(e.getMessage());
                }
            });
        }

        // Stops the ticks first, then queues the player's disconnect on the server thread ahead of
        // the server's stop.
        ticker.shutdownNow();
        game.server.execute(() -> game.player.f_8906_.m_9942_(Component.m_237113_("Disconnected")));
        game.server.stop();
    }
}
