/*
 * Carries the name of whoever asked for a scan, from the server to a client. When it is handled on
 * the client, it triggers a forced resource pack rescan there.
 */
package es.ellatia.xraydetected.network;

import es.ellatia.xraydetected.XrayDetectedMod;
import es.ellatia.xraydetected.events.ClientEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet para solicitar un escaneo manual.
 * Enviado desde el servidor al cliente a petición de un admin.
 */
public class ScanRequestPacket {

    private final String requestedBy;

    public ScanRequestPacket(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public static void encode(ScanRequestPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.requestedBy);
    }

    public static ScanRequestPacket decode(FriendlyByteBuf buf) {
        // The length limit of 256 passed here bounds the name on decode.
        return new ScanRequestPacket(buf.m_130136_(256));
    }

    public static void handle(ScanRequestPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();

        // The work runs later on the main game thread; forceRescan then hands the scan itself to
        // the scanner thread, so this thread does not wait for it.
        ctx.enqueueWork(() -> {
            // The block runs only on the client dist; if the packet is received on a dedicated
            // server, it does nothing.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                XrayDetectedMod.LOGGER.info("[INDL] Scan requested by admin: {}", msg.requestedBy);
                ClientEvents.forceRescan();
            });
        });

        ctx.setPacketHandled(true);
    }

    public String getRequestedBy() {
        return requestedBy;
    }
}
