// Stand-in for the host (Minecraft 1.20.1): chat text.
package net.minecraft.network.chat;

public interface Component {

    /** The plain text, parts appended in order. */
    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
