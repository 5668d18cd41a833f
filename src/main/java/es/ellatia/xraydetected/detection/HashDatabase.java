package es.ellatia.xraydetected.detection;

import es.ellatia.xraydetected.XrayDetectedMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * [INDL] Hash Database for known xray resource pack textures.
 * Stores SHA-256 hashes of known transparent ore textures used by xray mods.
 * 
 * This allows for FAST detection without analyzing every texture file.
 * Users can add more hashes via the config folder.
 */
public class HashDatabase {
    
    private static final Set<String> KNOWN_XRAY_HASHES = new HashSet<>();
    private static Path hashFilePath;
    private static boolean initialized = false;
    
    /**
     * Default known xray texture hashes.
     */
    private static final String[] DEFAULT_HASHES = new String[]{};

    /**
     * Initialize the hash database.
     * Loads default hashes and any custom hashes from the config folder.
     */
    public static void initialize() {
        // Makes repeat calls no-ops. If the IOException path is taken, initialized stays false,
        // and isKnownXrayHash then returns false for every hash.
        if (initialized) return;
        
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("xraydetected");
            Files.createDirectories(configDir);
            hashFilePath = configDir.resolve("known_hashes.txt");
            
            // Add default hashes
            for (String hash : DEFAULT_HASHES) {
                KNOWN_XRAY_HASHES.add(hash.toLowerCase());
            }
            
            // Load custom hashes from file
            loadCustomHashes();
            
            initialized = true;
            XrayDetectedMod.LOGGER.info("[INDL] Hash database initialized with {} hashes", KNOWN_XRAY_HASHES.size());
            
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to initialize hash database: {}", e.getMessage());
        }
    }
    
    /** Patró estricte: exactament 64 caràcters hexadecimals en minúscula */
    private static final Pattern SHA256_PATTERN = Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Load custom hashes from the file (one hash per line, # for comments).
     */
    private static void loadCustomHashes() {
        if (hashFilePath == null || !Files.exists(hashFilePath)) {
            return;
        }

        int loaded = 0;
        int skipped = 0;
        try {
            // An entry such as "ABC…(64 hex) # pack" becomes the lowercase 64-character hash. A
            // line of text with no hash and no '#' is counted as skipped and logged. A line with
            // only a comment is skipped before this point.
            for (String line : Files.readAllLines(hashFilePath)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Remove inline comments (e.g., "hash # comment")
                int commentIdx = line.indexOf('#');
                String hash;
                if (commentIdx >= 0) {
                    hash = line.substring(0, commentIdx).trim().toLowerCase(Locale.ROOT);
                } else {
                    hash = line.toLowerCase(Locale.ROOT);
                }
                if (SHA256_PATTERN.matcher(hash).matches()) {
                    KNOWN_XRAY_HASHES.add(hash);
                    loaded++;
                } else if (!hash.isEmpty()) {
                    skipped++;
                    XrayDetectedMod.LOGGER.warn("[INDL] Ignoring invalid line in known_hashes.txt (not a valid 64-char SHA-256 hash): '{}'", line);
                }
            }
            XrayDetectedMod.LOGGER.debug("[INDL] Loaded {} custom hash(es) from file ({} invalid line(s) skipped)",
                    loaded, skipped);
        } catch (IOException e) {
            XrayDetectedMod.LOGGER.error("[INDL] Failed to load custom hashes: {}", e.getMessage());
        }
    }
    
    /**
     * Calculate SHA-256 hash of byte array (e.g., texture file content).
     */
    public static String calculateHash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into 0–255. Single digits get a leading
                // zero, for example 0x0a gives "a", which becomes "0a". The result is always 64
                // lowercase characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            XrayDetectedMod.LOGGER.error("[INDL] SHA-256 not available");
            return null;
        }
    }
    
    /**
     * Calculate SHA-256 hash of an input stream.
     */
    public static String calculateHash(InputStream is) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            // Reads the stream to its end in 8 KB chunks; the caller keeps ownership of the stream
            // and must close it.
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            XrayDetectedMod.LOGGER.error("[INDL] SHA-256 not available");
            return null;
        }
    }
    
    /**
     * Check if a hash is in the known xray textures database.
     */
    public static boolean isKnownXrayHash(String hash) {
        // Lookups lowercase the input, so uppercase hex still matches the stored lowercase
        // entries.
        if (hash == null || !initialized) return false;
        return KNOWN_XRAY_HASHES.contains(hash.toLowerCase());
    }
    
    /**
     * Add a new hash to the database and save to file.
     */
    public static void addHash(String hash, String description) {
        if (hash == null || hash.isEmpty()) return;
        
        String lowerHash = hash.toLowerCase();
        // Set.add returns false for a hash that is already present, so duplicates are never
        // written to the file again.
        if (KNOWN_XRAY_HASHES.add(lowerHash)) {
            // Save to file
            try {
                if (hashFilePath != null) {
                    String line = lowerHash + " # " + description + System.lineSeparator();
                    // Appends one "hash # description" line, which loadCustomHashes later splits
                    // at '#'; the file is created if it does not exist yet.
                    Files.write(hashFilePath, line.getBytes(), 
                            StandardOpenOption.CREATE, 
                            StandardOpenOption.APPEND);
                }
                XrayDetectedMod.LOGGER.info("[INDL] Added xray hash: {} ({})", lowerHash, description);
            } catch (IOException e) {
                XrayDetectedMod.LOGGER.error("[INDL] Failed to save hash: {}", e.getMessage());
            }
        }
    }
    
    /**
     * Get the number of hashes in the database.
     */
    public static int getHashCount() {
        return KNOWN_XRAY_HASHES.size();
    }
    
    /**
     * Reload hashes from file.
     */
    public static void reload() {
        // The set is cleared before reloading, so hashes added at runtime survive only if they
        // were written to the file.
        KNOWN_XRAY_HASHES.clear();
        for (String hash : DEFAULT_HASHES) {
            KNOWN_XRAY_HASHES.add(hash.toLowerCase());
        }
        loadCustomHashes();
        XrayDetectedMod.LOGGER.info("[INDL] Hash database reloaded: {} hashes", KNOWN_XRAY_HASHES.size());
    }
}
