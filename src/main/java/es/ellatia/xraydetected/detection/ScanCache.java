package es.ellatia.xraydetected.detection;

import es.ellatia.xraydetected.XrayDetectedMod;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * [INDL] Scan Cache - Caches scan results to avoid re-scanning unchanged resource packs.
 */
public class ScanCache {

    /**
     * Holds a result along with the file's modification time and size at the moment it was cached,
     * which later checks use to detect changes to the pack.
     */
    private static class CacheEntry {
        final long lastModified;
        final long fileSize;
        final XrayDetector.DetectionResult result;
        final long scanTime;
        
        CacheEntry(long lastModified, long fileSize, XrayDetector.DetectionResult result) {
            this.lastModified = lastModified;
            this.fileSize = fileSize;
            this.result = result;
            this.scanTime = System.currentTimeMillis();
        }
        
        boolean isValid(File file) {
            // Both values must match. A pack replaced with a file of the same size but a new
            // modification time, or the reverse, counts as changed.
            return file.lastModified() == lastModified && file.length() == fileSize;
        }
    }
    
    // Cache of pack file path -> scan result
    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    
    // Cache expiration time (1 hour)
    private static final long CACHE_EXPIRATION_MS = 60 * 60 * 1000;
    
    /**
     * Get a cached scan result if available and still valid.
     * 
     * @param packFile The resource pack file to check
     * @return The cached result, or null if not cached or expired
     */
    public static XrayDetector.DetectionResult getCachedResult(File packFile) {
        if (packFile == null || !packFile.exists()) {
            return null;
        }
        
        // Keyed by absolute path, so the same pack reached through two different paths gets two
        // separate entries.
        String key = packFile.getAbsolutePath();
        CacheEntry entry = cache.get(key);
        
        if (entry == null) {
            return null;
        }
        
        // Check if the file has changed
        if (!entry.isValid(packFile)) {
            cache.remove(key);
            XrayDetectedMod.LOGGER.debug("[INDL] Cache invalidated for {} (file changed)", packFile.getName());
            return null;
        }
        
        // Check if cache entry has expired
        if (System.currentTimeMillis() - entry.scanTime > CACHE_EXPIRATION_MS) {
            cache.remove(key);
            XrayDetectedMod.LOGGER.debug("[INDL] Cache expired for {}", packFile.getName());
            return null;
        }
        
        XrayDetectedMod.LOGGER.debug("[INDL] Cache hit for {}", packFile.getName());
        // A clean pack is cached as null, so a null here may mean either "clean" or "not cached";
        // use isCached to tell them apart.
        return entry.result;
    }
    
    /**
     * Check if a result is cached for a pack.
     */
    public static boolean isCached(File packFile) {
        if (packFile == null || !packFile.exists()) {
            return false;
        }
        
        String key = packFile.getAbsolutePath();
        CacheEntry entry = cache.get(key);
        
        if (entry == null) {
            return false;
        }
        
        // Check file change and expiration
        if (!entry.isValid(packFile) || System.currentTimeMillis() - entry.scanTime > CACHE_EXPIRATION_MS) {
            cache.remove(key);
            return false;
        }
        
        return true;
    }
    
    /**
     * Cache a scan result.
     * 
     * @param packFile The resource pack file
     * @param result The scan result (can be null for clean packs)
     */
    public static void cacheResult(File packFile, XrayDetector.DetectionResult result) {
        if (packFile == null || !packFile.exists()) {
            return;
        }
        
        String key = packFile.getAbsolutePath();
        // The file's time and size are read again here, after the scan, so a change made during
        // the scan is taken as the cached state.
        cache.put(key, new CacheEntry(packFile.lastModified(), packFile.length(), result));
        XrayDetectedMod.LOGGER.debug("[INDL] Cached result for {}: {}", packFile.getName(), 
                result == null ? "clean" : "detected");
    }
    
    /**
     * Clear the entire cache.
     */
    public static void clearCache() {
        int size = cache.size();
        cache.clear();
        XrayDetectedMod.LOGGER.info("[INDL] Cache cleared ({} entries)", size);
    }
    
    /**
     * Invalidate cache for a specific pack.
     */
    public static void invalidate(File packFile) {
        if (packFile == null) return;
        cache.remove(packFile.getAbsolutePath());
    }
    
    /**
     * Get cache size.
     */
    public static int getCacheSize() {
        return cache.size();
    }
    
    /**
     * Clean up expired entries (call periodically).
     */
    public static void cleanup() {
        long now = System.currentTimeMillis();
        int removed = 0;
        
        // Iterators over a ConcurrentHashMap do not throw on concurrent changes, so this loop can
        // run while other threads read or add entries.
        Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheEntry> entry = iterator.next();
            if (now - entry.getValue().scanTime > CACHE_EXPIRATION_MS) {
                iterator.remove();
                removed++;
            }
        }
        
        if (removed > 0) {
            XrayDetectedMod.LOGGER.debug("[INDL] Cache cleanup: removed {} expired entries", removed);
        }
    }
}
