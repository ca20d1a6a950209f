// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Stream codec: writes a V into a B and reads it back. */
public interface class_9139<B, V> {
    /** Writes {@code value} into {@code buf}. */
    void encode(B buf, V value);

    /** Reads a value from {@code buf}. */
    V decode(B buf);

    /** A codec from an encoder {@code (buf, value)} and a decoder {@code buf -> value}. */
    static <B, V> class_9139<B, V> method_56437(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public void encode(B buf, V value) {
                encoder.accept(buf, value);
            }

            @Override
            public V decode(B buf) {
                return decoder.apply(buf);
            }
        };
    }
}
