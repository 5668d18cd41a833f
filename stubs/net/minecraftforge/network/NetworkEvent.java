// Stand-in for the host (Forge 47): the context that a packet handler gets.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {

    public static class Context {

        private final ServerPlayer sender;

        /** sender: the player who sent the packet to the server, or null on the client. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** On the server the work runs on the server thread; on the client, at once. */
        public void enqueueWork(Runnable work) {
            if (sender != null) {
                sender.m_20194_().execute(work);
            } else {
                work.run();
            }
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /**
         * Empty here; Forge records the flag.
         */
        public void setPacketHandled(boolean handled) {
        }
    }
}
