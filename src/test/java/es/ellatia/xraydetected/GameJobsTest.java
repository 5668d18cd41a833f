/*
 * Runs one game through the mod's jobs in the order fixed by @Order, since each step relies on the
 * state the earlier ones leave behind. Start-up creates three packs with stone or dirt textures
 * built by png, of which only MyXray and SuperOres.zip are expected in the report. The steps check
 * the command registration and the mod folder, the join report with its log and learned hashes,
 * and the tick-driven rescan with its rate limit, its interval of 0 and its stop on logout.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.await;
import static es.ellatia.xraydetected.TestGame.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.events.ClientEvents;
import es.ellatia.xraydetected.example.SinglePlayerGame;
import es.ellatia.xraydetected.network.RateLimiter;
import es.ellatia.xraydetected.server.StatsManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod's jobs in one game: start, scan on join, the report on the server, periodic rescans. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsTest {

    @TempDir
    static Path gameDir;
    static SinglePlayerGame game;
    static Path modDir;

    @BeforeAll
    static void start() throws Exception {
        Path packs = gameDir.resolve("resourcepacks");
        TestGame.folder(packs.resolve("MyXray"), "assets/minecraft/textures/block/stone.png", png(0x00808080));
        TestGame.zip(packs.resolve("SuperOres.zip"), "assets/minecraft/textures/block/dirt.png", png(0x10654321));
        TestGame.zip(packs.resolve("Clean.zip"), "assets/minecraft/textures/block/stone.png", png(0xFF808080));
        game = TestGame.start(gameDir, "Alex");
        modDir = gameDir.resolve("config/xraydetected");
    }

    @Test
    @Order(1)
    void startRegistersTheCommandsAndSetsUpTheModFolder() throws CommandSyntaxException {
        List<String> feedback = new ArrayList<>();
        CommandSourceStack console = new CommandSourceStack(game.server, "Server", 4, c -> feedback.add(c.getString()));
        // A result of 1 from the dispatcher proves that start registered the command tree.
        assertEquals(1, game.server.m_129892_().m_82094_().execute("xraydetected hashes", console));
        assertTrue(feedback.get(0).contains("Hash database"));
        assertTrue(Files.isDirectory(modDir));
    }

    @Test
    @Order(2)
    void scanOnJoinReportsThePacksToTheServer() throws Exception {
        // Waits on the two learned hashes, which only appear once the server has handled the join
        // report; the totals checked next come from that same report.
        await(() -> HashDatabase.getHashCount() == 2);
        assertEquals(2, StatsManager.getTotalDetections());
        assertEquals(1, StatsManager.getTotalScans());
        assertTrue(TestGame.output().contains("[chat to Alex] [INDL] ⚠ XRAY DETECTED ⚠"));
        assertTrue(TestGame.output().contains("MyXray") && TestGame.output().contains("SuperOres.zip"));

        // The log file is named by today's date, as LogManager names it.
        String log = Files.readString(modDir.resolve("logs/detections-" + LocalDate.now() + ".log"));
        assertTrue(log.contains("Alex (" + game.player.m_20148_() + ") | Packs: "), log);
        assertTrue(log.contains("MyXray") && log.contains("SuperOres.zip") && log.contains("keyword xray"), log);

        String hashes = Files.readString(modDir.resolve("known_hashes.txt"));
        // Each learned hash is written with its description after a "#".
        assertTrue(hashes.contains("# transparent stone") && hashes.contains("# transparent dirt"), hashes);
    }

    @Test
    @Order(3)
    void periodicRescanRunsWhileConnectedAndTheServerRateLimitsIt() throws Exception {
        // Reflection reaches the private static lastCheckTime, so the test can make the interval
        // look elapsed without waiting.
        Field field = ClientEvents.class.getDeclaredField("lastCheckTime");
        field.setAccessible(true);
        AtomicLong lastCheckTime = (AtomicLong) field.get(null);

        tick();
        assertEquals(1, StatsManager.getTotalScans(), "no rescan before the interval");

        // 0 makes the last check look long past, so the next tick starts a rescan.
        lastCheckTime.set(0);
        tick();
        await(() -> StatsManager.getTotalScans() == 2);
        await(() -> !ClientEvents.isScanInProgress());
        // Runs an empty task on the server thread and waits for it, so report handling queued
        // before it has finished.
        CompletableFuture.runAsync(() -> { }, game.server::execute).get();
        assertEquals(2, StatsManager.getTotalDetections(), "a second report within 30 s is dropped");

        // With an interval of 0 the tick must not start a scan, which shows as lastCheckTime left
        // at 0; 5 is restored afterwards for the steps that follow.
        ModConfig.CHECK_INTERVAL_MINUTES.set(0);
        lastCheckTime.set(0);
        tick();
        assertEquals(0, lastCheckTime.get(), "0 checks only on join");
        ModConfig.CHECK_INTERVAL_MINUTES.set(5);

        // Disconnects Alex from the server side; the logout must both clear the player's rate
        // limit and stop the client ticks from rescanning.
        game.player.f_8906_.m_9942_(Component.m_237113_("bye"));
        assertTrue(RateLimiter.canReport(game.player.m_20148_()), "logout clears the rate limit");
        tick();
        assertEquals(0, lastCheckTime.get(), "no rescan after logout");
    }

    private static void tick() {
        // One END-phase client tick, as the example's ticker posts every 50 ms.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
