// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A biome, known by its id. */
public final class class_1959 {
    private final class_2960 id;

    public class_1959(class_2960 id) {
        this.id = id;
    }

    public class_2960 id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "Biome{" + this.id + "}";
    }
}
