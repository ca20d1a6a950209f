/*
 * Holds a per-thread center section Y and chunk X and Z: set() installs it and clear() removes it.
 * Each getter returns null when the calling thread has nothing set. Values stay until clear(), so
 * a reused thread sees the last center set on it.
 */
package net.alreren.dynamicheight.vertical;

public final class VerticalPacketContext {
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private VerticalPacketContext() {
    }

    /**
     * Chunk X and Z default to 0 here, so readers cannot tell this from a center at chunk 0, 0.
     */
    public static void set(int centerSectionY) {
        CURRENT.set(new State(centerSectionY, 0, 0));
    }

    public static void set(int centerSectionY, int centerChunkX, int centerChunkZ) {
        CURRENT.set(new State(centerSectionY, centerChunkX, centerChunkZ));
    }

    public static void clear() {
        CURRENT.remove();
    }

    public static Integer centerSectionYOrNull() {
        State state = CURRENT.get();
        return state != null ? state.centerSectionY() : null;
    }

    public static Integer centerChunkXOrNull() {
        State state = CURRENT.get();
        return state != null ? state.centerChunkX() : null;
    }

    public static Integer centerChunkZOrNull() {
        State state = CURRENT.get();
        return state != null ? state.centerChunkZ() : null;
    }

    private record State(int centerSectionY, int centerChunkX, int centerChunkZ) {
    }
}
