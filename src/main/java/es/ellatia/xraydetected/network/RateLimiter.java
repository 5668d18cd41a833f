package es.ellatia.xraydetected.network;

import es.ellatia.xraydetected.XrayDetectedMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Limitador de tasa para reportes sospechosos.
 * Previene spam y abusos del sistema de reporte.
 */
public class RateLimiter {

    /**
     * At most one report every 30 s per player, and at most 10 reports in total until clearPlayer
     * resets the player.
     */
    private static final long REPORT_COOLDOWN_MS = 30000; // 30 segundos
    private static final int MAX_REPORTS_PER_SESSION = 10;

    private static final Map<UUID, Long> lastReportTime = new ConcurrentHashMap<>();
    /**
     * Counts never decay with time. Only clearPlayer removes a player's entries.
     */
    private static final Map<UUID, Integer> reportCount = new ConcurrentHashMap<>();

    /**
     * Verifica si un jugador puede enviar un reporte.
     * @param playerUUID UUID del jugador
     * @return true si puede reportar, false si está en cooldown o superó el límite de reportes
     */
    public static boolean canReport(UUID playerUUID) {
        // A null UUID is never allowed to report.
        if (playerUUID == null) return false;

        long now = System.currentTimeMillis();
        Long lastTime = lastReportTime.get(playerUUID);
        Integer count = reportCount.getOrDefault(playerUUID, 0);

        // Verificar límite máximo de reportes
        if (count >= MAX_REPORTS_PER_SESSION) {
            XrayDetectedMod.LOGGER.warn("[INDL] Rate limit: Player {} exceeded session report limit", playerUUID);
            return false;
        }

        // Verificar cooldown entre reportes
        if (lastTime != null && (now - lastTime) < REPORT_COOLDOWN_MS) {
            XrayDetectedMod.LOGGER.debug("[INDL] Rate limit: Player {} in cooldown", playerUUID);
            return false;
        }

        // This only checks. The caller must call recordReport after a true result, or no cooldown
        // starts.
        return true;
    }

    /**
     * Registra que un jugador envió un reporte.
     * @param playerUUID UUID del jugador
     */
    public static void recordReport(UUID playerUUID) {
        if (playerUUID == null) return;

        long now = System.currentTimeMillis();
        lastReportTime.put(playerUUID, now);
        // merge starts a new player at 1 and adds 1 on each later report.
        reportCount.merge(playerUUID, 1, Integer::sum);

        XrayDetectedMod.LOGGER.debug("[INDL] Recorded report from {}, count: {}",
                playerUUID, reportCount.get(playerUUID));
    }

    /**
     * Limpia los datos de un jugador.
     * @param playerUUID UUID del jugador
     */
    public static void clearPlayer(UUID playerUUID) {
        if (playerUUID == null) return;

        lastReportTime.remove(playerUUID);
        reportCount.remove(playerUUID);
    }

    /**
     * Obtiene el tiempo restante de cooldown en segundos.
     * @param playerUUID UUID del jugador
     * @return Segundos restantes, o 0 si no hay cooldown
     */
    public static int getRemainingCooldown(UUID playerUUID) {
        if (playerUUID == null) return 0;

        Long lastTime = lastReportTime.get(playerUUID);
        if (lastTime == null) return 0;

        long elapsed = System.currentTimeMillis() - lastTime;
        long remaining = REPORT_COOLDOWN_MS - elapsed;
        // Integer division rounds down: 1500 ms left gives 1, and under 1000 ms gives 0 even
        // though canReport still refuses.
        return remaining > 0 ? (int)(remaining / 1000) : 0;
    }
}
