// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Fixed-size storage of small unsigned ints. */
public interface class_6490 {
    /** Stores {@code value} at {@code index}. */
    void method_15210(int index, int value);

    int method_15211(int index);

    /** Number of entries. */
    int method_15215();

    /** Bits per entry. */
    int method_34896();

    long[] method_15212();
}
