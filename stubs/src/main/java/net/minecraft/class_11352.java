// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Value input reading a compound tag with the given registries. */
public final class class_11352 {
    private final class_8942 reporter;
    private final RegistryAccess registries;
    private final class_2487 tag;

    private class_11352(class_8942 reporter, RegistryAccess registries, class_2487 tag) {
        this.reporter = reporter;
        this.registries = registries;
        this.tag = tag;
    }

    public static class_11352 method_71417(class_8942 reporter, RegistryAccess registries, class_2487 tag) {
        // Holds the tag only, without Minecraft's typed reads.
        return new class_11352(reporter, registries, tag);
    }

    public class_2487 tag() {
        return this.tag;
    }

    public RegistryAccess registries() {
        return this.registries;
    }

    public class_8942 reporter() {
        return this.reporter;
    }
}
