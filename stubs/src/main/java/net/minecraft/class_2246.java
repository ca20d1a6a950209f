// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** The blocks (air first, so air has state id 0). */
public final class class_2246 {
    public static final Block field_10124 = new Block("minecraft:air", true, false, false, class_3612.field_15906);
    public static final Block field_10243 = new Block("minecraft:void_air", true, false, false, class_3612.field_15906);
    public static final Block field_10340 = new Block("minecraft:stone", false, true, false, class_3612.field_15906);
    public static final Block field_10566 = new Block("minecraft:dirt", false, true, false, class_3612.field_15906);
    public static final Block field_10219 = new Block("minecraft:grass_block", false, true, true, class_3612.field_15906);
    public static final Block field_9987 = new Block("minecraft:bedrock", false, true, false, class_3612.field_15906);

    private class_2246() {
    }
}
