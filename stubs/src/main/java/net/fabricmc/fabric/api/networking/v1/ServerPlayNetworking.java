// Stand-in for the host (Fabric API); not the real code.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.CustomPayloadPacket;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // A second receiver for the same id silently replaces the first in this stub, whereas
        // Fabric API keeps the first one and returns false.
        RECEIVERS.put(type.id(), handler);
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.field_13987.method_14364(createPacket(payload));
    }

    public static CustomPayloadPacket createPacket(class_8710 payload) {
        return PayloadTypeRegistry.playS2C().encode(payload);
    }

    /**
     * A payload from the client reached the server's side of the connection.
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_3244 handler, CustomPayloadPacket packet) {
        PlayPayloadHandler<class_8710> receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(packet.id());
        class_8710 payload = PayloadTypeRegistry.playC2S().decode(packet);
        if (receiver != null && payload != null) {
            receiver.receive(payload, new Context(handler.field_14140, reply -> send(handler.field_14140, reply)));
        }
    }

    public record Context(class_3222 player, PacketSender responseSender) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }
}
