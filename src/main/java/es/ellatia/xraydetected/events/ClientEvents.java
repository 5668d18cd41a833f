/*
 * Runs resource pack scans on the client and reports suspicious results to the server. Logging in
 * marks the session active and queues a first scan two seconds later. After that, each END-phase
 * client tick compares the clock with lastCheckTime and queues another scan once the configured
 * interval has passed. Logging out stops the ticks from scheduling scans and may clean the scan
 * cache. All scans run on one daemon thread, and isScanInProgress, claimed by compare-and-set,
 * stops a second scan from starting while one runs.
 */
package es.ellatia.xraydetected.events;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.ScanCache;
import es.ellatia.xraydetected.detection.XrayDetector;
import es.ellatia.xraydetected.network.NetworkHandler;
import es.ellatia.xraydetected.network.XrayReportPacket;
import es.ellatia.xraydetected.server.StatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos del cliente: escanea los resource packs al entrar al servidor y
 * periódicamente, y envía un reporte al servidor si encuentra packs sospechosos.
 */
@Mod.EventBusSubscriber(modid = XrayDetectedMod.MODID, value = Dist.CLIENT)
public class ClientEvents {

    /**
     * One worker thread runs scans in order and keeps them off the client thread; as a daemon
     * thread, it does not keep the JVM alive on exit.
     */
    private static final ExecutorService SCANNER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "INDL-Scanner");
        t.setDaemon(true);
        return t;
    });
    /**
     * Epoch milliseconds when the current interval started; it is reset to 0 on logout.
     */
    private static final AtomicLong lastCheckTime = new AtomicLong(0);
    /**
     * Lets the tick handler schedule scans only between login and logout.
     */
    private static final AtomicBoolean hasJoinedServer = new AtomicBoolean(false);
    private static final AtomicBoolean isScanInProgress = new AtomicBoolean(false);

    @SubscribeEvent
    public static void onPlayerLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        XrayDetectedMod.LOGGER.info("[INDL] Player joined server - starting resource pack scan...");
        hasJoinedServer.set(true);
        // Without this, the tick check would see the old value of 0 and queue a second scan before
        // the delayed one ran.
        lastCheckTime.set(System.currentTimeMillis());

        SCANNER_EXECUTOR.submit(() -> {
            try {
                TimeUnit.SECONDS.sleep(2);
                performScan();
                // Restarts the interval from the end of the first scan, so the next periodic scan
                // comes a full interval after it finished.
                lastCheckTime.set(System.currentTimeMillis());
            } catch (InterruptedException e) {
                // An interrupt during the two-second wait skips this scan and restores the
                // interrupt flag.
                Thread.currentThread().interrupt();
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        XrayDetectedMod.LOGGER.info("[INDL] Player left server");
        hasJoinedServer.set(false);
        lastCheckTime.set(0);

        if (ModConfig.USE_SCAN_CACHE.get()) {
            ScanCache.cleanup();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && hasJoinedServer.get()) {
            int intervalMinutes = ModConfig.CHECK_INTERVAL_MINUTES.get();

            // A zero or negative interval turns off periodic scans; login scans and forced scans
            // still run.
            if (intervalMinutes <= 0) return;

            // Example: 5 minutes gives 5 * 60 = 300, then * 1000L = 300000 ms; the product becomes
            // long at the last factor.
            long intervalMs = intervalMinutes * 60 * 1000L;
            long currentTime = System.currentTimeMillis();
            long lastCheck = lastCheckTime.get();

            if (currentTime - lastCheck >= intervalMs) {
                // Set before scheduling, so the following ticks do not queue the same scan again
                // while it waits or runs.
                lastCheckTime.set(currentTime);
                scheduleScan();
            }
        }
    }

    private static void scheduleScan() {
        // This is only an early exit, because a scan can start between this check and submit; the
        // compare-and-set in performScan decides.
        if (isScanInProgress.get()) {
            XrayDetectedMod.LOGGER.debug("[INDL] Scan already in progress, skipping");
            return;
        }

        SCANNER_EXECUTOR.submit(ClientEvents::performScan);
    }

    private static void performScan() {
        // Claims the flag atomically; if another scan holds it, this call returns without
        // scanning.
        if (!isScanInProgress.compareAndSet(false, true)) {
            return;
        }

        try {
            XrayDetectedMod.LOGGER.info("[INDL] === Starting resource pack scan ===");
            StatsManager.recordScan();

            List<XrayDetector.DetectionResult> results = XrayDetector.scanResourcePacks();

            XrayDetectedMod.LOGGER.info("[INDL] Scan complete. Found {} suspicious pack(s)", results.size());

            // Hash candidates from every result go into two lists kept in step, so
            // hashCandidates.get(i) belongs with hashDescriptions.get(i).
            if (!results.isEmpty()) {
                List<String> packNames = new ArrayList<>();
                List<String> reasons = new ArrayList<>();
                List<String> hashCandidates = new ArrayList<>();
                List<String> hashDescriptions = new ArrayList<>();

                for (XrayDetector.DetectionResult result : results) {
                    packNames.add(result.packName);
                    reasons.add(result.reason);
                    XrayDetectedMod.LOGGER.warn("[INDL] Detected: {} ({})", result.packName, result.reason);

                    for (XrayDetector.HashCandidate candidate : result.hashCandidates) {
                        hashCandidates.add(candidate.hash);
                        hashDescriptions.add(candidate.description);
                    }
                }

                XrayDetectedMod.LOGGER.info("[INDL] Sending report to server ({} hash candidate(s))...", hashCandidates.size());
                // The packet constructor caps and filters these lists, so what reaches the server
                // can be shorter than what was found.
                NetworkHandler.CHANNEL.sendToServer(new XrayReportPacket(packNames, reasons, hashCandidates, hashDescriptions));
            } else {
                XrayDetectedMod.LOGGER.info("[INDL] No suspicious packs found");
            }

            XrayDetectedMod.LOGGER.info("[INDL] === Scan finished ===");

        } catch (Exception e) {
            XrayDetectedMod.LOGGER.error("[INDL] Error during scan: {}", e.getMessage());
            e.printStackTrace();
        } finally {
            // An exception ends only this scan; clearing the flag here lets later scans run.
            isScanInProgress.set(false);
        }
    }

    /**
     * Clears cached results first so the next scan does not reuse them, then goes through the same
     * in-progress check as periodic scans; lastCheckTime is not reset.
     */
    public static void forceRescan() {
        XrayDetectedMod.LOGGER.info("[INDL] Forced rescan requested");

        if (ModConfig.USE_SCAN_CACHE.get()) {
            ScanCache.clearCache();
        }

        scheduleScan();
    }

    public static boolean isScanInProgress() {
        return isScanInProgress.get();
    }

    /**
     * Waits up to five seconds for a running scan, then interrupts it with shutdownNow; after
     * this, the executor rejects further submits.
     */
    public static void shutdown() {
        SCANNER_EXECUTOR.shutdown();
        try {
            if (!SCANNER_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                SCANNER_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            SCANNER_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
