// Stand-in for the host (Fabric API); not the real code.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.CustomPayloadPacket;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Payload types and their codecs, one registry a direction.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();

    private final Map<class_2960, class_9139<class_2540, ? extends class_8710>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    /**
     * Registration returns nothing in this stub, whereas Fabric API returns the registered payload
     * type.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> type, class_9139<class_2540, T> codec) {
        if (this.codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type already registered: " + type.id());
        }
    }

    @SuppressWarnings("unchecked")
    public CustomPayloadPacket encode(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) this.codecs.get(id);
        if (codec == null) {
            throw new IllegalStateException("Payload type not registered: " + id);
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, payload);
        return new CustomPayloadPacket(id, ByteBufUtil.getBytes(buf));
    }

    public class_8710 decode(CustomPayloadPacket packet) {
        class_9139<class_2540, ? extends class_8710> codec = this.codecs.get(packet.id());
        return codec == null ? null : codec.decode(new class_2540(Unpooled.wrappedBuffer(packet.data())));
    }
}
