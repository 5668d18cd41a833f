/*
 * Builds a styled chat alert about a player flagged for suspicious packs and sends it to each
 * online player that passes the m_11303_ check, optionally also writing a warning to the log. Both
 * methods use the same recipient loop; notifyAdmins is gated by the NOTIFY_ADMINS setting and
 * builds its own message, while broadcastToAdmins sends a caller-built component as given.
 */
package es.ellatia.xraydetected.server;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.config.ModConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class AdminNotifier {
    
    public static void notifyAdmins(MinecraftServer server, String playerName, List<String> suspiciousPacks, List<String> reasons) {
        // The setting is checked first, so when it is off nothing is sent or logged, not even to
        // the console.
        if (!ModConfig.NOTIFY_ADMINS.get()) return;
        if (server == null) return;
        
        // Create formatted message
        MutableComponent message = Component.m_237113_("")
            .m_7220_(Component.m_237113_("[INDL] ").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .m_7220_(Component.m_237113_("⚠ XRAY DETECTED ⚠").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD))
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(Component.m_237113_("Player: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(playerName).m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(Component.m_237113_("Packs: ").m_130940_(ChatFormatting.GRAY))
            .m_7220_(Component.m_237113_(String.join(", ", suspiciousPacks)).m_130940_(ChatFormatting.RED));
        
        // The Reasons line is added only when the list is non-empty, while the Packs line always
        // appears, even with nothing after it for an empty list.
        if (!reasons.isEmpty()) {
            message.m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("Reasons: ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(String.join(", ", reasons)).m_130940_(ChatFormatting.DARK_RED));
        }
        
        // Send to all operators
        int notified = 0;
        // Each player from the m_6846_ list is tested with m_11303_ on its m_36316_ value, and
        // only those that pass receive the message.
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (server.m_6846_().m_11303_(op.m_36316_())) {
                op.m_213846_(message);
                notified++;
            }
        }
        
        // Also log to console if enabled
        if (ModConfig.LOG_TO_CONSOLE.get()) {
            // Console logging does not depend on recipients, so with zero players messaged the
            // warning is still written.
            XrayDetectedMod.LOGGER.warn("[XRAY DETECTED] Player: {} | Packs: {} | Reasons: {}", 
                playerName, 
                String.join(", ", suspiciousPacks),
                String.join(", ", reasons));
        }
        
        // For example, with five players online and two passing the check, this logs 2.
        XrayDetectedMod.LOGGER.debug("Notified {} admin(s) about detection", notified);
    }
    
    /**
     * Uses the same recipient filter as notifyAdmins, but without the NOTIFY_ADMINS check,
     * counting or logging.
     */
    public static void broadcastToAdmins(MinecraftServer server, Component message) {
        if (server == null) return;
        
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (server.m_6846_().m_11303_(op.m_36316_())) {
                op.m_213846_(message);
            }
        }
    }
}
