// Stand-in for the host (Minecraft 1.20.1): the online players, the ops and the bans, in memory.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {

    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final UserBanList bans = new UserBanList();

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public boolean remove(ServerPlayer player) {
        return players.remove(player);
    }

    /**
     * Only records the id here; the real PlayerList also saves the ops list and resends the
     * player's permission level.
     */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /** getPlayer */
    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(p -> p.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        return players.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** getBans */
    public UserBanList m_11295_() {
        return bans;
    }
}
