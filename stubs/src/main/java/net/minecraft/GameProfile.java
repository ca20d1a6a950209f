// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A player's identity. */
public record GameProfile(UUID id, String name) {
    /** The profile of an offline-mode player: the id is derived from the name. */
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
