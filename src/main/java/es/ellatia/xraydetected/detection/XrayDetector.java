/*
 * Scans the game's resourcepacks folder and returns one DetectionResult for each entry judged
 * suspicious. HashCandidate and DetectionResult are the value types shared with TextureAnalyzer.
 * Each entry is skipped if its lowercase name contains a whitelist entry. Otherwise it is flagged
 * if it contains a configured keyword, or, when content scanning is on, it is answered from the
 * cache or analyzed by TextureAnalyzer. formatResults turns the list into a comma-separated line
 * of pack names.
 */
package es.ellatia.xraydetected.detection;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Handles detection of potentially malicious xray resource packs
 * Uses keyword matching and optionally content analysis via TextureAnalyzer.
 */
public class XrayDetector {

    /**
     * Pairs a texture hash with a label such as "transparent stone", so the hash can travel with a
     * detection.
     */
    public static class HashCandidate {
        public final String hash;
        public final String description;

        public HashCandidate(String hash, String description) {
            this.hash = hash;
            this.description = description;
        }
    }

    /**
     * One flagged pack. In this code, isContentBased is false for file-name keyword hits and true
     * for every result built by TextureAnalyzer.
     */
    public static class DetectionResult {
        public final String packName;
        public final String reason;
        public final boolean isContentBased;
        public final List<HashCandidate> hashCandidates;

        public DetectionResult(String packName, String reason, boolean isContentBased) {
            this(packName, reason, isContentBased, List.of());
        }

        public DetectionResult(String packName, String reason, boolean isContentBased, List<HashCandidate> hashCandidates) {
            this.packName = packName;
            this.reason = reason;
            this.isContentBased = isContentBased;
            // A null list becomes an empty one, so hashCandidates is never null.
            this.hashCandidates = hashCandidates != null ? hashCandidates : List.of();
        }

        public DetectionResult withHashCandidates(List<HashCandidate> newHashCandidates) {
            // Builds a new result and leaves this one unchanged.
            return new DetectionResult(packName, reason, isContentBased, newHashCandidates);
        }

        @Override
        public String toString() {
            return packName + " (" + reason + ")";
        }
    }

    /**
     * Scans all resource packs in the resourcepacks folder
     *
     * @return List of detection results for suspicious packs
     */
    public static List<DetectionResult> scanResourcePacks() {
        List<DetectionResult> results = new ArrayList<>();
        // Resolved under the game directory that FML reports.
        File resourcePacksDir = FMLPaths.GAMEDIR.get().resolve("resourcepacks").toFile();

        XrayDetectedMod.LOGGER.info("[INDL] Looking for resourcepacks in: {}", resourcePacksDir.getAbsolutePath());

        if (!resourcePacksDir.exists()) {
            XrayDetectedMod.LOGGER.warn("[INDL] Resourcepacks folder not found!");
            return results;
        }

        if (!resourcePacksDir.isDirectory()) {
            XrayDetectedMod.LOGGER.warn("[INDL] Resourcepacks path is not a directory!");
            return results;
        }

        // listFiles gives null when the folder cannot be listed.
        File[] files = resourcePacksDir.listFiles();
        if (files == null || files.length == 0) {
            XrayDetectedMod.LOGGER.info("[INDL] No resource packs found in folder");
            return results;
        }

        XrayDetectedMod.LOGGER.info("[INDL] Found {} files/folders in resourcepacks", files.length);

        // Config values are read once per scan and used for every entry.
        List<? extends String> keywords = ModConfig.KEYWORDS.get();
        List<? extends String> whitelist = ModConfig.WHITELIST.get();
        boolean useCache = ModConfig.USE_SCAN_CACHE.get();

        XrayDetectedMod.LOGGER.info("[INDL] Keywords: {}, Whitelist: {}, Cache: {}", 
            keywords.size(), whitelist.size(), useCache ? "ON" : "OFF");

        int scannedCount = 0;
        int cachedCount = 0;

        for (File file : files) {
            String fileName = file.getName();
            String fileNameLower = fileName.toLowerCase(Locale.ROOT);

            XrayDetectedMod.LOGGER.debug("[INDL] Checking: {}", fileName);

            // The whitelist is checked before keywords. With whitelist entry "faithful" and
            // keyword "xray", faithful_xray.zip is skipped entirely, including the content scan.
            if (isWhitelisted(fileNameLower, whitelist)) {
                XrayDetectedMod.LOGGER.debug("[INDL] -> Whitelisted, skipping");
                continue;
            }

            String matchedKeyword = findMatchingKeyword(fileNameLower, keywords);
            // A keyword hit ends the checks for that file, and its result is not cached.
            if (matchedKeyword != null) {
                XrayDetectedMod.LOGGER.warn("[INDL] -> KEYWORD MATCH: '{}'", matchedKeyword);
                // Candidates are collected only when the hash database is on; otherwise the list
                // is empty.
                List<HashCandidate> hashCandidates = TextureAnalyzer.collectHashCandidates(file);
                results.add(new DetectionResult(fileName, "keyword: " + matchedKeyword, false, hashCandidates));
                continue;
            }

            // Content-based detection (only for directories and zips)
            if (ModConfig.SCAN_PACK_CONTENT.get()) {
                // Plain files whose names do not end in .zip get no content scan.
                if (file.isDirectory() || fileNameLower.endsWith(".zip")) {
                    // Check cache first
                    if (useCache && ScanCache.isCached(file)) {
                        DetectionResult cached = ScanCache.getCachedResult(file);
                        if (cached != null) {
                            XrayDetectedMod.LOGGER.info("[INDL] -> Cache hit (detected): {}", fileName);
                            results.add(cached);
                        } else {
                            XrayDetectedMod.LOGGER.debug("[INDL] -> Cache hit (clean): {}", fileName);
                        }
                        // Counts cache hits whether the cached result was clean or a detection.
                        cachedCount++;
                    } else {
                        XrayDetectedMod.LOGGER.info("[INDL] -> Scanning content...");
                        scannedCount++;
                        DetectionResult contentResult = TextureAnalyzer.analyzePackContent(file);
                        if (contentResult != null) {
                            XrayDetectedMod.LOGGER.warn("[INDL] -> CONTENT DETECTION: {}", contentResult.reason);
                            results.add(contentResult);
                        } else {
                            XrayDetectedMod.LOGGER.debug("[INDL] -> Content OK");
                        }
                    }
                }
            } else {
                XrayDetectedMod.LOGGER.debug("[INDL] -> Content scanning disabled");
            }
        }

        XrayDetectedMod.LOGGER.info("[INDL] Scan complete. Scanned: {}, Cached: {}, Detections: {}", 
            scannedCount, cachedCount, results.size());

        return results;
    }

    /**
     * Checks if the file name contains any whitelisted entry
     *
     * @param fileName  The lowercase file name
     * @param whitelist List of whitelist entries
     * @return true if whitelisted
     */
    private static boolean isWhitelisted(String fileName, List<? extends String> whitelist) {
        for (String whitelistEntry : whitelist) {
            String entryLower = whitelistEntry.toLowerCase(Locale.ROOT);
            // Matching is by substring, so a short entry such as "pack" whitelists every name that
            // contains it.
            if (fileName.contains(entryLower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds if the file name contains any suspicious keyword
     *
     * @param fileName The lowercase file name
     * @param keywords List of keywords
     * @return The matched keyword or null if none found
     */
    private static String findMatchingKeyword(String fileName, List<? extends String> keywords) {
        for (String keyword : keywords) {
            // Keywords are tried in list order, and the first match is returned with its
            // configured letter case.
            if (fileName.contains(keyword.toLowerCase(Locale.ROOT))) {
                return keyword;
            }
        }
        return null;
    }

    /**
     * Formats detection results into a readable string
     *
     * @param results Detection results
     * @return Formatted string with pack names
     */
    public static String formatResults(List<DetectionResult> results) {
        // For non-empty input, only pack names are joined, for example "a.zip, b"; reasons are
        // left out.
        if (results.isEmpty()) {
            return "No suspicious packs detected";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(results.get(i).packName);
        }
        return sb.toString();
    }
}
