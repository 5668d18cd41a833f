/*
 * Decides whether a resource pack, given as a folder or a .zip file, looks like an xray pack, and
 * returns a DetectionResult with a reason, or null when nothing is found. analyzePackContent
 * consults the scan cache, sends the pack down the directory path or the zip path, and stores
 * whatever comes back. Both paths look for pack.mcmeta keywords, folders named xray, and the
 * listed base-terrain textures. Those textures are flagged when their hash is already known or
 * when at least 60 percent of their pixels are nearly transparent. Transparent textures also
 * produce HashCandidate entries that travel with the result. collectHashCandidates gathers only
 * those candidates, and XrayDetector calls it for packs matched by name.
 */
package es.ellatia.xraydetected.detection;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.XrayDetector.DetectionResult;
import es.ellatia.xraydetected.detection.XrayDetector.HashCandidate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * Analyzes resource pack content for xray-related textures.
 * Inspects PNG textures in blocks folder for suspicious transparency patterns.
 */
public class TextureAnalyzer {

    // Textures that are commonly made transparent in xray packs
    // These are the exact names (without .png extension)
    private static final List<String> BLOCKING_TEXTURES = Arrays.asList(
            "stone", "deepslate", "netherrack", "cobblestone",
            "dirt", "gravel", "granite", "diorite", "andesite",
            "tuff", "calcite", "basalt", "blackstone",
            "end_stone", "sandstone", "red_sandstone"
    );

    // Patterns in pack.mcmeta that might indicate xray pack
    private static final List<String> MCMETA_SUSPICIOUS_KEYWORDS = Arrays.asList(
            "xray", "x-ray", "x_ray", "see through", "transparent",
            "cheat", "hack", "wallhack", "esp", "ore finder", "cave finder"
    );

    // Alpha threshold - pixels with alpha below this are considered transparent
    private static final int ALPHA_THRESHOLD = 50;

    // Minimum percentage of transparent pixels to consider texture as xray
    private static final double TRANSPARENCY_THRESHOLD = 0.60;

    /**
     * Analyzes a resource pack file (directory or zip) for xray indicators.
     * Uses cache when enabled.
     */
    public static DetectionResult analyzePackContent(File packFile) {
        XrayDetectedMod.LOGGER.info("[INDL] Scanning pack: {}", packFile.getName());

        // When caching is on and the pack is cached, the stored value is returned as is. A stored
        // null also comes back directly, so the pack is reported clean without being read again.
        if (ModConfig.USE_SCAN_CACHE.get() && ScanCache.isCached(packFile)) {
            DetectionResult cached = ScanCache.getCachedResult(packFile);
            XrayDetectedMod.LOGGER.debug("[INDL] Using cached result for {}", packFile.getName());
            return cached;
        }

        // Stays null for a plain file that is neither a directory nor a .zip. It also stays null
        // when the analysis throws; the exception is logged and swallowed here.
        DetectionResult result = null;

        try {
            if (packFile.isDirectory()) {
                result = analyzeDirectory(packFile);
            } else if (packFile.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                result = analyzeZip(packFile);
            }
        } catch (Exception e) {
            XrayDetectedMod.LOGGER.error("[INDL] Error analyzing {}: {}", packFile.getName(), e.getMessage());
        }

        // Cache the result (even if null/clean)
        if (ModConfig.USE_SCAN_CACHE.get()) {
            // A null caused by an error or by an unsupported file type is stored the same way as a
            // real clean result.
            ScanCache.cacheResult(packFile, result);
        }

        return result;
    }

    /**
     * Analyzes an extracted resource pack directory.
     */
    private static DetectionResult analyzeDirectory(File dir) {
        // First: collect hash candidates (always, even if the pack.mcmeta check triggers)
        List<HashCandidate> hashCandidates = collectHashCandidatesFromDirectory(dir);

        // Check pack.mcmeta for suspicious content
        if (ModConfig.ANALYZE_PACK_MCMETA.get()) {
            // A keyword hit returns at once with the candidates gathered above attached, so the
            // folder and texture checks are skipped.
            DetectionResult mcmetaResult = analyzePackMcmeta(dir);
            if (mcmetaResult != null) {
                return mcmetaResult.withHashCandidates(hashCandidates);
            }
        }

        // Check for xray folder
        List<String> xrayFolders = findXrayFolders(dir, "");
        // Folder hits take priority over the texture checks. The reason lists each path relative
        // to the pack root, for example assets/minecraft/models/xray.
        if (!xrayFolders.isEmpty()) {
            XrayDetectedMod.LOGGER.warn("[INDL] XRAY FOLDERS FOUND in {}: {}", dir.getName(), xrayFolders.size());
            return new DetectionResult(dir.getName(), "xray model folders: " + String.join(", ", xrayFolders), true, hashCandidates);
        }

        // Check block textures for transparency
        return checkTransparentTextures(dir, hashCandidates);
    }

    /**
     * Analyzes pack.mcmeta for suspicious keywords like xray, x-ray, cheat, hack, etc.
     */
    private static DetectionResult analyzePackMcmeta(File dir) {
        // Only the pack.mcmeta at the folder root is read. Because the check loops over the
        // keywords, the first keyword in the list that occurs in the file is the one reported.
        File mcmetaFile = new File(dir, "pack.mcmeta");
        if (!mcmetaFile.exists()) {
            return null;
        }

        try {
            // The whole file is lowercased and matched by plain substring. A keyword therefore
            // also matches inside a longer word; for example, esp occurs inside respect.
            String content = Files.readString(mcmetaFile.toPath()).toLowerCase(Locale.ROOT);

            for (String keyword : MCMETA_SUSPICIOUS_KEYWORDS) {
                if (content.contains(keyword)) {
                    XrayDetectedMod.LOGGER.warn("[INDL] SUSPICIOUS pack.mcmeta in {}: keyword '{}'", dir.getName(), keyword);
                    return new DetectionResult(dir.getName(), "suspicious pack.mcmeta: " + keyword, true);
                }
            }
        } catch (IOException e) {
            // An unreadable file is treated like one with no keyword: the method returns null and
            // logs only at debug level.
            XrayDetectedMod.LOGGER.debug("[INDL] Could not read pack.mcmeta: {}", e.getMessage());
        }

        return null;
    }

    /**
     * Recursively searches for folders named "xray".
     */
    private static List<String> findXrayFolders(File dir, String currentPath) {
        // A folder named xray, in any letter case, is recorded with its path and is not searched
        // further. Every other folder is searched recursively.
        List<String> xrayFolders = new ArrayList<>();
        File[] files = dir.listFiles();

        // listFiles gives null when the path is not a directory or cannot be listed, and that case
        // is treated as empty.
        if (files == null) {
            return xrayFolders;
        }

        for (File file : files) {
            // Paths are built with forward slashes from the pack root, for example assets, then
            // assets/minecraft.
            String path = currentPath.isEmpty() ? file.getName() : currentPath + "/" + file.getName();

            if (file.isDirectory()) {
                if (file.getName().equalsIgnoreCase("xray")) {
                    xrayFolders.add(path);
                } else {
                    // Recurse into subdirectories
                    xrayFolders.addAll(findXrayFolders(file, path));
                }
            }
        }

        return xrayFolders;
    }

    /**
     * Analyzes a zip file resource pack.
     * Detection methods (in order of priority):
     * 1. pack.mcmeta contains suspicious keywords
     * 2. "xray" folder anywhere in the pack
     * 3. Block state JSON containing "xray" reference
     * 4. Known xray texture hash match
     * 5. Highly transparent texture patterns
     */
    private static DetectionResult analyzeZip(File zipFile) {
        // All findings are collected in one pass over the entries and ranked only after the loop.
        // Every check therefore keeps running even after an earlier one has matched.
        List<String> xrayPaths = new ArrayList<>();
        List<String> suspiciousTextures = new ArrayList<>();
        List<String> hashMatches = new ArrayList<>();
        List<HashCandidate> hashCandidates = new ArrayList<>();
        String mcmetaDetectionReason = null;
        int texturesChecked = 0;
        int entriesScanned = 0;
        // A limit of zero or less means no limit. Directory entries count toward the limit because
        // the counter is incremented before they are skipped; with a limit of 500, the loop stops
        // after the 500th entry of any kind.
        int maxEntries = ModConfig.MAX_ZIP_ENTRIES.get();

        boolean useHashDb = ModConfig.USE_HASH_DATABASE.get();
        boolean analyzeMcmeta = ModConfig.ANALYZE_PACK_MCMETA.get();

        try (ZipFile zip = new ZipFile(zipFile)) {
            XrayDetectedMod.LOGGER.info("[INDL] Scanning ZIP: {} ({} entries)", zipFile.getName(), zip.size());

            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                if (maxEntries > 0 && entriesScanned >= maxEntries) {
                    XrayDetectedMod.LOGGER.warn("[INDL] ZIP entry limit reached ({}) for {}", maxEntries, zipFile.getName());
                    break;
                }
                ZipEntry entry = entries.nextElement();
                entriesScanned++;
                if (entry.isDirectory()) continue;

                String entryName = entry.getName();
                String entryNameLower = entryName.toLowerCase(Locale.ROOT);

                // Check pack.mcmeta for suspicious content
                if (analyzeMcmeta && mcmetaDetectionReason == null && entryNameLower.equals("pack.mcmeta")) {
                    try (InputStream is = zip.getInputStream(entry)) {
                        byte[] bytes = is.readAllBytes();
                        String content = new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                        for (String keyword : MCMETA_SUSPICIOUS_KEYWORDS) {
                            if (content.contains(keyword)) {
                                XrayDetectedMod.LOGGER.warn("[INDL] SUSPICIOUS pack.mcmeta: '{}'", keyword);
                                mcmetaDetectionReason = "suspicious pack.mcmeta: " + keyword;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }

                // Check for "xray" folder anywhere in the path
                if (entryNameLower.contains("/xray/") || entryNameLower.contains("\\xray\\") ||
                    entryNameLower.contains("/xray\\") || entryNameLower.contains("\\xray/")) {
                    // Both slash styles are tested because entry names may use either one. Each
                    // distinct folder prefix is recorded once; for example,
                    // .../models/xray/stone.json and .../models/xray/dirt.json add a single path.
                    // A root-level xray/ entry has no leading separator and is not matched.
                    String parentPath = getXrayParentPath(entryNameLower);
                    if (!xrayPaths.contains(parentPath)) {
                        xrayPaths.add(parentPath);
                        XrayDetectedMod.LOGGER.warn("[INDL] XRAY FOLDER FOUND: {}", parentPath);
                    }
                }

                // Check block state JSONs for xray references
                if (entryNameLower.contains("blockstates/") && entryNameLower.endsWith(".json")) {
                    // A blockstate file is flagged once per file name when its text contains xray
                    // right after a quote, slash, backslash or colon. The name is stored with a
                    // blockstate: prefix in the same list as folder paths, so both kinds count
                    // toward the xray-models reason.
                    try (InputStream is = zip.getInputStream(entry)) {
                        byte[] bytes = is.readAllBytes();
                        String content = new String(bytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                        if (content.contains("\"xray") || content.contains("/xray") || 
                            content.contains("\\xray") || content.contains(":xray")) {
                            String blockName = extractFileName(entryNameLower);
                            if (!xrayPaths.contains("blockstate:" + blockName)) {
                                xrayPaths.add("blockstate:" + blockName);
                                XrayDetectedMod.LOGGER.warn("[INDL] XRAY BLOCKSTATE: {}", blockName);
                            }
                        }
                    } catch (Exception e) {
                        // Ignore errors reading json
                    }
                }

                // Check for PNG textures in block folder
                if (entryNameLower.contains("textures/block") && entryNameLower.endsWith(".png")) {
                    // The contains test also accepts textures/blocks folders. For example,
                    // assets/minecraft/textures/block/stone.png yields stone.png and then stone,
                    // and that name must exactly equal an entry of BLOCKING_TEXTURES.
                    String fileName = extractFileName(entryNameLower);
                    String textureName = fileName.replace(".png", "");

                    if (BLOCKING_TEXTURES.contains(textureName)) {
                        // This counter is used only in the final OK log line.
                        texturesChecked++;
                        try (InputStream is = zip.getInputStream(entry)) {
                            byte[] imageBytes = is.readAllBytes();

                            // First: check hash database (fast!)
                            if (useHashDb) {
                                // The hash is taken over the raw file bytes, not over the decoded
                                // pixels.
                                String hash = HashDatabase.calculateHash(imageBytes);
                                if (hash != null && HashDatabase.isKnownXrayHash(hash)) {
                                    hashMatches.add(textureName);
                                    XrayDetectedMod.LOGGER.warn("[INDL] KNOWN XRAY HASH: {} ({})", textureName, hash.substring(0, 16) + "...");
                                    // Moves to the next entry after the stream is closed. A
                                    // hash-matched texture is never decoded, so it never becomes a
                                    // hash candidate.
                                    continue;
                                }
                            }

                            // Second: analyze image transparency
                            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
                            // ImageIO returns null for data it cannot decode, and that counts as
                            // not transparent.
                            if (image != null && isHighlyTransparent(image)) {
                                suspiciousTextures.add(textureName);
                                XrayDetectedMod.LOGGER.warn("[INDL] TRANSPARENT TEXTURE: {}", textureName);

                                // The hash is computed again here because the earlier value exists
                                // only when the hash database is enabled.
                                String hash = HashDatabase.calculateHash(imageBytes);
                                if (hash != null) {
                                    hashCandidates.add(new HashCandidate(hash, "transparent " + textureName));
                                }
                            }
                        } catch (Exception e) {
                            // Ignore errors reading texture
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Any failure opening or reading the zip discards everything found so far and reports
            // null.
            XrayDetectedMod.LOGGER.error("[INDL] Error reading ZIP {}: {}", zipFile.getName(), e.getMessage());
            return null;
        }

        // Report results in priority order
        if (mcmetaDetectionReason != null) {
            // Only one reason is reported, chosen by a fixed priority. Every result carries all
            // the transparent-texture candidates, whichever check produced it.
            return new DetectionResult(zipFile.getName(), mcmetaDetectionReason, true, hashCandidates);
        }

        if (!xrayPaths.isEmpty()) {
            XrayDetectedMod.LOGGER.warn("[INDL] XRAY DETECTED in {} - {} xray references found", zipFile.getName(), xrayPaths.size());
            // Shows the total and at most the first three references. For example, five paths
            // yield "xray models: 5 references (e.g. a, b, c)".
            return new DetectionResult(zipFile.getName(), "xray models: " + xrayPaths.size() + " references (e.g. " + 
                    String.join(", ", xrayPaths.subList(0, Math.min(3, xrayPaths.size()))) + ")", true, hashCandidates);
        }

        if (!hashMatches.isEmpty()) {
            XrayDetectedMod.LOGGER.warn("[INDL] XRAY DETECTED in {} - known hash matches", zipFile.getName());
            return new DetectionResult(zipFile.getName(), "known xray hashes: " + String.join(", ", hashMatches), true, hashCandidates);
        }

        if (!suspiciousTextures.isEmpty()) {
            XrayDetectedMod.LOGGER.warn("[INDL] XRAY DETECTED in {} - transparent textures", zipFile.getName());
            return new DetectionResult(zipFile.getName(), "transparent textures: " + String.join(", ", suspiciousTextures), true, hashCandidates);
        }

        XrayDetectedMod.LOGGER.info("[INDL] Pack {} - OK (scanned {} entries, checked {} textures)", zipFile.getName(), entriesScanned, texturesChecked);
        // Null here means the pack is clean.
        return null;
    }

    /**
     * Gets the path up to and including the xray folder.
     */
    private static String getXrayParentPath(String path) {
        // The index points at the separator before xray, and adding 5 keeps that separator plus
        // the four letters. For example, assets/minecraft/models/xray/stone.json gives index 23
        // and returns assets/minecraft/models/xray. An index of 0 or -1 returns the path
        // unchanged.
        int xrayIndex = path.toLowerCase().indexOf("/xray");
        if (xrayIndex == -1) xrayIndex = path.toLowerCase().indexOf("\\xray");
        if (xrayIndex > 0) {
            return path.substring(0, xrayIndex + 5); // +5 for "/xray" or "\xray"
        }
        return path;
    }

    /**
     * Extracts just the filename from a path.
     */
    private static String extractFileName(String path) {
        // Whichever separator comes last wins. A name with neither separator is returned whole,
        // and a trailing separator yields an empty string.
        int lastSlash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
    }

    /**
     * Collects hash candidates from a pack.
     * This scans for transparent textures regardless of detection results.
     * 
     * @param packFile The resource pack to scan
     * @return List of hash candidates found
     */
    public static List<HashCandidate> collectHashCandidates(File packFile) {
        // When the hash database is off, nothing is collected. Unsupported file types and errors
        // also yield an empty immutable list.
        if (!ModConfig.USE_HASH_DATABASE.get()) {
            return List.of();
        }

        try {
            if (packFile.isDirectory()) {
                return collectHashCandidatesFromDirectory(packFile);
            } else if (packFile.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                return collectHashCandidatesFromZip(packFile);
            }
        } catch (Exception e) {
            XrayDetectedMod.LOGGER.debug("[INDL] Could not collect hash candidates from {}: {}", 
                packFile.getName(), e.getMessage());
        }

        return List.of();
    }

    /**
     * Collects hash candidates from a ZIP file.
     */
    private static List<HashCandidate> collectHashCandidatesFromZip(File zipFile) {
        // Uses the same texture selection as analyzeZip but with no entry limit and no known-hash
        // lookup. Every transparent blocking texture is hashed, even if its hash is already known.
        List<HashCandidate> candidates = new ArrayList<>();

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;

                String entryNameLower = entry.getName().toLowerCase(Locale.ROOT);

                if (entryNameLower.contains("textures/block") && entryNameLower.endsWith(".png")) {
                    String fileName = extractFileName(entryNameLower);
                    String textureName = fileName.replace(".png", "");

                    if (BLOCKING_TEXTURES.contains(textureName)) {
                        try (InputStream is = zip.getInputStream(entry)) {
                            byte[] imageBytes = is.readAllBytes();
                            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
                            if (image != null && isHighlyTransparent(image)) {
                                String hash = HashDatabase.calculateHash(imageBytes);
                                if (hash != null) {
                                    candidates.add(new HashCandidate(hash, "transparent " + textureName));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failure while reading keeps the candidates collected before it.
            XrayDetectedMod.LOGGER.debug("[INDL] Could not read ZIP {} for hash candidates: {}", zipFile.getName(), e.getMessage());
        }

        return candidates;
    }

    /**
     * Finds the block textures directory in a pack (supports alt path).
     */
    private static File findBlockTexturesDir(File dir) {
        // block is tried before blocks, so a pack that has both is checked only in block.
        String[] possiblePaths = {
            "assets/minecraft/textures/block",
            "assets/minecraft/textures/blocks"
        };
        
        for (String path : possiblePaths) {
            File testDir = new File(dir, path);
            if (testDir.exists()) {
                return testDir;
            }
        }
        return null;
    }

    /**
     * Collects hash candidates from a directory.
     */
    private static List<HashCandidate> collectHashCandidatesFromDirectory(File dir) {
        // Probes only the listed names directly inside the single textures folder that was found.
        // It does not check USE_HASH_DATABASE itself: collectHashCandidates checks it first, but
        // analyzeDirectory calls this method directly.
        List<HashCandidate> candidates = new ArrayList<>();

        File texturesDir = findBlockTexturesDir(dir);

        if (texturesDir == null) {
            return candidates;
        }

        for (String blockTexture : BLOCKING_TEXTURES) {
            File textureFile = new File(texturesDir, blockTexture + ".png");
            if (!textureFile.exists()) continue;

            try {
                // The file is read twice, once as bytes for hashing and once through ImageIO for
                // decoding.
                byte[] fileBytes = Files.readAllBytes(textureFile.toPath());
                BufferedImage image = ImageIO.read(textureFile);
                if (image != null && isHighlyTransparent(image)) {
                    String hash = HashDatabase.calculateHash(fileBytes);
                    if (hash != null) {
                        candidates.add(new HashCandidate(hash, "transparent " + blockTexture));
                    }
                }
            } catch (IOException ignored) {
            }
        }

        return candidates;
    }

    /**
     * Checks blocking textures in a directory for high transparency.
     * Also checks against known xray hashes from the database.
     */
    private static DetectionResult checkTransparentTextures(File dir, List<HashCandidate> precomputedHashCandidates) {
        // With no textures folder there is no finding. The precomputed candidates are then dropped
        // along with the null result.
        File texturesDir = findBlockTexturesDir(dir);

        if (texturesDir == null) {
            return null;
        }

        List<String> suspiciousTextures = new ArrayList<>();
        boolean useHashDb = ModConfig.USE_HASH_DATABASE.get();

        for (String blockTexture : BLOCKING_TEXTURES) {
            File textureFile = new File(texturesDir, blockTexture + ".png");
            if (textureFile.exists()) {
                try {
                    byte[] fileBytes = Files.readAllBytes(textureFile.toPath());
                    // Check hash database first (fast!)
                    if (useHashDb) {
                        String hash = HashDatabase.calculateHash(fileBytes);
                        if (hash != null && HashDatabase.isKnownXrayHash(hash)) {
                            // Hash hits are labelled differently from transparency hits, so a
                            // reason can read "stone (hash), gravel".
                            suspiciousTextures.add(blockTexture + " (hash)");
                            continue;
                        }
                    }

                    // Fall back to transparency analysis
                    BufferedImage image = ImageIO.read(textureFile);
                    if (image != null && isHighlyTransparent(image)) {
                        suspiciousTextures.add(blockTexture);
                    }
                } catch (IOException ignored) {
                }
            }
        }

        if (!suspiciousTextures.isEmpty()) {
            // The candidates passed in are attached unchanged; this method adds none of its own.
            return new DetectionResult(dir.getName(), "transparent textures: " + String.join(", ", suspiciousTextures), true, precomputedHashCandidates);
        }

        return null;
    }

    /**
     * Checks if a BufferedImage has a high percentage of transparent pixels.
     */
    private static boolean isHighlyTransparent(BufferedImage image) {
        if (image == null) return false;

        int width = image.getWidth();
        int height = image.getHeight();
        int totalPixels = width * height;
        int transparentPixels = 0;

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int rgba = image.getRGB(x, y);
                // getRGB returns default ARGB, so the top byte is the alpha value. Images without
                // an alpha channel report 255 and are never counted as transparent.
                int alpha = (rgba >> 24) & 0xFF;

                // Alpha values from 0 to 49 count as transparent.
                if (alpha < ALPHA_THRESHOLD) {
                    transparentPixels++;
                }
            }
        }

        // For example, a 16x16 texture has 256 pixels and needs at least 154 transparent ones.
        // 153/256 is about 0.598 and falls short, while 154/256 is about 0.602.
        double transparencyRatio = (double) transparentPixels / totalPixels;
        return transparencyRatio >= TRANSPARENCY_THRESHOLD;
    }
}
