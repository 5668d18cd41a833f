/*
 * Runs /xraydetected commands through the same dispatcher call the example console uses, against
 * one game shared by every test, in which Alex has joined. Each command goes through run with a
 * new source named "Admin" whose feedback lines are appended to feedback. feedback is cleared
 * before each test, so feedback.get(0) is that test's first reply. Start-up waits for the join
 * scan, so the scan totals seen later have settled.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.example.SinglePlayerGame;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.StatsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admins' /xraydetected commands, run on the server console as the example runs them. */
class CommandsTest {

    @TempDir
    static Path gameDir;
    static SinglePlayerGame game;
    final List<String> feedback = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(gameDir, "Alex");
        // Waits for the join scan to be counted, so later scan totals start from 1.
        await(() -> StatsManager.getTotalScans() == 1);
    }

    @BeforeEach
    void clearFeedback() {
        feedback.clear();
    }

    private int run(String command) throws CommandSyntaxException {
        // Level 4 by default, above the level 2 the root requires.
        return run(command, 4);
    }

    private int run(String command, int permission) throws CommandSyntaxException {
        CommandSourceStack source = new CommandSourceStack(game.server, "Admin", permission, c -> feedback.add(c.getString()));
        // Runs on the test thread and returns the command's result, such as 1 on success or 0 for
        // clearstrikes with nothing to clear; syntax and permission failures are thrown as
        // CommandSyntaxException.
        return game.server.m_129892_().m_82094_().execute(command, source);
    }

    @Test
    void statsAreShownAndReset() throws Exception {
        // One recorded detection of bad.zip should read as "1 detections" and "bad.zip (1)"; the
        // scan total in the same line is not pinned.
        StatsManager.recordDetection("bad.zip");
        run("xraydetected stats");
        assertTrue(feedback.get(0).contains("scans, 1 detections, 0 kicks, 0 bans"), feedback.get(0));
        assertTrue(feedback.get(0).contains("Top packs: bad.zip (1)"), feedback.get(0));

        run("xraydetected stats reset");
        assertEquals(0, StatsManager.getTotalDetections());
        assertTrue(Files.readString(gameDir.resolve("config/xraydetected/stats.json")).contains("\"allTimeDetections\": 0"));
    }

    @Test
    void strikesAreShownAndCleared() throws Exception {
        ServerPlayer steve = game.server.join("Steve");
        // Two strikes added directly, so the strikes command must report 2.
        BanManager.addStrike(steve.m_20148_());
        BanManager.addStrike(steve.m_20148_());
        run("xraydetected strikes Steve");
        assertTrue(feedback.get(0).endsWith("Steve has 2 strike(s)"), feedback.get(0));

        assertEquals(1, run("xraydetected clearstrikes Steve"));
        assertEquals(0, BanManager.getStrikes(steve.m_20148_()));
        // The error is feedback.get(2), after the strikes line and the confirmation of the first
        // clear.
        assertEquals(0, run("xraydetected clearstrikes Steve"), "nothing left to clear");
        assertTrue(feedback.get(2).endsWith("Steve has no strikes"), feedback.get(2));
    }

    @Test
    void scanAsksThePlayersClientToRescan() throws Exception {
        long scans = StatsManager.getTotalScans();
        // The scan runs on Alex's client and is only seen when its report raises the scan total by
        // one.
        run("xraydetected scan Alex");
        await(() -> StatsManager.getTotalScans() == scans + 1);
    }

    @Test
    void kickAndBanByHandTellTheOtherAdmins() throws Exception {
        ServerPlayer steve = game.server.join("Steve2");
        ServerPlayer bob = game.server.join("Bob");
        // Kicks Steve2 and bans Bob by hand; both leave the player list, but only Bob goes on the
        // ban list.
        run("xraydetected kick Steve2 flying around");
        run("xraydetected ban Bob xray pack");

        assertFalse(game.server.m_6846_().m_11314_().contains(steve));
        assertFalse(game.server.m_6846_().m_11314_().contains(bob));
        assertFalse(game.server.m_6846_().m_11295_().isBanned(steve.m_36316_()));
        assertTrue(game.server.m_6846_().m_11295_().isBanned(bob.m_36316_()));
        // TestGame.output holds what the game printed: the kick reason ends up in Steve2's
        // disconnect message, and the ban notice reaches Alex as chat.
        assertTrue(TestGame.output().contains("Steve2 lost connection: §c[INDL] Kicked: flying around"));
        assertTrue(TestGame.output().contains("[chat to Alex] §6[INDL] §eAdmin banned Bob: xray pack"));
    }

    @Test
    void hashesAreCountedAndReloaded() throws Exception {
        // A 64-character hex value followed by a comment, written after start; the count stays 0
        // until reload reads the file again.
        Files.writeString(gameDir.resolve("config/xraydetected/known_hashes.txt"), "ef".repeat(32) + " # added by hand\n");
        run("xraydetected hashes");
        assertTrue(feedback.get(0).endsWith("Hash database: 0 hashes"), feedback.get(0));
        run("xraydetected hashes reload");
        assertEquals(1, HashDatabase.getHashCount());
    }

    @Test
    void badCommandsFailWithTheGamesError() {
        // An unknown player, a level-0 source, a kick without a reason and an unknown branch all
        // throw before any action is taken, and Alex is still online afterwards.
        assertEquals("No player was found", assertThrows(CommandSyntaxException.class, () -> run("xraydetected strikes Nobody")).getMessage());
        assertThrows(CommandSyntaxException.class, () -> run("xraydetected stats", 0), "operators only");
        assertThrows(CommandSyntaxException.class, () -> run("xraydetected kick Alex"), "the reason is needed");
        assertThrows(CommandSyntaxException.class, () -> run("xraydetected unknown"));
        assertTrue(game.server.m_6846_().m_11314_().contains(game.player));
    }
}
