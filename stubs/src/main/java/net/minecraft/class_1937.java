// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/**
 * A level (server or client). Its vertical range is its dimension type's, read through the type's holder
 * every time, so rebinding the holder changes the level's range.
 */
public abstract class class_1937 implements class_5539 {
    /** Id of the registry of level keys. */
    public static final class_2960 DIMENSION_REGISTRY = class_2960.method_60655("minecraft", "dimension");
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSION_REGISTRY, class_2960.method_60655("minecraft", "overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSION_REGISTRY, class_2960.method_60655("minecraft", "the_nether"));

    private final class_5321<class_1937> dimension;
    private final class_6880<class_2874> dimensionTypeHolder;
    private final RegistryAccess registries;
    private final boolean isClient;
    /** Ticks this level has run; subclasses advance it. */
    protected long gameTime;

    protected class_1937(class_5321<class_1937> dimension, class_6880<class_2874> dimensionTypeHolder, RegistryAccess registries, boolean isClient) {
        this.dimension = dimension;
        this.dimensionTypeHolder = dimensionTypeHolder;
        this.registries = registries;
        this.isClient = isClient;
    }

    public class_5321<class_1937> method_27983() {
        return this.dimension;
    }

    public class_6880<class_2874> method_40134() {
        return this.dimensionTypeHolder;
    }

    public class_2874 method_8597() {
        return this.dimensionTypeHolder.comp_349();
    }

    public RegistryAccess method_30349() {
        return this.registries;
    }

    /** True on the client. */
    public boolean method_8608() {
        return this.isClient;
    }

    /** Game time: ticks run so far. */
    public long method_75260() {
        return this.gameTime;
    }

    @Override
    public int method_31607() {
        return method_8597().comp_651();
    }

    @Override
    public int method_31605() {
        return method_8597().comp_652();
    }
}
