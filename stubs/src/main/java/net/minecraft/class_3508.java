// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Bit storage: {@code size} values of {@code bits} bits, packed into longs without crossing a long. */
public final class class_3508 implements class_6490 {
    private final int bits;
    private final int size;
    private final int valuesPerLong;
    private final long mask;
    private final long[] data;

    public class_3508(int bits, int size) {
        if (bits < 1 || bits > 32) {
            throw new IllegalArgumentException("bits " + bits);
        }
        this.bits = bits;
        this.size = size;
        this.valuesPerLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        this.data = new long[(size + this.valuesPerLong - 1) / this.valuesPerLong];
    }

    @Override
    public void method_15210(int index, int value) {
        if (index < 0 || index >= this.size || value < 0 || value > this.mask) {
            throw new IllegalArgumentException("index " + index + " value " + value + " for " + this.bits + " bits");
        }
        int cell = index / this.valuesPerLong;
        int shift = (index - cell * this.valuesPerLong) * this.bits;
        this.data[cell] = this.data[cell] & ~(this.mask << shift) | ((long) value & this.mask) << shift;
    }

    @Override
    public int method_15211(int index) {
        // Unlike the game's bit storage, get does not check the index: an index past size inside
        // the last long reads padding bits, and one past the array throws
        // ArrayIndexOutOfBoundsException.
        int cell = index / this.valuesPerLong;
        int shift = (index - cell * this.valuesPerLong) * this.bits;
        return (int) (this.data[cell] >> shift & this.mask);
    }

    @Override
    public int method_15215() {
        return this.size;
    }

    @Override
    public int method_34896() {
        return this.bits;
    }

    @Override
    public long[] method_15212() {
        return this.data;
    }
}
