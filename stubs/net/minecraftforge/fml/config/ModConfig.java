// Stand-in for the host (Forge 47): only the config types.
package net.minecraftforge.fml.config;

public class ModConfig {

    public enum Type {
        CLIENT, COMMON, SERVER
    }
}
