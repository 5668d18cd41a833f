// Stand-in for the host (Minecraft 1.20.1): only the formats that the mod uses; the stand-in
// prints plain text and ignores them.
package net.minecraft;

public enum ChatFormatting {
    GOLD, BOLD, RED, GRAY, YELLOW, DARK_RED
}
