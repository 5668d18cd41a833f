/*
 * Declares the mod's server-side settings as one Forge config spec, built once when the class
 * loads. Every setting is defined on a shared builder inside a section opened with push and closed
 * with pop, so the TOML file groups its keys under detection, performance, actions, strikes and
 * logging. The built SPEC is what the main mod class registers as its server config, and the
 * public value handles give typed access to each setting. Numeric settings carry inclusive ranges
 * that the spec enforces, and list settings accept only String elements.
 */
package es.ellatia.xraydetected.config;

import es.ellatia.xraydetected.XrayDetectedMod;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side configuration for XRAY DETECTED.
 * All settings can be modified in xraydetected-server.toml
 */
public class ModConfig {
    
    /**
     * Shared builder state: each define call adds its key to whichever section is currently
     * pushed, so the order of the calls in the static block decides where every key lands in the
     * TOML file.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned last in the static block, after all values are defined; a value defined after
     * build() would not be part of this spec.
     */
    public static final ForgeConfigSpec SPEC;
    
    // === Detection Settings ===
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> KEYWORDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WHITELIST;
    public static final ForgeConfigSpec.BooleanValue SCAN_PACK_CONTENT;
    public static final ForgeConfigSpec.IntValue CHECK_INTERVAL_MINUTES;
    public static final ForgeConfigSpec.BooleanValue USE_HASH_DATABASE;
    public static final ForgeConfigSpec.BooleanValue ANALYZE_PACK_MCMETA;
    
    // === Performance Settings ===
    public static final ForgeConfigSpec.IntValue MAX_ZIP_ENTRIES;
    public static final ForgeConfigSpec.BooleanValue USE_SCAN_CACHE;
    
    // === Action Settings ===
    public static final ForgeConfigSpec.BooleanValue NOTIFY_ADMINS;
    public static final ForgeConfigSpec.BooleanValue AUTO_KICK;
    public static final ForgeConfigSpec.BooleanValue AUTO_BAN;
    public static final ForgeConfigSpec.IntValue ACTION_DELAY_SECONDS;
    public static final ForgeConfigSpec.ConfigValue<String> KICK_MESSAGE;
    public static final ForgeConfigSpec.ConfigValue<String> BAN_MESSAGE;

    // === Strike System Settings ===
    public static final ForgeConfigSpec.BooleanValue USE_STRIKE_SYSTEM;
    public static final ForgeConfigSpec.IntValue STRIKES_BEFORE_KICK;
    public static final ForgeConfigSpec.IntValue STRIKES_BEFORE_BAN;
    public static final ForgeConfigSpec.IntValue STRIKE_RESET_HOURS;
    
    // === Logging Settings ===
    public static final ForgeConfigSpec.BooleanValue LOG_TO_FILE;
    public static final ForgeConfigSpec.BooleanValue LOG_TO_CONSOLE;
    
    static {
        // The version is joined into the header once, at class load, and the header comment
        // attaches to the detection section pushed right after it.
        BUILDER.comment("=== [INDL] XRAY DETECTED Configuration v" + XrayDetectedMod.VERSION + " ===")
               .push("detection");
        
        // The list given here is only the default written when the key is missing; the validator
        // accepts an element only if it is a String.
        KEYWORDS = BUILDER
                .comment("List of keywords to search for in resource pack names (case-insensitive)")
                .defineList("keywords", Arrays.asList(
                        "xray", "x-ray", "x_ray",
                        "ore-finder", "orefinder", "ore_finder",
                        "see-through", "seethrough",
                        "cave-finder", "cavefinder",
                        "cheat", "hack",
                        "fullbright", "full-bright",
                        "night-vision", "wallhack", "esp"
                ), obj -> obj instanceof String);
        
        // Same String-only validator as the keywords list; this file holds the list but does no
        // matching itself.
        WHITELIST = BUILDER
                .comment("List of resource pack names to ignore (exact match, case-insensitive). Use this to whitelist legitimate packs like ray-tracing shaders.")
                .defineList("whitelist", Arrays.asList(
                        "raytracing", "ray-tracing", "rtx", "seus", "bsl", "complementary", "gray-wool", "spraypaint", "praying-mantis"
                ), obj -> obj instanceof String);
        
        SCAN_PACK_CONTENT = BUILDER
                .comment("If true, scan the actual content of resource packs for transparent ore textures (more accurate but slower)")
                .define("scanPackContent", true);
        
        USE_HASH_DATABASE = BUILDER
                .comment("If true, check textures against a database of known xray texture hashes for fast detection")
                .define("useHashDatabase", true);
        
        ANALYZE_PACK_MCMETA = BUILDER
                .comment("If true, analyze pack.mcmeta files for suspicious descriptions")
                .define("analyzePackMcmeta", true);
        
        // The bounds are inclusive, 0 to 60 with a default of 5, so an interval longer than one
        // hour cannot be set.
        CHECK_INTERVAL_MINUTES = BUILDER
                .comment("How often to re-check for new resource packs (in minutes). Set to 0 to only check on join.")
                .defineInRange("checkIntervalMinutes", 5, 0, 60);
        
        // The pop closes detection before performance opens; without it the next keys would nest
        // one level deeper, as detection.performance.maxZipEntries.
        BUILDER.pop().comment("=== Performance Settings ===").push("performance");
        
        // Inclusive range 0 to 100000 with a default of 5000.
        MAX_ZIP_ENTRIES = BUILDER
                .comment("Maximum number of entries to scan in a ZIP file to prevent lag from malicious packs. Set to 0 for unlimited.")
                .defineInRange("maxZipEntries", 5000, 0, 100000);
        
        USE_SCAN_CACHE = BUILDER
                .comment("If true, cache scan results to avoid re-scanning unchanged packs")
                .define("useScanCache", true);
        
        BUILDER.pop().comment("=== Action Settings ===").push("actions");
        
        NOTIFY_ADMINS = BUILDER
                .comment("If true, notify all online OPs when xray is detected")
                .define("notifyAdmins", true);
        
        AUTO_KICK = BUILDER
                .comment("If true, automatically kick players when xray is detected (respects strike system if enabled)")
                .define("autoKick", false);
        
        AUTO_BAN = BUILDER
                .comment("If true, automatically ban players when xray is detected (respects strike system if enabled). WARNING: Use with caution!")
                .define("autoBan", false);
        
        // Inclusive range 0 to 300 seconds with a default of 10, so the delay is at most five
        // minutes.
        ACTION_DELAY_SECONDS = BUILDER
                .comment("Delay in seconds before executing auto-kick or auto-ban (gives time to verify)")
                .defineInRange("actionDelaySeconds", 10, 0, 300);
        
        KICK_MESSAGE = BUILDER
                .comment("Message shown to players when kicked for xray")
                .define("kickMessage", "§c[INDL] Xray texture pack detected! Remove it and rejoin.");
        
        BAN_MESSAGE = BUILDER
                .comment("Message shown to players when banned for xray")
                .define("banMessage", "§c[INDL] Banned for using Xray texture pack. Appeal at your server's Discord.");
        
        BUILDER.pop().comment("=== Strike System Settings ===").push("strikes");

        USE_STRIKE_SYSTEM = BUILDER
                .comment("If true, use a progressive strike system instead of immediate kick/ban. Players accumulate strikes.")
                .define("useStrikeSystem", true);

        // Both strike thresholds range from 1 to 10, and nothing here ties them to each other: a
        // kick threshold of 5 and a ban threshold of 3 both pass validation.
        STRIKES_BEFORE_KICK = BUILDER
                .comment("Number of strikes before auto-kick is triggered (requires autoKick=true)")
                .defineInRange("strikesBeforeKick", 2, 1, 10);

        STRIKES_BEFORE_BAN = BUILDER
                .comment("Number of strikes before auto-ban is triggered (requires autoBan=true)")
                .defineInRange("strikesBeforeBan", 3, 1, 10);

        // The upper bound 8760 equals 365 × 24, so the longest reset period is one year.
        STRIKE_RESET_HOURS = BUILDER
                .comment("Hours after which a player's strikes reset to 0. Set to 0 for never reset.")
                .defineInRange("strikeResetHours", 168, 0, 8760); // 168 hours = 7 days
        
        BUILDER.pop().comment("=== Logging Settings ===").push("logging");
        
        LOG_TO_FILE = BUILDER
                .comment("If true, log detections to files in config/xraydetected/logs/")
                .define("logToFile", true);
        
        LOG_TO_CONSOLE = BUILDER
                .comment("If true, log detections to server console")
                .define("logToConsole", true);
        
        // This final pop returns the builder to the root, so every section pushed above is closed
        // before build().
        BUILDER.pop();
        
        // Builds the spec from every value defined above; this is the object handed to the config
        // registration.
        SPEC = BUILDER.build();
    }
}
