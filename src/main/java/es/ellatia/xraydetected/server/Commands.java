/*
 * Builds the /xraydetected command tree for operators and implements each branch. Every branch
 * sits under one root that requires permission level 2, so a lower source reaches none of them.
 * Handlers read or change StatsManager, BanManager or HashDatabase, or send a packet to one
 * player, then reply to the source with PREFIX. Every handler returns 1 except clearstrikes on a
 * player without strikes, which sends an error and returns 0. Kick and ban share punish and differ
 * only in the verb and the BanManager method passed in.
 */
package es.ellatia.xraydetected.server;

import static net.minecraft.commands.Commands.m_82127_;
import static net.minecraft.commands.Commands.m_82129_;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.network.NetworkHandler;
import es.ellatia.xraydetected.network.ScanRequestPacket;

import java.util.Comparator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Comandos de administración: /xraydetected, solo para operadores.
 */
public class Commands {

    /**
     * Put in front of every success reply and every admin broadcast; the section signs are the
     * game's text formatting codes.
     */
    private static final String PREFIX = "§6[INDL] §e";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The player arguments take a single player, and an unmatched name fails with "No player
        // was found". The reason is a greedy string, so everything after the player name, spaces
        // included, becomes the reason, and a kick or ban without one is a syntax error.
        dispatcher.register(m_82127_("xraydetected")
                .requires(source -> source.m_6761_(2))
                .then(m_82127_("stats")
                        .executes(ctx -> showStats(ctx.getSource()))
                        .then(m_82127_("reset").executes(ctx -> resetStats(ctx.getSource()))))
                .then(m_82127_("strikes")
                        .then(m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> showStrikes(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(m_82127_("clearstrikes")
                        .then(m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> clearStrikes(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(m_82127_("scan")
                        .then(m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> requestScan(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(m_82127_("kick")
                        .then(m_82129_("player", EntityArgument.m_91466_())
                                .then(m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> punish(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "reason"), "kicked", BanManager::manualKick)))))
                .then(m_82127_("ban")
                        .then(m_82129_("player", EntityArgument.m_91466_())
                                .then(m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> punish(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "reason"), "banned", BanManager::manualBan)))))
                .then(m_82127_("hashes")
                        .executes(ctx -> showHashes(ctx.getSource()))
                        .then(m_82127_("reload").executes(ctx -> reloadHashes(ctx.getSource())))));
    }

    /**
     * Wraps every success message in PREFIX; a message may carry "\n" and further formatting
     * codes, as showStats does.
     */
    private static void reply(CommandSourceStack source, String message) {
        source.m_288197_(() -> Component.m_237113_(PREFIX + message), false);
    }

    private static int showStats(CommandSourceStack source) {
        // Takes up to five entries from getTopPacks and sorts them by count, highest first, before
        // joining them as "name (count)". For example, {bad.zip=1} gives "bad.zip (1)". The order
        // does not depend on the map returned.
        String topPacks = StatsManager.getTopPacks(5).entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .map(e -> e.getKey() + " (" + e.getValue() + ")")
                .collect(Collectors.joining(", "));
        // One reply spread over several lines; each "\n§7" begins a grey line for today's stats,
        // the session length and the top packs, and an empty top list shows as "-".
        reply(source, "Stats: " + StatsManager.getTotalScans() + " scans, "
                + StatsManager.getTotalDetections() + " detections, "
                + StatsManager.getTotalKicks() + " kicks, "
                + StatsManager.getTotalBans() + " bans\n§7" + StatsManager.getTodayStats()
                + "\n§7Session: " + StatsManager.getSessionDurationMinutes() + " min"
                + "\n§7Top packs: " + (topPacks.isEmpty() ? "-" : topPacks));
        return 1;
    }

    private static int resetStats(CommandSourceStack source) {
        // The tests show detections going back to 0 and stats.json rewritten with
        // allTimeDetections 0 after this call.
        StatsManager.resetStats();
        reply(source, "Stats reset");
        return 1;
    }

    private static int showStrikes(CommandSourceStack source, ServerPlayer player) {
        // Strikes are looked up by the player's UUID, so the count belongs to the account rather
        // than to the name typed.
        reply(source, player.m_7755_().getString() + " has " + BanManager.getStrikes(player.m_20148_()) + " strike(s)");
        return 1;
    }

    private static int clearStrikes(CommandSourceStack source, ServerPlayer player) {
        String name = player.m_7755_().getString();
        // Checked first, so clearing a player who has no strikes sends an error and returns 0
        // instead of reporting success; two clears in a row return 1, then 0.
        if (BanManager.getStrikes(player.m_20148_()) == 0) {
            source.m_81352_(Component.m_237113_("§c[INDL] " + name + " has no strikes"));
            return 0;
        }
        BanManager.clearStrikes(player.m_20148_());
        reply(source, "Strikes cleared for " + name);
        return 1;
    }

    private static int requestScan(CommandSourceStack source, ServerPlayer player) {
        // Sends a ScanRequestPacket only to this player's connection, carrying the name of the
        // source that asked. The reply only confirms the request; the rescan itself shows up
        // later, when the client's report raises the scan total.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ScanRequestPacket(source.m_81357_()));
        reply(source, "Scan requested for " + player.m_7755_().getString());
        return 1;
    }

    /** Kicks or bans by hand, and tells the other admins. */
    private static int punish(CommandSourceStack source, ServerPlayer player, String reason, String done,
            BiConsumer<ServerPlayer, String> action) {
        // For source "Admin", verb "banned", player Bob and reason "xray pack" this gives "Admin
        // banned Bob: xray pack", the same text used in the broadcast and the reply.
        String message = source.m_81357_() + " " + done + " " + player.m_7755_().getString() + ": " + reason;
        action.accept(player, reason);
        // Besides replying to the source, the message goes to the admins through AdminNotifier; in
        // the tests it reaches Alex as chat.
        AdminNotifier.broadcastToAdmins(source.m_81377_(), Component.m_237113_(PREFIX + message));
        reply(source, message);
        return 1;
    }

    private static int showHashes(CommandSourceStack source) {
        // Reports the count held in memory; a line added by hand to known_hashes.txt is not
        // counted until "hashes reload" reads the file again, as in the test that goes from 0 to
        // 1.
        reply(source, "Hash database: " + HashDatabase.getHashCount() + " hashes");
        return 1;
    }

    private static int reloadHashes(CommandSourceStack source) {
        // The count is read after the reload, so the reply shows the new total.
        HashDatabase.reload();
        reply(source, "Hash database reloaded: " + HashDatabase.getHashCount() + " hashes");
        return 1;
    }
}
