/*
 * Writes stats.json, strikes.json and known_hashes.txt before start and checks that each is
 * loaded: 7 detections with old.zip at 7, two strikes for a random UUID, and two valid hashes out
 * of four lines. It then checks that a new strike is on disk at once, and that the stats file
 * holds the new scan total after the server stops.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.example.SinglePlayerGame;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.StatsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod saves is loaded at start, strikes are saved on change and stats when the server stops. */
class PersistenceTest {

    @Test
    void savedStateIsLoadedAtStartAndSavedOnChangeAndStop(@TempDir Path gameDir) throws Exception {
        String hash = "ab".repeat(32);
        UUID struck = UUID.randomUUID();
        TestGame.folder(gameDir.resolve("config/xraydetected"),
                "stats.json", "{\"allTimeScans\": 5, \"allTimeDetections\": 7, \"topPacks\": {\"old.zip\": 7}}",
                "strikes.json", "{\"" + struck + "\": {\"strikes\": 2, \"lastStrikeTime\": " + System.currentTimeMillis() + "}}",
                "known_hashes.txt", "# known packs\n" + hash.toUpperCase() + "  # old.zip\n" + "cd".repeat(32) + "\nnot-a-hash\n");

        SinglePlayerGame game = TestGame.start(gameDir, "Alex");
        assertEquals(7, StatsManager.getTotalDetections());
        assertEquals(7, StatsManager.getTopPacks(5).get("old.zip"));
        assertEquals(2, BanManager.getStrikes(struck));
        assertEquals(2, HashDatabase.getHashCount(), "comments and invalid lines are skipped");
        assertTrue(HashDatabase.isKnownXrayHash(hash));

        BanManager.addStrike(game.player.m_20148_());
        assertTrue(Files.readString(gameDir.resolve("config/xraydetected/strikes.json")).contains(game.player.m_20148_().toString()));

        // Five saved scans plus the join scan make 6, which stats.json must show once the server
        // has stopped.
        await(() -> StatsManager.getTotalScans() == 6);
        game.server.stop();
        assertTrue(Files.readString(gameDir.resolve("config/xraydetected/stats.json")).contains("\"allTimeScans\": 6"));
    }
}
