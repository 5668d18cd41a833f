// Stand-in for the host (Minecraft 1.20.1): a player, known by its profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Player {

    private final GameProfile gameProfile;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    /** getUUID */
    public UUID m_20148_() {
        return gameProfile.getId();
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }
}
