// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Math helpers. */
public final class class_3532 {
    private class_3532() {
    }

    /** Clamps {@code value} to [min, max] (max wins when min > max). */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** Floor of a double, as an int. */
    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    /** Ceiling of log2: the bits needed for values below {@code value} (0 for 1). */
    public static int method_15342(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /** Division rounded towards negative infinity. */
    public static int method_48116(int a, int b) {
        return Math.floorDiv(a, b);
    }

    /** Modulo with a result in [0, b). */
    public static int method_15387(int a, int b) {
        return Math.floorMod(a, b);
    }
}
