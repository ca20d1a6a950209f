// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;

/** The server's side of a player's play connection. */
public class class_3244 {
    private final MinecraftServer server;
    public class_3222 field_14140;
    /** Where packets for the client go (the loopback); packets are dropped while it is null. */
    public Consumer<Object> toClient;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    /** Sends a packet to the client. */
    public void method_14364(Object packet) {
        Consumer<Object> target = this.toClient;
        if (target != null) {
            target.accept(packet);
        }
    }

    /** Moves the player on the server and tells the client where it now is (class_2708). */
    public void teleport(double x, double y, double z) {
        this.field_14140.method_5814(x, y, z);
        // Unlike Minecraft, no teleport id is kept and the client's confirmation is not awaited.
        method_14364(new class_2708(x, y, z));
    }

    /** A packet from the client. */
    public void receive(Object packet) {
        if (packet instanceof CustomPayloadPacket payload) {
            ServerPlayNetworking.receive(this, payload);
        }
    }

    public MinecraftServer server() {
        return this.server;
    }
}
