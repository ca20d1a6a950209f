// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A chunk being generated (not yet part of a level). */
public class class_2839 extends class_2791 {

    public class_2839(class_1923 pos, class_2843 upgradeData, class_5539 heightAccessor, class_11897 sectionFactory,
            class_6749 blendingData) {
        super(pos, upgradeData, heightAccessor, sectionFactory, 0L, null, blendingData);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        if (method_31601(y)) {
            return class_2246.field_10243.method_9564();
        }
        class_2826 section = this.method_38259(method_31602(y));
        return section.method_38292()
                ? class_2246.field_10124.method_9564()
                : section.method_12254(pos.method_10263() & 15, y & 15, pos.method_10260() & 15);
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        int y = pos.method_10264();
        if (method_31601(y)) {
            return class_3612.field_15906.method_15785();
        }
        class_2826 section = this.method_38259(method_31602(y));
        return section.method_38292()
                ? class_3612.field_15906.method_15785()
                : section.method_12255(pos.method_10263() & 15, y & 15, pos.method_10260() & 15);
    }

    @Override
    public class_2680 method_12010(class_2338 pos, class_2680 state, int flags) {
        int y = pos.method_10264();
        if (method_31601(y)) {
            return class_2246.field_10243.method_9564();
        }
        class_2826 section = this.method_38259(method_31602(y));
        if (section == null) {
            return null;
        }
        if (section.method_38292() && state.method_26215()) {
            return state;
        }
        int x = pos.method_10263() & 15;
        int z = pos.method_10260() & 15;
        class_2680 previous = section.method_12256(x, y & 15, z, state);
        // Minecraft updates only the heightmap types of the chunk's current generation status,
        // computing any of those still missing first; this stub updates just the heightmaps
        // already present.
        for (class_2902 heightmap : this.field_34541.values()) {
            heightmap.method_12597(x, y, z, state);
        }
        return previous;
    }
}
