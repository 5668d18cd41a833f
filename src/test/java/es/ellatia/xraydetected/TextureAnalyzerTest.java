/*
 * Calls TextureAnalyzer.analyzePackContent directly on zip and folder packs built with TestGame,
 * asserting the reason string of the sign found, or null when none is. setUp points FMLPaths at
 * one static temp folder and initialises HashDatabase once for the whole class. All tests share
 * that folder, the hash database and ModConfig, so each pack gets its own name. A hash added in
 * one test stays for later ones, and the entry limit that one test lowers is restored in a finally
 * block.
 */
package es.ellatia.xraydetected;

import static es.ellatia.xraydetected.TestGame.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.detection.TextureAnalyzer;
import es.ellatia.xraydetected.detection.XrayDetector.DetectionResult;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What each content check finds in zip and folder packs. */
class TextureAnalyzerTest {

    private static final String STONE = "assets/minecraft/textures/block/stone.png";

    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() {
        FMLPaths.loadAbsolutePaths(dir);
        HashDatabase.initialize();
    }

    /**
     * A null result means a clean pack, which lets assertNull check the clean cases.
     */
    private static String reason(Path pack) {
        DetectionResult result = TextureAnalyzer.analyzePackContent(pack.toFile());
        return result == null ? null : result.reason;
    }

    @Test
    void zipSignsAreFound() throws Exception {
        assertEquals("suspicious pack.mcmeta: x-ray",
                reason(TestGame.zip(dir.resolve("mcmeta.zip"), "pack.mcmeta", "{\"description\": \"X-Ray ores\"}")));
        // Two model files under one xray folder give a count of 1, with the folder as the example.
        assertEquals("xray models: 1 references (e.g. assets/minecraft/models/xray)",
                reason(TestGame.zip(dir.resolve("folder.zip"), "assets/minecraft/models/xray/stone.json", "{}",
                        "assets/minecraft/models/xray/dirt.json", "{}")));
        // A blockstate whose model points into an xray folder is reported by its file name,
        // prefixed "blockstate:".
        assertEquals("xray models: 1 references (e.g. blockstate:stone.json)",
                reason(TestGame.zip(dir.resolve("blockstate.zip"), "assets/minecraft/blockstates/stone.json",
                        "{\"variants\": {\"\": {\"model\": \"minecraft:xray/stone\"}}}")));

        // Alpha 0x31 is flagged while 0x32 at the clean case below is not. The fully transparent
        // stone_bricks is not named in the reason.
        DetectionResult transparent = TextureAnalyzer.analyzePackContent(TestGame.zip(dir.resolve("transparent.zip"),
                STONE, png(0x31FFFFFF), "assets/minecraft/textures/block/stone_bricks.png", png(0)).toFile());
        assertEquals("transparent textures: stone", transparent.reason);
        // The first hash candidate is the hash of the flagged stone PNG's bytes.
        assertEquals(HashDatabase.calculateHash(png(0x31FFFFFF)), transparent.hashCandidates.get(0).hash);

        assertNull(reason(TestGame.zip(dir.resolve("clean.zip"), "pack.mcmeta", "{\"description\": \"Nice\"}",
                STONE, png(0x32FFFFFF))));
    }

    @Test
    void knownHashIsFoundWithoutTransparency() throws Exception {
        byte[] opaque = png(0xFF123456);
        // The texture is opaque, so only this added hash can flag it. The hash stays in the
        // database for the tests after this one.
        HashDatabase.addHash(HashDatabase.calculateHash(opaque), "test");
        assertEquals("known xray hashes: stone", reason(TestGame.zip(dir.resolve("known.zip"), STONE, opaque)));
        // The same bytes give a different reason in a folder pack than in a zip.
        assertEquals("transparent textures: stone (hash)", reason(TestGame.folder(dir.resolve("Known"), STONE, opaque)));
    }

    @Test
    void folderSignsAreFoundInOrder() throws Exception {
        // This pack also has an xray model folder, yet the mcmeta reason wins, so pack.mcmeta is
        // checked first.
        assertEquals("suspicious pack.mcmeta: cheat", reason(TestGame.folder(dir.resolve("A"),
                "pack.mcmeta", "a cheat pack", "assets/minecraft/models/xray/a.json", "{}")));
        // Model folders are reported ahead of the transparent deepslate texture in the same pack.
        assertEquals("xray model folders: assets/minecraft/models/xray", reason(TestGame.folder(dir.resolve("B"),
                "assets/minecraft/models/xray/a.json", "{}", "assets/minecraft/textures/blocks/deepslate.png", png(0))));
        // Textures under the plural textures/blocks path are checked too.
        assertEquals("transparent textures: deepslate", reason(TestGame.folder(dir.resolve("C"),
                "assets/minecraft/textures/blocks/deepslate.png", png(0))));
        assertNull(reason(TestGame.folder(dir.resolve("D"), "pack.mcmeta", "{}", STONE, png(0xFF808080))));
    }

    @Test
    void zipEntryLimitStopsTheScan() throws Exception {
        ModConfig.MAX_ZIP_ENTRIES.set(2);
        try {
            // With a limit of 2, the scan stops before the third entry, the transparent stone, so
            // nothing is found.
            assertNull(reason(TestGame.zip(dir.resolve("big.zip"), "a.txt", "", "b.txt", "", STONE, png(0))));
        } finally {
            ModConfig.MAX_ZIP_ENTRIES.set(5000);
        }
    }
}
