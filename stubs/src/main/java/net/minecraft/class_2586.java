// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Block entity: a type, a position, its level and its saved data. */
public class class_2586 {
    private final Object type;
    private final class_2338 pos;
    private class_1937 level;
    private class_2487 data = new class_2487();

    /** {@code type} is any object naming the block entity type (compared by identity). */
    public class_2586(Object type, class_2338 pos) {
        this.type = type;
        this.pos = pos.method_10062();
    }

    public Object method_11017() {
        return this.type;
    }

    public class_2338 method_11016() {
        return this.pos;
    }

    /**
     * Always null in this stub, which cannot set a level; Minecraft sets it once placed.
     */
    public class_1937 method_10997() {
        return this.level;
    }

    /** Loads the saved data read by {@code input}. */
    public void method_58690(class_11352 input) {
        this.data = input.tag();
    }

    /** The saved data. */
    public class_2487 method_38244() {
        return this.data;
    }
}
