// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Resource key: the registry it belongs to and the entry's identifier. */
public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    /** A key in the registry named {@code registry} (the real one takes the registry's own key). */
    public static <T> class_5321<T> method_29179(class_2960 registry, class_2960 location) {
        return new class_5321<>(registry, location);
    }

    public class_2960 method_29177() {
        return this.location;
    }

    public class_2960 registry() {
        return this.registry;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5321<?> other && this.registry.equals(other.registry) && this.location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return 31 * this.registry.hashCode() + this.location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registry + " / " + this.location + "]";
    }
}
