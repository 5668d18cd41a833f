/*
 * Writes a server TOML into serverconfig/ before the example game starts, then checks that the mod
 * loaded it. The asserts cover four things: the keyword list is replaced, an absent key keeps its
 * default, a pack whose name holds the keyword gets the player kicked, and the strike is recorded.
 * The config file must exist before TestGame.start, because the server reads serverconfig/ while
 * starting.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.await;
import static es.ellatia.xraydetected.TestGame.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.example.SinglePlayerGame;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.StatsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server config file takes effect: its keywords, autoKick and strike threshold kick the player. */
class ServerConfigTest {

    @Test
    void configuredKeywordAndAutoKickKickThePlayer(@TempDir Path gameDir) throws Exception {
        // Files.writeString does not create parent folders, so serverconfig/ is made first.
        Files.createDirectories(gameDir.resolve("serverconfig"));
        // A zero action delay and a threshold of one strike make the first detection kick at once.
        Files.writeString(gameDir.resolve("serverconfig/xraydetected-server.toml"), """
                [detection]
                keywords = ["superores"]
                [actions]
                autoKick = true
                actionDelaySeconds = 0
                [strikes]
                strikesBeforeKick = 1
                """);
        // SuperOres holds the keyword "superores" in different case, and its one texture is opaque
        // grey.
        TestGame.zip(gameDir.resolve("resourcepacks/SuperOres.zip"), "assets/minecraft/textures/block/stone.png", png(0xFF808080));
        TestGame.folder(gameDir.resolve("resourcepacks/MyXray"), "pack.mcmeta", "{}");

        SinglePlayerGame game = TestGame.start(gameDir, "Alex");
        assertEquals(List.of("superores"), ModConfig.KEYWORDS.get());
        // NOTIFY_ADMINS is absent from the TOML above, so this proves the partial file is merged
        // with defaults.
        assertEquals(true, ModConfig.NOTIFY_ADMINS.get(), "a missing key keeps its default");

        // The kick happens later, on the server thread, so this polls every 20 ms for up to 10
        // seconds until the player list is empty and one kick is counted.
        await(() -> game.server.m_6846_().m_11314_().isEmpty() && StatsManager.getTotalKicks() == 1);
        // TestGame.start captured System.out, so the disconnect line with its kick message can be
        // read back.
        assertTrue(TestGame.output().contains("Alex lost connection: §c[INDL] Xray texture pack detected!"));
        // The configured list holds only "superores", so only SuperOres.zip counts as a detection.
        assertEquals(1, StatsManager.getTotalDetections(), "MyXray no longer matches a keyword");
        assertEquals(1, BanManager.getStrikes(game.player.m_20148_()));
    }
}
