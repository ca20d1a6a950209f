// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A player on the server. */
public class class_3222 extends class_1297 {
    private final MinecraftServer server;
    private final GameProfile profile;
    /** The view distance the player's client asked for, in chunks. */
    public int requestedViewDistance = 12;
    /** The player's play connection. */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        super(level);
        this.server = server;
        this.profile = profile;
    }

    public class_1923 method_31476() {
        return new class_1923(class_4076.method_18675(method_31477()), class_4076.method_18675(method_31479()));
    }

    public UUID method_5667() {
        return this.profile.id();
    }

    public GameProfile method_7334() {
        return this.profile;
    }

    public class_3218 method_51469() {
        return (class_3218) method_73183();
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + this.profile.name() + "']";
    }
}
