/*
 * Tests BanManager against a started server whose config folder is first given a strikes.json with
 * two players at two strikes each, last struck 168 and 167 hours ago. Each test switches ModConfig
 * values, and resetConfig sets kick and ban off, the strike system on, thresholds 2 and 3 and no
 * delay after every test. Tests join new players, call handleDetection and then wait for the
 * player to leave the server's player list, because the kick or ban is carried out later on the
 * server thread.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.StatsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Strikes, thresholds, the action delay and the strike reset. */
class BanManagerTest {

    @TempDir
    static Path gameDir;
    static MinecraftServer server;
    /**
     * OLD and RECENT are one hour apart around the 168-hour mark, so the last test pins on which
     * side of the reset the boundary lies.
     */
    static final UUID OLD = UUID.randomUUID();
    static final UUID RECENT = UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        // 60 × 60 × 1000 = 3,600,000 ms in an hour, so 168 hours back is 604,800,000 ms before
        // now.
        long hour = 60 * 60 * 1000;
        TestGame.folder(gameDir.resolve("config/xraydetected"), "strikes.json",
                "{\"" + OLD + "\": {\"strikes\": 2, \"lastStrikeTime\": " + (System.currentTimeMillis() - 168 * hour) + "},"
                        + "\"" + RECENT + "\": {\"strikes\": 2, \"lastStrikeTime\": " + (System.currentTimeMillis() - 167 * hour) + "}}");
        // Called after the file is written, so it loads the seeded strikes.
        BanManager.initialize();
        server = MinecraftServer.start();
        // Zero delay lets actions follow without a wait; resetConfig puts it back to 0 after tests
        // that change it.
        ModConfig.ACTION_DELAY_SECONDS.set(0);
    }

    @AfterEach
    void resetConfig() {
        ModConfig.AUTO_KICK.set(false);
        ModConfig.AUTO_BAN.set(false);
        ModConfig.USE_STRIKE_SYSTEM.set(true);
        ModConfig.STRIKES_BEFORE_KICK.set(2);
        ModConfig.STRIKES_BEFORE_BAN.set(3);
        ModConfig.ACTION_DELAY_SECONDS.set(0);
    }

    private static boolean online(ServerPlayer player) {
        // A player counts as online while the server's player list still holds it; both a kick and
        // a ban take it out.
        return server.m_6846_().m_11314_().contains(player);
    }

    @Test
    void banWinsWhenBothThresholdsAreReached() throws Exception {
        ModConfig.AUTO_KICK.set(true);
        ModConfig.AUTO_BAN.set(true);
        ModConfig.STRIKES_BEFORE_KICK.set(1);
        ModConfig.STRIKES_BEFORE_BAN.set(1);
        ServerPlayer steve = server.join("Steve");
        long kicks = StatsManager.getTotalKicks();

        BanManager.handleDetection(steve, List.of("x.zip"));
        // Polls, because the ban runs later on the server thread, not inside handleDetection.
        await(() -> !online(steve));
        assertTrue(server.m_6846_().m_11295_().isBanned(steve.m_36316_()));
        assertEquals(kicks, StatsManager.getTotalKicks());
        assertEquals(0, BanManager.getStrikes(steve.m_20148_()), "a ban clears the strikes");
    }

    @Test
    void strikesBelowTheThresholdOnlyWarn() throws Exception {
        ServerPlayer alex = server.join("Alex");
        BanManager.handleDetection(alex, List.of("x.zip"));
        // resetConfig leaves AUTO_KICK and AUTO_BAN off, and in that state a detection adds no
        // strike at all.
        assertEquals(0, BanManager.getStrikes(alex.m_20148_()), "no strike with both actions off");

        ModConfig.AUTO_KICK.set(true);
        BanManager.handleDetection(alex, List.of("x.zip"));
        assertEquals(1, BanManager.getStrikes(alex.m_20148_()));
        // Gives a queued action time to run; with one strike against a kick threshold of 2, Alex
        // must still be online.
        Thread.sleep(200);
        assertTrue(online(alex));

        // The second strike reaches STRIKES_BEFORE_KICK = 2, so Alex is kicked, and not banned
        // because AUTO_BAN is off.
        BanManager.handleDetection(alex, List.of("x.zip"));
        await(() -> !online(alex));
        assertFalse(server.m_6846_().m_11295_().isBanned(alex.m_36316_()));
    }

    @Test
    void actionWaitsForTheDelay() throws Exception {
        ModConfig.USE_STRIKE_SYSTEM.set(false);
        ModConfig.AUTO_KICK.set(true);
        ModConfig.ACTION_DELAY_SECONDS.set(1);
        ServerPlayer bob = server.join("Bob");
        long start = System.currentTimeMillis();
        // Holds the server thread inside a task that waits on this latch, so the test can see that
        // the kick cannot run until the thread is released.
        CountDownLatch serverBusy = new CountDownLatch(1);
        server.execute(() -> {
            try {
                serverBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        BanManager.handleDetection(bob, List.of("x.zip"));
        // 1.5 s is past the 1 s delay, so only the blocked server thread can be keeping Bob
        // online.
        Thread.sleep(1500);
        assertTrue(online(bob), "the kick runs on the server thread, which is busy");
        serverBusy.countDown();
        await(() -> !online(bob));
        // The kick may not come before the configured second, counted from before the detection.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(0, BanManager.getStrikes(bob.m_20148_()), "no strikes without the strike system");
    }

    @Test
    void strikesResetAfterStrikeResetHours() throws Exception {
        // RECENT keeps its 2 strikes, while OLD reads 0 and is also gone from the saved file.
        assertEquals(2, BanManager.getStrikes(RECENT));
        assertEquals(0, BanManager.getStrikes(OLD));
        assertFalse(Files.readString(gameDir.resolve("config/xraydetected/strikes.json")).contains(OLD.toString()));
    }
}
