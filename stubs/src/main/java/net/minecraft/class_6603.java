// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Chunk packet data: heightmaps, the bytes of every section, and the block entities' data. */
public class class_6603 {
    private final Map<class_2902.class_2903, long[]> field_34863 = new EnumMap<>(class_2902.class_2903.class);
    private final byte[] field_34864;
    private final List<BlockEntityInfo> field_34865 = new ArrayList<>();

    public class_6603(class_2818 chunk) {
        // Copies every heightmap type, unlike Minecraft's packet, which keeps only the types sent
        // to the client.
        chunk.heightmaps().forEach((type, heightmap) -> this.field_34863.put(type, heightmap.method_12598().clone()));
        class_2540 buf = new class_2540(Unpooled.buffer());
        for (class_2826 section : chunk.method_12006()) {
            section.method_12257(buf);
        }
        this.field_34864 = ByteBufUtil.getBytes(buf);
        for (class_2586 blockEntity : chunk.method_12214().values()) {
            this.field_34865.add(new BlockEntityInfo(blockEntity.method_11016(), blockEntity.method_11017(), blockEntity.method_38244()));
        }
    }

    /** A buffer over the section bytes, for class_2818.method_12224. */
    public class_2540 readBuffer() {
        return new class_2540(Unpooled.wrappedBuffer(this.field_34864));
    }

    public Map<class_2902.class_2903, long[]> heightmaps() {
        return this.field_34863;
    }

    /** Hands each block entity's position, type and data to an output. */
    public Consumer<class_6605> blockEntitiesTagsConsumer() {
        return output -> {
            for (BlockEntityInfo info : this.field_34865) {
                output.accept(info.pos(), info.type(), info.tag());
            }
        };
    }

    private record BlockEntityInfo(class_2338 pos, Object type, class_2487 tag) {
    }

    /** Receives a block entity's position, type and data. */
    @FunctionalInterface
    public interface class_6605 {
        void accept(class_2338 pos, Object type, class_2487 tag);
    }
}
