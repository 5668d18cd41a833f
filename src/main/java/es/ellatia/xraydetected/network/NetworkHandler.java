/*
 * Builds the mod's network channel and registers its two packet types with encoder, decoder and
 * handler. Both sides must report protocol version "1", or the channel is not accepted.
 */
package es.ellatia.xraydetected.network;

import es.ellatia.xraydetected.XrayDetectedMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de red del mod y registro de sus packets.
 */
public class NetworkHandler {

    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(XrayDetectedMod.MODID, "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Each registration takes the next id, so XrayReportPacket gets 0 and ScanRequestPacket gets
     * 1; changing the order of registration changes the ids on the wire.
     */
    private static int packetId = 0;

    private static int nextId() {
        return packetId++;
    }

    /**
     * Must run on both client and server in the same order, so that ids match at each end.
     */
    public static void register() {
        CHANNEL.registerMessage(
                nextId(),
                XrayReportPacket.class,
                XrayReportPacket::encode,
                XrayReportPacket::decode,
                XrayReportPacket::handle
        );

        CHANNEL.registerMessage(
                nextId(),
                ScanRequestPacket.class,
                ScanRequestPacket::encode,
                ScanRequestPacket::decode,
                ScanRequestPacket::handle
        );

        XrayDetectedMod.LOGGER.debug("Network packets registered");
    }
}
