// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A folder or file of a world save, relative to the world root. */
public final class class_5218 {
    /** The world root itself ("."). */
    public static final class_5218 field_24188 = new class_5218(".");
    /** level.dat. */

    private final String id;

    public class_5218(String id) {
        this.id = id;
    }

    public String method_27423() {
        return this.id;
    }

    @Override
    public String toString() {
        return "/" + this.id;
    }
}
