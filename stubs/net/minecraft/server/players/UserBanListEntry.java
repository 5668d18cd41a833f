// Stand-in for the host (Minecraft 1.20.1): one ban.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class UserBanListEntry {

    final GameProfile profile;
    final String source;
    final String reason;

    /**
     * The created and expires dates are discarded here.
     */
    public UserBanListEntry(GameProfile profile, Date created, String source, Date expires, String reason) {
        this.profile = profile;
        this.source = source;
        this.reason = reason;
    }
}
