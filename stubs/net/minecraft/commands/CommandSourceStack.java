// Stand-in for the host (Minecraft 1.20.1): who runs a command, with a permission level; its
// feedback goes to the given output.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final String textName;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, String textName, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored; Minecraft also tells other ops when it is true.
        output.accept(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        output.accept(message);
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getTextName */
    public String m_81357_() {
        return textName;
    }
}
