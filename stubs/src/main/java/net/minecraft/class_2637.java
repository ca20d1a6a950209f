// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.BiConsumer;

/** Section blocks update: several blocks of one section changed. */
public class class_2637 {
    private final class_4076 section;
    /** Positions in the section, packed x << 8 | z << 4 | y. */
    private final short[] positions;
    private final class_2680[] states;

    public class_2637(class_4076 section, short[] positions, class_2680[] states) {
        this.section = section;
        this.positions = positions;
        this.states = states;
    }

    /**
     * New position per entry; Minecraft reuses one mutable position.
     */
    public void method_30621(BiConsumer<class_2338, class_2680> consumer) {
        for (int i = 0; i < this.positions.length; i++) {
            short p = this.positions[i];
            consumer.accept(new class_2338((this.section.method_18674() << 4) + (p >>> 8 & 15),
                (this.section.method_18683() << 4) + (p & 15), (this.section.method_18687() << 4) + (p >>> 4 & 15)), this.states[i]);
        }
    }
}
