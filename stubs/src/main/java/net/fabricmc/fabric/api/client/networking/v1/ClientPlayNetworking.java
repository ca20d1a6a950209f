// Stand-in for the host (Fabric API); not the real code.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.CustomPayloadPacket;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // A second receiver for the same id silently replaces the first in this stub, whereas
        // Fabric API keeps the first one and returns false.
        RECEIVERS.put(type.id(), handler);
    }

    /**
     * A payload from the server reached the client's listener.
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_634 listener, CustomPayloadPacket packet) {
        PlayPayloadHandler<class_8710> receiver = (PlayPayloadHandler<class_8710>) RECEIVERS.get(packet.id());
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(packet);
        if (receiver != null && payload != null) {
            PacketSender sender = reply -> listener.toServer.accept(PayloadTypeRegistry.playC2S().encode(reply));
            receiver.receive(payload, new Context(class_310.method_1551(), sender));
        }
    }

    public record Context(class_310 client, PacketSender responseSender) {
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }
}
