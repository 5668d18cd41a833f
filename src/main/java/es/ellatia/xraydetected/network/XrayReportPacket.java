/*
 * Carries a client's scan findings to the server: pack names, reasons, SHA-256 hash candidates
 * with descriptions, and a timestamp. Every constructor ends in the five-argument one, which caps,
 * trims and filters all lists. Decoding also goes through that constructor, so a packet the server
 * builds from the wire has the same limits as one built on the client. encode and decode use a
 * fixed layout, and handle on the server applies the rate limit, then logs, notifies, passes the
 * detection to the ban logic and may add hashes to the database.
 */
package es.ellatia.xraydetected.network;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.server.AdminNotifier;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.LogManager;
import es.ellatia.xraydetected.server.StatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet que el cliente envía al servidor cuando detecta packs sospechosos.
 * Incluye validación y sanitización.
 */
public class XrayReportPacket {

    /**
     * Strings are cut to this many characters before the characters are filtered.
     */
    private static final int MAX_STRING_LENGTH = 256;
    /**
     * Caps how many entries validateAndSanitize keeps, and how many pack names and reasons are
     * written and read.
     */
    private static final int MAX_PACKS = 10;
    private static final int MAX_HASHES = 10;
    /**
     * Matches every character outside letters, digits, underscore, hyphen, dot, slash and
     * whitespace; each match is removed.
     */
    private static final Pattern SANITIZE_PATTERN = Pattern.compile("[^a-zA-Z0-9_\\-./\\s]");
    /**
     * Accepts only exactly 64 lowercase hex characters, so callers must lowercase first.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-f]{64}$");

    private final List<String> suspiciousPacks;
    private final List<String> detectionReasons;
    private final List<String> hashCandidates;
    private final List<String> hashDescriptions;
    private final long timestamp;

    public XrayReportPacket(List<String> suspiciousPacks, List<String> detectionReasons) {
        this(suspiciousPacks, detectionReasons, List.of(), List.of(), System.currentTimeMillis());
    }

    public XrayReportPacket(List<String> suspiciousPacks, List<String> detectionReasons,
                            List<String> hashCandidates, List<String> hashDescriptions) {
        this(suspiciousPacks, detectionReasons, hashCandidates, hashDescriptions, System.currentTimeMillis());
    }

    public XrayReportPacket(List<String> suspiciousPacks, List<String> detectionReasons, long timestamp) {
        this(suspiciousPacks, detectionReasons, List.of(), List.of(), timestamp);
    }

    public XrayReportPacket(List<String> suspiciousPacks, List<String> detectionReasons,
                            List<String> hashCandidates, List<String> hashDescriptions, long timestamp) {
        this.suspiciousPacks = validateAndSanitize(suspiciousPacks);
        this.detectionReasons = validateAndSanitize(detectionReasons);
        this.hashCandidates = new ArrayList<>();
        this.hashDescriptions = new ArrayList<>();
        // At most 10 hashes are looked at. Example: a valid uppercase hash at index 0 is kept in
        // lowercase with its description, while a bad entry at index 1 is dropped along with its
        // description.
        for (int i = 0; hashCandidates != null && i < Math.min(hashCandidates.size(), MAX_HASHES); i++) {
            // A hash and its description are kept or dropped together, so the lists stay aligned.
            List<String> hash = validateHashes(Collections.singletonList(hashCandidates.get(i)));
            // A missing or null description list, or one shorter than the hashes, gives a null
            // input here, which yields an empty list.
            List<String> description = validateAndSanitize(hashDescriptions == null || i >= hashDescriptions.size()
                    ? null : Collections.singletonList(hashDescriptions.get(i)));
            if (!hash.isEmpty()) {
                this.hashCandidates.add(hash.get(0));
                // A description that sanitizes to nothing is stored as "", so the index pairing
                // still holds.
                this.hashDescriptions.add(description.isEmpty() ? "" : description.get(0));
            }
        }
        this.timestamp = timestamp;
    }

    private static List<String> validateHashes(List<String> input) {
        List<String> result = new ArrayList<>();
        if (input == null) return result;
        for (int i = 0; i < Math.min(input.size(), MAX_HASHES); i++) {
            String value = input.get(i);
            if (value == null) continue;
            // Trimming and lowercasing come before the pattern check, so " ABC…" with 64 hex
            // digits passes as "abc…".
            String lower = value.trim().toLowerCase(Locale.ROOT);
            if (SHA256_PATTERN.matcher(lower).matches()) {
                result.add(lower);
            }
        }
        return result;
    }

    private static List<String> validateAndSanitize(List<String> input) {
        List<String> result = new ArrayList<>();
        if (input == null) return result;

        // Only the first 10 input entries are looked at; null, empty and fully stripped entries
        // are skipped, so the result can have fewer than 10.
        for (int i = 0; i < Math.min(input.size(), MAX_PACKS); i++) {
            String value = input.get(i);
            if (value == null || value.isEmpty()) continue;

            // Truncar si es muy largo
            if (value.length() > MAX_STRING_LENGTH) {
                // Cutting happens before stripping, so a kept value can end up shorter than 256
                // characters.
                value = value.substring(0, MAX_STRING_LENGTH);
            }

            // Sanitizar caracteres peligrosos
            value = SANITIZE_PATTERN.matcher(value).replaceAll("");

            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Wire layout, in order: int count with that many pack strings, int count with reasons, int
     * count with hashes, int count with descriptions, then the long timestamp; decode reads the
     * same order.
     */
    public static void encode(XrayReportPacket msg, FriendlyByteBuf buf) {
        // Validar antes de encodear
        int packSize = Math.min(msg.suspiciousPacks.size(), MAX_PACKS);
        buf.writeInt(packSize);
        for (int i = 0; i < packSize; i++) {
            String pack = msg.suspiciousPacks.get(i);
            buf.m_130070_(pack.length() > MAX_STRING_LENGTH ? pack.substring(0, MAX_STRING_LENGTH) : pack);
        }

        int reasonSize = Math.min(msg.detectionReasons.size(), MAX_PACKS);
        buf.writeInt(reasonSize);
        for (int i = 0; i < reasonSize; i++) {
            String reason = msg.detectionReasons.get(i);
            buf.m_130070_(reason.length() > MAX_STRING_LENGTH ? reason.substring(0, MAX_STRING_LENGTH) : reason);
        }

        // Hash candidates
        int hashSize = Math.min(msg.hashCandidates.size(), MAX_HASHES);
        buf.writeInt(hashSize);
        for (int i = 0; i < hashSize; i++) {
            // Hashes are written without cutting, because the constructor only keeps 64-character
            // values.
            buf.m_130070_(msg.hashCandidates.get(i));
        }

        int hashDescSize = Math.min(msg.hashDescriptions.size(), MAX_HASHES);
        buf.writeInt(hashDescSize);
        for (int i = 0; i < hashDescSize; i++) {
            String desc = msg.hashDescriptions.get(i);
            buf.m_130070_(desc.length() > MAX_STRING_LENGTH ? desc.substring(0, MAX_STRING_LENGTH) : desc);
        }

        buf.writeLong(msg.timestamp);
    }

    public static XrayReportPacket decode(FriendlyByteBuf buf) {
        // Validación estricta al decodear
        int packCount = buf.readInt();
        // A negative count becomes 0 and a count above 10 becomes 10; for example, 50 gives 10
        // strings read.
        if (packCount < 0 || packCount > MAX_PACKS) {
            XrayDetectedMod.LOGGER.warn("[INDL] Invalid pack count: {}, limiting to {}", packCount, MAX_PACKS);
            packCount = Math.max(0, Math.min(packCount, MAX_PACKS));
        }

        List<String> packs = new ArrayList<>();
        for (int i = 0; i < packCount; i++) {
            packs.add(buf.m_130136_(MAX_STRING_LENGTH));
        }

        int reasonCount = buf.readInt();
        if (reasonCount < 0 || reasonCount > MAX_PACKS) {
            XrayDetectedMod.LOGGER.warn("[INDL] Invalid reason count: {}, limiting to {}", reasonCount, MAX_PACKS);
            reasonCount = Math.max(0, Math.min(reasonCount, MAX_PACKS));
        }

        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < reasonCount; i++) {
            reasons.add(buf.m_130136_(MAX_STRING_LENGTH));
        }

        // Hash candidates
        int hashCount = buf.readInt();
        if (hashCount < 0 || hashCount > MAX_HASHES) {
            XrayDetectedMod.LOGGER.warn("[INDL] Invalid hash count: {}, limiting to {}", hashCount, MAX_HASHES);
            hashCount = Math.max(0, Math.min(hashCount, MAX_HASHES));
        }
        List<String> hashes = new ArrayList<>();
        for (int i = 0; i < hashCount; i++) {
            hashes.add(buf.m_130136_(MAX_STRING_LENGTH));
        }

        int hashDescCount = buf.readInt();
        if (hashDescCount < 0 || hashDescCount > MAX_HASHES) {
            XrayDetectedMod.LOGGER.warn("[INDL] Invalid hash description count: {}, limiting to {}", hashDescCount, MAX_HASHES);
            hashDescCount = Math.max(0, Math.min(hashDescCount, MAX_HASHES));
        }
        List<String> hashDescriptions = new ArrayList<>();
        for (int i = 0; i < hashDescCount; i++) {
            hashDescriptions.add(buf.m_130136_(MAX_STRING_LENGTH));
        }

        long timestamp = buf.readLong();

        // Passing the raw strings through the main constructor filters them again on the server:
        // hashes are checked against the pattern, and names, reasons and descriptions are
        // sanitized.
        return new XrayReportPacket(packs, reasons, hashes, hashDescriptions, timestamp);
    }

    public static void handle(XrayReportPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();

        // The work runs later on the main server thread, where the player and server state are
        // used.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // With no sending player, the report is dropped.
            if (player == null) return;

            // Validación adicional en el servidor
            if (msg.suspiciousPacks.isEmpty()) {
                // Checked before the rate limit, so an empty report does not count toward the
                // cooldown or the session total.
                return; // Reporte vacío, ignorar
            }

            // Rate limiting - verificar si puede reportar
            if (!RateLimiter.canReport(player.m_20148_())) {
                XrayDetectedMod.LOGGER.warn("[INDL] Rate limited report from {}",
                        player.m_7755_().getString());
                return;
            }

            // Registrar el reporte para rate limiting
            RateLimiter.recordReport(player.m_20148_());

            String playerName = player.m_7755_().getString();

            XrayDetectedMod.LOGGER.warn("[XRAY DETECTED] Player {} has suspicious packs: {}",
                    playerName, String.join(", ", msg.suspiciousPacks));

            // Registrar estadísticas
            for (String pack : msg.suspiciousPacks) {
                // Each pack name is counted on its own.
                StatsManager.recordDetection(pack);
            }

            // Registrar la detección
            LogManager.logDetection(player, msg.suspiciousPacks, msg.detectionReasons);

            // Notificar a los admins
            AdminNotifier.notifyAdmins(player.m_20194_(), playerName,
                    msg.suspiciousPacks, msg.detectionReasons);

            // Gestionar la detección en el BanManager
            BanManager.handleDetection(player, msg.suspiciousPacks);

            // Hash database learning: the server cannot check a hash taken from the client's
            // files, so only an operator's report adds to the database.
            if (ModConfig.USE_HASH_DATABASE.get() && !msg.hashCandidates.isEmpty()
                    && player.m_20194_().m_6846_().m_11303_(player.m_36316_())) {
                for (int i = 0; i < msg.hashCandidates.size(); i++) {
                    String hash = msg.hashCandidates.get(i);
                    // Falls back to "reported by <name>" when a description is missing or was
                    // stored as "".
                    String description = i < msg.hashDescriptions.size() && !msg.hashDescriptions.get(i).isEmpty()
                            ? msg.hashDescriptions.get(i)
                            : "reported by " + playerName;
                    HashDatabase.addHash(hash, description);
                }
                // The logged count is the number of hashes passed to addHash, whether or not each
                // one was new.
                XrayDetectedMod.LOGGER.info("[INDL] Learned {} new hash candidate(s) from {}'s report",
                        msg.hashCandidates.size(), playerName);
            }
        });

        ctx.setPacketHandled(true);
    }

    public List<String> getSuspiciousPacks() {
        // Returns the packet's own list, not a copy.
        return suspiciousPacks;
    }

    public List<String> getDetectionReasons() {
        return detectionReasons;
    }

    public List<String> getHashCandidates() {
        return hashCandidates;
    }

    public List<String> getHashDescriptions() {
        return hashDescriptions;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
