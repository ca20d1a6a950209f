// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.BitSet;

/** A chunk with its light, sent to a client. */
public class class_2672 {
    private final int x;
    private final int z;
    private final class_6603 chunkData;

    /**
     * Light arguments are ignored; Minecraft builds light data from them.
     */
    public class_2672(class_2818 chunk, class_3227 lightEngine, BitSet skyChanged, BitSet blockChanged) {
        class_1923 pos = chunk.method_12004();
        this.x = pos.field_9181;
        this.z = pos.field_9180;
        this.chunkData = new class_6603(chunk);
    }

    public int method_11523() {
        return this.x;
    }

    public int method_11524() {
        return this.z;
    }

    /** The chunk data (sections, heightmaps, block entities). */
    public class_6603 method_38598() {
        return this.chunkData;
    }
}
