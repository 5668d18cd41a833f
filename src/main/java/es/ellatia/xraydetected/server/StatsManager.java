/*
 * Counts scans, detections, kicks and bans as running totals, per calendar day, and per pack name
 * for detections. initialize must run first: it sets the path of stats.json, loads the all-time
 * totals and pack counts from it and restarts the session clock; until then saveStats does
 * nothing. Daily counts are kept only in memory, so they start empty on each run. Totals reach
 * disk after each ban, after each tenth detection, on reset, or when saveStats is called directly.
 */
package es.ellatia.xraydetected.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.ellatia.xraydetected.XrayDetectedMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Gestiona las estadísticas globales y por día de detecciones.
 */
public class StatsManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path statsFilePath;

    // Estadísticas en memoria
    private static final AtomicLong totalScans = new AtomicLong(0);
    private static final AtomicLong totalDetections = new AtomicLong(0);
    private static final AtomicLong totalKicks = new AtomicLong(0);
    private static final AtomicLong totalBans = new AtomicLong(0);
    /**
     * Set when the class loads and set again by initialize, so session minutes count from
     * initialization.
     */
    private static final AtomicLong sessionStart = new AtomicLong(System.currentTimeMillis());

    // Estadísticas por tipo de pack
    private static final Map<String, AtomicInteger> packFrequency = new HashMap<>();

    // Estadísticas por día
    private static final Map<String, DailyStats> dailyStats = new HashMap<>();

    /**
     * One entry per local date, held in dailyStats and never saved.
     */
    private static class DailyStats {
        int scans = 0;
        int detections = 0;
        int kicks = 0;
        int bans = 0;
    }

    /**
     * The shape of stats.json: Gson maps each field name to a JSON key, so renaming a field stops
     * existing files from restoring that value.
     */
    private static class PersistentStats {
        long allTimeScans = 0;
        long allTimeDetections = 0;
        long allTimeKicks = 0;
        long allTimeBans = 0;
        Map<String, Integer> topPacks = new HashMap<>();
    }

    /**
     * Inicializa el gestor de estadísticas.
     */
    public static void initialize() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("xraydetected");
            Files.createDirectories(configDir);
            statsFilePath = configDir.resolve("stats.json");
            loadStats();
            sessionStart.set(System.currentTimeMillis());
            XrayDetectedMod.LOGGER.info("[INDL] Stats manager initialized");
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to initialize stats: {}", e.getMessage());
        }
    }

    /**
     * Carga estadísticas persistentes del archivo.
     */
    private static void loadStats() {
        // With no file yet, all counters stay at zero and the first save creates it.
        if (statsFilePath == null || !Files.exists(statsFilePath)) {
            return;
        }

        try {
            String json = Files.readString(statsFilePath);
            PersistentStats stats = GSON.fromJson(json, PersistentStats.class);
            if (stats != null) {
                totalScans.set(stats.allTimeScans);
                totalDetections.set(stats.allTimeDetections);
                totalKicks.set(stats.allTimeKicks);
                totalBans.set(stats.allTimeBans);
                if (stats.topPacks != null) {
                    // Loaded counts become the starting value for each pack, and later detections
                    // add to them.
                    stats.topPacks.forEach((pack, count) -> packFrequency.put(pack, new AtomicInteger(count)));
                }
            }
        } catch (Exception e) {
            // Saving stops, so the all-time totals in the unread file are not overwritten.
            statsFilePath = null;
            XrayDetectedMod.LOGGER.error("[INDL] Failed to load stats: {}", e.getMessage());
        }
    }

    /**
     * Guarda estadísticas al archivo.
     */
    public static void saveStats() {
        if (statsFilePath == null) {
            return;
        }

        try {
            PersistentStats stats = new PersistentStats();
            stats.allTimeScans = totalScans.get();
            stats.allTimeDetections = totalDetections.get();
            stats.allTimeKicks = totalKicks.get();
            stats.allTimeBans = totalBans.get();
            // topPacks starts empty here, so the file holds exactly the current packFrequency
            // entries.
            packFrequency.forEach((pack, count) -> stats.topPacks.put(pack, count.get()));

            // The whole file is rewritten with the current totals each time.
            Files.writeString(statsFilePath, GSON.toJson(stats));
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to save stats: {}", e.getMessage());
        }
    }

    // === Métodos de registro ===

    public static void recordScan() {
        totalScans.incrementAndGet();
        getDailyStats().scans++;
    }

    public static void recordDetection(String packName) {
        totalDetections.incrementAndGet();
        getDailyStats().detections++;
        packFrequency.computeIfAbsent(packName, k -> new AtomicInteger(0)).incrementAndGet();
        // Guardar cada 10 detecciones
        if (totalDetections.get() % 10 == 0) {
            saveStats();
        }
    }

    public static void recordKick() {
        totalKicks.incrementAndGet();
        getDailyStats().kicks++;
    }

    public static void recordBan() {
        totalBans.incrementAndGet();
        getDailyStats().bans++;
        saveStats();
    }

    private static DailyStats getDailyStats() {
        // Keyed by the date in the system's default zone. A new day gets a new entry, and earlier
        // days stay in the map.
        String today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        return dailyStats.computeIfAbsent(today, k -> new DailyStats());
    }

    // === Métodos de acceso ===

    public static long getTotalScans() {
        return totalScans.get();
    }

    public static long getTotalDetections() {
        return totalDetections.get();
    }

    public static long getTotalKicks() {
        return totalKicks.get();
    }

    public static long getTotalBans() {
        return totalBans.get();
    }

    public static long getSessionDurationMinutes() {
        return (System.currentTimeMillis() - sessionStart.get()) / 60000;
    }

    public static Map<String, Integer> getTopPacks(int limit) {
        Map<String, Integer> top = new HashMap<>();
        // Entries are sorted by count, highest first, and the first limit are kept. The returned
        // HashMap does not keep that order. A negative limit makes Stream.limit throw.
        packFrequency.entrySet().stream()
                .sorted((a, b) -> b.getValue().get() - a.getValue().get())
                .limit(limit)
                .forEach(e -> top.put(e.getKey(), e.getValue().get()));
        return top;
    }

    public static String getTodayStats() {
        // Asking on a day with no activity creates that day's entry and reports all zeros.
        DailyStats today = getDailyStats();
        return String.format("Hoy: %d escaneos, %d detecciones, %d kicks, %d bans",
                today.scans, today.detections, today.kicks, today.bans);
    }

    /**
     * sessionStart is left unchanged. The zeros are written to disk too, unless loading failed and
     * saving was disabled.
     */
    public static void resetStats() {
        totalScans.set(0);
        totalDetections.set(0);
        totalKicks.set(0);
        totalBans.set(0);
        packFrequency.clear();
        dailyStats.clear();
        saveStats();
        XrayDetectedMod.LOGGER.info("[INDL] Stats reset");
    }
}
