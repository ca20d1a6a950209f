// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Tells the client to drop a chunk. */
public final class class_2666 {
    private final class_1923 pos;

    public class_2666(class_1923 pos) {
        this.pos = pos;
    }

    /** The chunk to drop. */
    public class_1923 pos() {
        return this.pos;
    }
}
