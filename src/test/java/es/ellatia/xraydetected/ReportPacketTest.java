/*
 * Follows XrayReportPacket on its way to the server. The first two tests write into a buffer with
 * encode or by hand, read it back with decode and check what is cut or dropped. The third drives
 * RateLimiter directly. The last starts a server, passes reports to handle with a context for a
 * joined player, and waits on the server thread before checking the effects.
 */
package es.ellatia.xraydetected;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.xraydetected.config.ModConfig;
import es.ellatia.xraydetected.detection.HashDatabase;
import es.ellatia.xraydetected.network.RateLimiter;
import es.ellatia.xraydetected.network.XrayReportPacket;
import es.ellatia.xraydetected.server.StatsManager;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report on its way to the server: encoding, sanitising, clamping, rate limits and the log. */
class ReportPacketTest {

    @Test
    void encodeAndDecodeKeepASanitisedReport() {
        List<String> packs = new ArrayList<>();
        // The angle brackets and the section sign are removed, leaving "bevil/bc.zip".
        packs.add("<b>evil</b>§c.zip");
        // 300 characters, which come back cut to 256.
        packs.add("a".repeat(300));
        // Ten more bring the list to 12, above the 10 that survive.
        for (int i = 0; i < 10; i++) {
            packs.add("pack" + i + ".zip");
        }
        XrayReportPacket sent = new XrayReportPacket(packs, List.of("keyword: xray"),
                List.of(" " + "AB".repeat(32), "not-a-hash"), List.of("transparent stone"), 42L);

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        XrayReportPacket.encode(sent, buf);
        XrayReportPacket received = XrayReportPacket.decode(buf);

        assertEquals(10, received.getSuspiciousPacks().size());
        assertEquals("bevil/bc.zip", received.getSuspiciousPacks().get(0));
        assertEquals(256, received.getSuspiciousPacks().get(1).length());
        assertEquals(List.of("keyword xray"), received.getDetectionReasons());
        assertEquals(List.of("ab".repeat(32)), received.getHashCandidates());
        assertEquals(List.of("transparent stone"), received.getHashDescriptions());
        assertEquals(42L, received.getTimestamp());
    }

    @Test
    void decodeClampsCountsOutOfRange() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Claims 50 packs but writes 10. decode clamps the count to 10, so the next int it reads
        // is the -3 reason count, taken as 0, followed by two empty lists and the timestamp 7.
        buf.writeInt(50);
        for (int i = 0; i < 10; i++) {
            buf.m_130070_("pack" + i);
        }
        buf.writeInt(-3).writeInt(0).writeInt(0).writeLong(7L);
        XrayReportPacket received = XrayReportPacket.decode(buf);
        assertEquals(10, received.getSuspiciousPacks().size());
        assertEquals(List.of(), received.getDetectionReasons());
        assertEquals(7L, received.getTimestamp());
    }

    @Test
    void rateLimiterKeepsReportsApart() {
        UUID id = UUID.randomUUID();
        assertTrue(RateLimiter.canReport(id));
        RateLimiter.recordReport(id);
        assertFalse(RateLimiter.canReport(id));
        // At least 29 of the 30 s cooldown remain right after a report.
        assertTrue(RateLimiter.getRemainingCooldown(id) >= 29);
        RateLimiter.clearPlayer(id);
        assertTrue(RateLimiter.canReport(id));
        // A null id is never allowed to report.
        assertFalse(RateLimiter.canReport(null));
    }

    @Test
    void serverIgnoresEmptyReportsLogsNoFileWhenLogToFileIsOffAndLearnsNoHashFromANonOp(@TempDir Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        MinecraftServer server = MinecraftServer.start();
        ServerPlayer player = server.join("Eve");
        // Empty packs and reasons, so handle drops the report before the rate limiter records it.
        XrayReportPacket.handle(new XrayReportPacket(List.of(), List.of()), () -> new NetworkEvent.Context(player));
        // handle queues its work on the server thread; waiting for an empty task behind it ensures
        // that work has run.
        CompletableFuture.runAsync(() -> { }, server::execute).get();
        assertTrue(RateLimiter.canReport(player.m_20148_()), "an empty report is dropped before the rate limit");

        // With file logging off, a real report still counts as a detection but creates no logs
        // folder; Eve is not an operator, so her candidate hash is not learned.
        ModConfig.LOG_TO_FILE.set(false);
        XrayReportPacket.handle(new XrayReportPacket(List.of("x.zip"), List.of("keyword"), List.of("ab".repeat(32)), List.of("stone")),
                () -> new NetworkEvent.Context(player));
        CompletableFuture.runAsync(() -> { }, server::execute).get();
        assertEquals(1, StatsManager.getTotalDetections());
        assertFalse(Files.exists(gameDir.resolve("config/xraydetected/logs")));
        assertEquals(0, HashDatabase.getHashCount(), "only an op's report adds hashes");
    }
}
