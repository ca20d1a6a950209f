// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Upgrade data of an old chunk; only the empty one exists here. */
public final class class_2843 {
    /**
     * Minecraft also reads upgrade data from saved chunks.
     */
    public static final class_2843 field_12950 = new class_2843();

    private class_2843() {
    }
}
