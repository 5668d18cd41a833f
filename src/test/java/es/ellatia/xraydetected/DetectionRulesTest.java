/*
 * Checks XrayDetector.scanResourcePacks on packs built in a temporary game directory, pointing the
 * game paths there before each scan. One test shows the folder xray-bsl going unreported although
 * its name holds a keyword, while a keyword name and a pack with a transparent stone texture are
 * reported. It also shows that turning SCAN_PACK_CONTENT off leaves only the keyword hit. The
 * other test shows results served from a cache until the pack's modification time changes.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.png;
import static org.junit.jupiter.api.Assertions.assertEquals;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.XrayDetector;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The order of the scan's rules, and the scan cache. */
class DetectionRulesTest {

    private static final String STONE = "assets/minecraft/textures/block/stone.png";

    private static List<String> scan(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        // Results become strings such as "ESP-Pack (keyword: esp)", so the tests can compare plain
        // text.
        return XrayDetector.scanResourcePacks().stream().map(Object::toString).toList();
    }

    @Test
    void whitelistComesBeforeKeywordsAndContentScanningCanBeOff(@TempDir Path gameDir) throws Exception {
        Path packs = gameDir.resolve("resourcepacks");
        TestGame.folder(packs.resolve("xray-bsl"), "pack.mcmeta", "{}");
        TestGame.folder(packs.resolve("ESP-Pack"), "pack.mcmeta", "{}");
        TestGame.zip(packs.resolve("Nice.zip"), STONE, png(0));
        // Sorted because the scan order is not pinned; png(0) as the stone texture is reported as
        // transparent.
        assertEquals(List.of("ESP-Pack (keyword: esp)", "Nice.zip (transparent textures: stone)"),
                scan(gameDir).stream().sorted().toList());

        ModConfig.SCAN_PACK_CONTENT.set(false);
        // finally restores the flag, because ModConfig values carry over to the rest of the test
        // run.
        try {
            assertEquals(List.of("ESP-Pack (keyword: esp)"), scan(gameDir));
        } finally {
            ModConfig.SCAN_PACK_CONTENT.set(true);
        }
    }

    @Test
    void cacheAnswersUntilThePackChanges(@TempDir Path gameDir) throws Exception {
        File pack = TestGame.zip(gameDir.resolve("resourcepacks/Nice.zip"), STONE, png(0)).toFile();
        // Backdates the time by 10 s so that it can be set back to exactly the same value after
        // the rewrite.
        long modified = pack.lastModified() - 10_000;
        pack.setLastModified(modified);
        assertEquals(1, scan(gameDir).size());

        long length = pack.length();
        // Renaming the entry to the same-length "stonx" keeps the zip the same size; with the time
        // restored, the cache still answers with the stale stone hit.
        TestGame.zip(pack.toPath(), STONE.replace("stone", "stonx"), png(0));
        assertEquals(length, pack.length());
        pack.setLastModified(modified);
        assertEquals(1, scan(gameDir).size(), "an unchanged time and size answer from the cache");

        // A time 5 s later counts as a change, so the pack is scanned again and, with no stone
        // texture left, nothing is reported.
        pack.setLastModified(modified + 5_000);
        assertEquals(List.of(), scan(gameDir));
    }
}
