// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A player on the server. */
public class class_3222 {
    private final MinecraftServer server;
    private final GameProfile profile;
    private class_3218 level;
    private double x;
    private double y;
    private double z;
    /** The view distance the player's client asked for, in chunks. */
    public int requestedViewDistance = 12;
    /** The player's play connection. */
    public class_3244 field_13987;

    public class_3222(MinecraftServer server, class_3218 level, GameProfile profile) {
        this.server = server;
        this.level = level;
        this.profile = profile;
    }

    /** Moves the player (the chunk map picks the move up on its next tick). */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return this.x;
    }

    public double method_23318() {
        return this.y;
    }

    public double method_23321() {
        return this.z;
    }

    public int method_31477() {
        return (int) Math.floor(this.x);
    }

    public int method_31478() {
        return (int) Math.floor(this.y);
    }

    public int method_31479() {
        return (int) Math.floor(this.z);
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
        return this.level;
    }

    public MinecraftServer method_5682() {
        return this.server;
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + this.profile.name() + "' " + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
