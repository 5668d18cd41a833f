/*
 * Appends one line per detection to a file per day in the xraydetected/logs folder under the
 * config directory, and only while LOG_TO_FILE is on. Each line holds the time, the player's name
 * and UUID, and the packs and reasons joined by commas. A failed write is logged as an error and
 * never reaches the caller.
 */
package es.ellatia.xraydetected.server;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Registra las detecciones en un archivo por día en config/xraydetected/logs/.
 */
public class LogManager {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Añade una línea por detección al archivo del día, si logToFile está activado.
     */
    public static void logDetection(ServerPlayer player, List<String> suspiciousPacks, List<String> reasons) {
        // Returns before any path is touched, so with logging off the logs folder is never
        // created, as ReportPacketTest checks.
        if (!ModConfig.LOG_TO_FILE.get()) {
            return;
        }

        // One timestamp serves both the line and the file name, so a detection just past midnight
        // goes to the file whose date matches the time in its own line.
        LocalDateTime now = LocalDateTime.now();
        // Gives, for example, "Alex (<uuid>) | Packs: MyXray, SuperOres.zip | Reasons: ..." after
        // the bracketed time; %n ends the line with the platform's line separator.
        String line = String.format("[%s] %s (%s) | Packs: %s | Reasons: %s%n", now.format(TIME_FORMAT),
                player.m_7755_().getString(), player.m_20148_(),
                String.join(", ", suspiciousPacks), String.join(", ", reasons));

        try {
            Path logsDir = FMLPaths.CONFIGDIR.get().resolve("xraydetected").resolve("logs");
            // Run on every call, so the folder is created again if it has been removed while the
            // server runs.
            Files.createDirectories(logsDir);
            // LocalDate prints as year-month-day, which gives one file name per calendar day.
            Path logFile = logsDir.resolve("detections-" + now.toLocalDate() + ".log");
            // CREATE with APPEND starts the day's file on the first detection and adds to the end
            // of it afterwards.
            Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to write detection log: {}", e.getMessage());
        }
    }
}
