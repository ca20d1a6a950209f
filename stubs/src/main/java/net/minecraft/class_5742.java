// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Quart (biome cell, 4 blocks) coordinates. */
public final class class_5742 {
    private class_5742() {
    }

    /** Block coordinate to quart coordinate. */
    public static int method_33100(int blockCoord) {
        return blockCoord >> 2;
    }

    /** Quart coordinate to block coordinate. */
    public static int method_33101(int quartCoord) {
        return quartCoord << 2;
    }
}
