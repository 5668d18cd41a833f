// Stand-in for the host (Minecraft 1.20.1): the bans, kept in memory.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserBanList {

    private final Map<UUID, UserBanListEntry> entries = new ConcurrentHashMap<>();

    /** add */
    public void m_11381_(UserBanListEntry entry) {
        entries.put(entry.profile.getId(), entry);
        System.out.println("Banned " + entry.profile.getName() + " (" + entry.source + "): " + entry.reason);
    }

    /**
     * Expiry is ignored here; the real list drops expired bans first.
     */
    public boolean isBanned(GameProfile profile) {
        return entries.containsKey(profile.getId());
    }
}
