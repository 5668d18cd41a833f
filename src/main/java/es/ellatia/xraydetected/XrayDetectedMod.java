package es.ellatia.xraydetected;

import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.network.NetworkHandler;
import es.ellatia.xraydetected.network.RateLimiter;
import es.ellatia.xraydetected.server.BanManager;
import es.ellatia.xraydetected.server.Commands;
import es.ellatia.xraydetected.server.StatsManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XRAY DETECTED - Main Mod Class
 * Detects players using resource packs containing transparent ore textures (X-Ray mods)
 */
@Mod(XrayDetectedMod.MODID)
public class XrayDetectedMod {

    public static final String MODID = "indl_xray_detected";
    public static final String VERSION = "1.2.1";

    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs once when the mod is constructed; listeners are wired here so that setup and server
     * events reach this instance.
     */
    public XrayDetectedMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register server-side config
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, es.ellatia.xraydetected.config.ModConfig.SPEC, "xraydetected-server.toml");

        // Register mod lifecycle listeners
        modEventBus.addListener(this::commonSetup);

        // Register forge event bus listeners
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("[INDL] XRAY DETECTED v{} initialized!", VERSION);
    }

    /**
     * Setup phase - initialize network handlers, hash database, stats and bans.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        // Register network handler
        NetworkHandler.register();
        LOGGER.info("[INDL] Network handler registered");

        // Initialize hash database (loads known xray texture hashes)
        HashDatabase.initialize();
        LOGGER.info("[INDL] Hash database initialized");

        // Initialize stats manager
        StatsManager.initialize();
        LOGGER.info("[INDL] Stats manager initialized");

        // Initialize ban manager
        BanManager.initialize();
        LOGGER.info("[INDL] Ban manager initialized");
    }

    /**
     * Register commands when server starts.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Runs on every server start, so commands are registered again for each new server
        // instance rather than once per process.
        Commands.register(event.getServer().m_129892_().m_82094_());
        LOGGER.info("[INDL] Commands registered");
    }

    /**
     * Save stats and shutdown schedulers when server stops.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Stats are saved before the ban scheduler is stopped, so the stats write does not wait on
        // scheduler teardown.
        StatsManager.saveStats();
        LOGGER.info("[INDL] Stats saved");
        
        // Clean shutdown of BanManager scheduler
        BanManager.shutdown();
        LOGGER.info("[INDL] Ban manager scheduler shut down");
    }

    /**
     * Clean up rate limiter data when a player disconnects.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's rate-limit state on logout so it does not build up across sessions;
        // the player is keyed by the value this call returns.
        RateLimiter.clearPlayer(event.getEntity().m_20148_());
    }
}
