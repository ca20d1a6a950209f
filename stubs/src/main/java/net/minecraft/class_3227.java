// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/**
 * The server level's light engine. It keeps a sky and a block light layer (2048 bytes, one nibble a block) for
 * every section of the loaded chunks that holds blocks; light values themselves are not propagated.
 */
public class class_3227 {
    private final class_3218 level;
    private final class_3560<byte[]> skyStorage;
    private final class_3560<byte[]> blockStorage;

    public class_3227(class_3218 level) {
        this.level = level;
        this.skyStorage = new class_3560<>(level);
        this.blockStorage = new class_3560<>(level);
    }

    /** A chunk was loaded: its non-empty sections get light layers. */
    public void onChunkLoaded(class_2818 chunk) {
        class_1923 pos = chunk.method_12004();
        class_2826[] sections = chunk.method_12006();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null && !sections[i].method_38292()) {
                long key = class_4076.method_18685(pos.field_9181, chunk.method_31604(i), pos.field_9180);
                this.skyStorage.storeSection(key, new byte[2048]);
                this.blockStorage.storeSection(key, new byte[2048]);
            }
        }
    }

    /** A chunk was unloaded: its light layers go. */
    public void onChunkUnloaded(class_2818 chunk) {
        class_1923 pos = chunk.method_12004();
        for (int sectionY = chunk.method_32891(); sectionY <= chunk.method_31597(); sectionY++) {
            long key = class_4076.method_18685(pos.field_9181, sectionY, pos.field_9180);
            this.skyStorage.removeSection(key);
            this.blockStorage.removeSection(key);
        }
    }

    /** Per-tick work: the storages publish their pending changes. */
    public void runUpdates() {
        this.skyStorage.runUpdates();
        this.blockStorage.runUpdates();
    }

    public class_3560<byte[]> skyStorage() {
        return this.skyStorage;
    }

    public class_3560<byte[]> blockStorage() {
        return this.blockStorage;
    }

    public class_3218 level() {
        return this.level;
    }
}
