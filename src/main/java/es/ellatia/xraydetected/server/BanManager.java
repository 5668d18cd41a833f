package es.ellatia.xraydetected.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Gestiona el sistema de baneos y kicks.
 * Incluye sistema de strikes y opciones de configuración.
 */
public class BanManager {

    /**
     * One worker thread waits out every delayed kick or ban, then hands the action to the server
     * thread, so the wait never holds up the thread that handled the detection.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Sistema de strikes en memoria (se guarda al disco)
    private static final Map<UUID, StrikeData> playerStrikes = new ConcurrentHashMap<>();

    // Ruta del archivo de strikes
    private static Path strikesFilePath;

    /**
     * Datos de strikes de un jugador.
     */
    private static class StrikeData {
        /**
         * Both fields stay package-visible and mutable because Gson fills them by reflection when
         * loading strikes.json and reads them when saving.
         */
        int strikes = 0;
        /**
         * Epoch milliseconds of the latest strike; 0 means no strike time was recorded, and then
         * the timed reset never applies.
         */
        long lastStrikeTime = 0;

        /**
         * Gson and computeIfAbsent both rely on this empty constructor, which starts at zero
         * strikes.
         */
        StrikeData() {
        }

        StrikeData(int strikes, long lastStrikeTime) {
            this.strikes = strikes;
            this.lastStrikeTime = lastStrikeTime;
        }
    }

    /**
     * Inicializa el BanManager y carga los strikes guardados.
     */
    public static void initialize() {
        try {
            // Strikes and stats share the same config/xraydetected folder.
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("xraydetected");
            Files.createDirectories(configDir);
            strikesFilePath = configDir.resolve("strikes.json");
            // Loading runs only after the path is set, because loadStrikes returns at once while
            // the path is null.
            loadStrikes();
            XrayDetectedMod.LOGGER.info("[INDL] Strike system initialized");
        } catch (IOException e) {
            // On failure the path may stay null, so strikes then live only in memory and every
            // save quietly does nothing.
            XrayDetectedMod.LOGGER.error("[INDL] Failed to initialize strike system: {}", e.getMessage());
        }
    }

    /**
     * Carga los strikes desde el archivo.
     */
    private static void loadStrikes() {
        // A missing file is the normal first start and leaves the map empty.
        if (strikesFilePath == null || !Files.exists(strikesFilePath)) {
            return;
        }

        try {
            String json = Files.readString(strikesFilePath);
            // Keys are stored as strings because JSON object keys are strings; they are turned
            // back into UUIDs below.
            Type type = new TypeToken<Map<String, StrikeData>>() {
            }.getType();
            Map<String, StrikeData> loaded = GSON.fromJson(json, type);

            if (loaded != null) {
                loaded.forEach((uuidStr, data) -> {
                    try {
                        // Entries whose key is not a valid UUID are dropped one by one, so one bad
                        // key does not lose the rest of the file.
                        playerStrikes.put(UUID.fromString(uuidStr), data);
                    } catch (IllegalArgumentException ignored) {
                    }
                });
            }
        } catch (Exception e) {
            // Any parse error leaves only the entries already added before the failure, and
            // saving stops, so the unread file is not overwritten.
            strikesFilePath = null;
            XrayDetectedMod.LOGGER.error("[INDL] Failed to load strikes: {}", e.getMessage());
        }
    }

    /**
     * Guarda los strikes al archivo.
     */
    private static void saveStrikes() {
        if (strikesFilePath == null) {
            return;
        }

        try {
            // The UUID-keyed map is copied under string keys so that the JSON keys match what
            // loadStrikes parses back.
            Map<String, StrikeData> toSave = new ConcurrentHashMap<>();
            playerStrikes.forEach((uuid, data) -> toSave.put(uuid.toString(), data));
            // The whole file is rewritten on every change; it holds every player currently tracked
            // in memory.
            Files.writeString(strikesFilePath, GSON.toJson(toSave));
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to save strikes: {}", e.getMessage());
        }
    }

    /**
     * Obtiene el número de strikes de un jugador, considerando el reset automático.
     */
    public static int getStrikes(UUID playerUUID) {
        StrikeData data = playerStrikes.get(playerUUID);
        if (data == null) {
            return 0;
        }

        // Verificar si han pasado las horas de reset
        int resetHours = ModConfig.STRIKE_RESET_HOURS.get();
        // A reset window of 0 or less turns automatic expiry off, so strikes then last until
        // cleared.
        if (resetHours > 0 && data.lastStrikeTime > 0) {
            // Whole hours by integer division: with a 24-hour window, 23h59m since the last strike
            // gives 23 and the strikes are kept, while 24h00m gives 24 and they expire.
            long hoursSinceLastStrike = (System.currentTimeMillis() - data.lastStrikeTime) / (60 * 60 * 1000);
            if (hoursSinceLastStrike >= resetHours) {
                // An expired entry is removed and saved here, so later calls find no entry and
                // return 0 at once.
                playerStrikes.remove(playerUUID);
                saveStrikes();
                return 0;
            }
        }

        return data.strikes;
    }

    /**
     * Añade un strike a un jugador.
     */
    public static int addStrike(UUID playerUUID) {
        // The entry is created if missing, so the first strike gives 1.
        StrikeData data = playerStrikes.computeIfAbsent(playerUUID, k -> new StrikeData());

        // Verificar reset automático antes de añadir
        int resetHours = ModConfig.STRIKE_RESET_HOURS.get();
        if (resetHours > 0 && data.lastStrikeTime > 0) {
            long hoursSinceLastStrike = (System.currentTimeMillis() - data.lastStrikeTime) / (60 * 60 * 1000);
            if (hoursSinceLastStrike >= resetHours) {
                // After an expired window the count restarts, so this strike becomes strike 1 and
                // not old count + 1.
                data.strikes = 0;
            }
        }

        data.strikes++;
        // Each new strike restarts the reset window from now.
        data.lastStrikeTime = System.currentTimeMillis();
        saveStrikes();

        XrayDetectedMod.LOGGER.info("[INDL] Player {} now has {} strike(s)", playerUUID, data.strikes);
        return data.strikes;
    }

    /**
     * Limpia los strikes de un jugador.
     */
    public static void clearStrikes(UUID playerUUID) {
        // The file is written only when an entry was really removed.
        if (playerStrikes.remove(playerUUID) != null) {
            saveStrikes();
            XrayDetectedMod.LOGGER.info("[INDL] Cleared strikes for {}", playerUUID);
        }
    }

    /**
     * Maneja una detección de xray, aplicando las acciones configuradas.
     */
    public static void handleDetection(ServerPlayer player, List<String> suspiciousPacks) {
        boolean shouldKick = ModConfig.AUTO_KICK.get();
        boolean shouldBan = ModConfig.AUTO_BAN.get();

        // With both actions off, no strike is added and no stats are recorded.
        if (!shouldKick && !shouldBan) {
            return; // No hacer nada si ambas están desactivadas
        }

        boolean useStrikes = ModConfig.USE_STRIKE_SYSTEM.get();
        int delaySeconds = ModConfig.ACTION_DELAY_SECONDS.get();
        String playerName = player.m_7755_().getString();
        UUID playerUUID = player.m_20148_();

        // Sistema de strikes
        if (useStrikes) {
            // The strike is added before the thresholds are checked, so the detection that reaches
            // the limit triggers the action itself.
            int strikes = addStrike(playerUUID);
            int strikesForKick = ModConfig.STRIKES_BEFORE_KICK.get();
            int strikesForBan = ModConfig.STRIKES_BEFORE_BAN.get();

            // Enviar advertencia al jugador
            player.m_213846_(Component.m_237113_(
                    "§c[INDL] §eStrike " + strikes + " - Xray pack detected! §7Remove it immediately."));

            XrayDetectedMod.LOGGER.info("[INDL] Player {} has {} strikes (kick at {}, ban at {})",
                    playerName, strikes, strikesForKick, strikesForBan);

            // Verificar si alcanzó el límite para kick/ban
            if (shouldBan && strikes >= strikesForBan) {
                // Ban is checked first and wins when both limits are reached; the player is not
                // also kicked by a separate action.
                scheduleAction(player, suspiciousPacks, delaySeconds, false, true);
                // Stats are counted when the action is scheduled, not when it runs, so a player
                // who leaves before the delay still counts.
                StatsManager.recordBan();
            } else if (shouldKick && strikes >= strikesForKick) {
                scheduleAction(player, suspiciousPacks, delaySeconds, true, false);
                StatsManager.recordKick();
            }
        } else {
            // Sistema sin strikes
            if (delaySeconds > 0) {
                XrayDetectedMod.LOGGER.info("[INDL] Scheduling action for {} in {} seconds",
                        playerName, delaySeconds);
                // Both flags are passed through; executeAction then applies only the ban when both
                // are on.
                scheduleAction(player, suspiciousPacks, delaySeconds, shouldKick, shouldBan);
            } else {
                executeAction(player, suspiciousPacks, shouldKick, shouldBan);
            }

            // This mirrors the ban-over-kick order used in executeAction.
            if (shouldBan) {
                StatsManager.recordBan();
            } else if (shouldKick) {
                StatsManager.recordKick();
            }
        }
    }

    /**
     * Programa una acción para ejecutar después del delay.
     */
    private static void scheduleAction(ServerPlayer player, List<String> suspiciousPacks,
            int delaySeconds, boolean shouldKick, boolean shouldBan) {
        scheduler.schedule(() -> {
            // When the delay ends, the action is handed to the server thread, which owns the ban
            // list, the connection and the strikes; it runs only if these checks on the player
            // still pass there, otherwise it is skipped with no retry.
            if (player.m_20194_() != null) {
                player.m_20194_().execute(() -> {
                    if (player.m_20194_().m_6846_().m_11259_(player.m_20148_()) != null) {
                        executeAction(player, suspiciousPacks, shouldKick, shouldBan);
                    }
                });
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Ejecuta la acción de kick o ban.
     */
    private static void executeAction(ServerPlayer player, List<String> suspiciousPacks,
            boolean shouldKick, boolean shouldBan) {
        String playerName = player.m_7755_().getString();

        if (shouldBan) {
            banPlayer(player, suspiciousPacks);
            XrayDetectedMod.LOGGER.warn("[INDL] BANNED player {} for xray: {}",
                    playerName, String.join(", ", suspiciousPacks));
        } else if (shouldKick) {
            kickPlayer(player);
            XrayDetectedMod.LOGGER.warn("[INDL] KICKED player {} for xray: {}",
                    playerName, String.join(", ", suspiciousPacks));
        }
    }

    /**
     * Kickea a un jugador del servidor.
     */
    public static void kickPlayer(ServerPlayer player) {
        String message = ModConfig.KICK_MESSAGE.get();
        player.f_8906_.m_9942_(Component.m_237113_(message));
    }

    /**
     * Banea a un jugador del servidor.
     */
    public static void banPlayer(ServerPlayer player, List<String> suspiciousPacks) {
        if (player.m_20194_() == null) {
            return;
        }

        String banMessage = ModConfig.BAN_MESSAGE.get();
        // The reason lists every suspicious pack joined by ", ".
        String reason = "Xray detected: " + String.join(", ", suspiciousPacks);

        // Obtener la lista de baneos del servidor
        UserBanList banList = player.m_20194_().m_6846_().m_11295_();

        // Crear entrada de baneo
        UserBanListEntry banEntry = new UserBanListEntry(
                player.m_36316_(), // GameProfile del jugador
                new Date(), // Fecha de baneo
                "[INDL] XRAY DETECTED", // Fuente del baneo
                null, // Sin expiración (baneo permanente)
                reason // Razón del baneo
        );

        // Agregar a la lista de baneados
        banList.m_11381_(banEntry);

        // Limpiar strikes del jugador baneado
        clearStrikes(player.m_20148_());

        // Kickear al jugador
        player.f_8906_.m_9942_(Component.m_237113_(banMessage));
    }

    /**
     * Método para que admins kickeen manualmente.
     */
    public static void manualKick(ServerPlayer player, String reason) {
        player.f_8906_.m_9942_(Component.m_237113_("§c[INDL] Kicked: " + reason));
    }

    /**
     * Método para que admins baneen manualmente.
     */
    public static void manualBan(ServerPlayer player, String reason) {
        if (player.m_20194_() == null) {
            return;
        }

        UserBanList banList = player.m_20194_().m_6846_().m_11295_();

        UserBanListEntry banEntry = new UserBanListEntry(
                player.m_36316_(),
                new Date(),
                "[INDL] Manual Ban",
                null,
                reason);

        banList.m_11381_(banEntry);
        clearStrikes(player.m_20148_());
        player.f_8906_.m_9942_(Component.m_237113_("§c[INDL] Banned: " + reason));
    }

    /**
     * Cierra el scheduler al apagar el servidor.
     */
    public static void shutdown() {
        // Stops new delayed actions, waits up to 5 seconds for queued ones, then cancels what is
        // left.
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
