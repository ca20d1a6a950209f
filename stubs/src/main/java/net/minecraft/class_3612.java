// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** The fluids. */
public final class class_3612 {
    public static final Fluid field_15906 = new Fluid("minecraft:empty", true, false);

    private class_3612() {
    }
}
