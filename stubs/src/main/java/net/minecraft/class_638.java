// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Client level: the chunks the server sent, drawn by the level renderer. */
public class class_638 extends class_1937 {
    private final class_634 connection;
    private final ClientChunkCache chunkSource;
    private final class_761 levelRenderer;

    public class_638(class_634 connection, class_5321<class_1937> dimension, class_6880<class_2874> dimensionType,
                     RegistryAccess registries, class_761 levelRenderer) {
        super(dimension, dimensionType, registries, true);
        this.connection = connection;
        this.levelRenderer = levelRenderer;
        this.chunkSource = new ClientChunkCache(this);
    }

    public ClientChunkCache method_2935() {
        return this.chunkSource;
    }

    public class_634 connection() {
        return this.connection;
    }

    /** The chunk at these chunk coordinates, or an empty chunk when none was received. */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        return this.chunkSource.getChunkOrEmpty(chunkX, chunkZ);
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = this.chunkSource.getChunk(class_4076.method_18675(pos.method_10263()), class_4076.method_18675(pos.method_10260()));
        // Outside the build height this stub still asks the chunk, unlike Minecraft, which gives
        // void air there.
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    /** Sets a block in a received chunk and has the renderer rebuild around it. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2818 chunk = this.chunkSource.getChunk(class_4076.method_18675(pos.method_10263()), class_4076.method_18675(pos.method_10260()));
        if (chunk == null || chunk.method_12010(pos, state, flags) == null) {
            return false;
        }
        this.levelRenderer.method_8570(pos);
        return true;
    }

    public void method_18113(int sectionX, int sectionY, int sectionZ) {
        this.levelRenderer.method_18145(sectionX, sectionY, sectionZ);
    }

    /** One client tick. */
    public void tick() {
        this.gameTime++;
    }
}
