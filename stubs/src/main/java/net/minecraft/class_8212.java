// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;

/** Chunks-biomes packet: the biomes of some chunks. */
public final class class_8212 {
    private final List<class_8213> comp_1313;

    public class_8212(List<class_8213> entries) {
        this.comp_1313 = List.copyOf(entries);
    }

    public List<class_8213> comp_1313() {
        return this.comp_1313;
    }

    /** One chunk's biome data: the biomes of every section. */
    public static final class class_8213 {
        private final class_1923 comp_1314;
        private final byte[] comp_1315;

        public class_8213(class_2818 chunk) {
            this.comp_1314 = chunk.method_12004();
            class_2540 buf = new class_2540(Unpooled.buffer());
            for (class_2826 section : chunk.method_12006()) {
                section.method_38294().method_12325(buf);
            }
            this.comp_1315 = ByteBufUtil.getBytes(buf);
        }

        public class_1923 comp_1314() {
            return this.comp_1314;
        }

        public byte[] comp_1315() {
            return this.comp_1315;
        }

        /** A buffer over the biome bytes, for class_2818.method_49525. */
        public class_2540 readBuffer() {
            return new class_2540(Unpooled.wrappedBuffer(this.comp_1315));
        }
    }
}
