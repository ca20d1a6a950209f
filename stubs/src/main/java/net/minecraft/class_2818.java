// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** A full chunk of a level: sections, block entities, and reading itself from chunk and biome packet data. */
public class class_2818 extends class_2791 {
    private final class_1937 field_12858;
    private final Map<class_2338, class_2586> field_12864 = new HashMap<>();

    public class_2818(class_1937 level, class_1923 pos) {
        this(level, pos, class_2843.field_12950, 0L, null, null);
    }

    public class_2818(class_1937 level, class_1923 pos, class_2843 upgradeData, long inhabitedTime, class_2826[] sections,
            class_6749 blendingData) {
        super(pos, upgradeData, level, class_11897.method_74159(level.method_30349()), inhabitedTime, sections, blendingData);
        this.field_12858 = level;
    }

    /** The full chunk made from a generated proto chunk: its sections and heightmaps. */
    public class_2818(class_3218 level, class_2839 proto) {
        this(level, proto.method_12004(), class_2843.field_12950, proto.method_12033(), proto.method_12006(), null);
        proto.heightmaps().forEach((type, heightmap) -> method_12037(type, heightmap.method_12598()));
    }

    public class_1937 method_12200() {
        return this.field_12858;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        int index = method_31602(y);
        if (index >= 0 && index < this.field_34545.length) {
            class_2826 section = this.field_34545[index];
            if (section != null && !section.method_38292()) {
                return section.method_12254(pos.method_10263() & 15, y & 15, pos.method_10260() & 15);
            }
        }
        return class_2246.field_10124.method_9564();
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2680 method_12010(class_2338 pos, class_2680 state, int flags) {
        int y = pos.method_10264();
        class_2826 section = this.method_38259(method_31602(y));
        if (section == null) {
            return null;
        }
        boolean wasEmpty = section.method_38292();
        if (wasEmpty && state.method_26215()) {
            return null;
        }
        int x = pos.method_10263() & 15;
        int z = pos.method_10260() & 15;
        class_2680 previous = section.method_12256(x, y & 15, z, state);
        if (previous == state) {
            return null;
        }
        // Only the section and heightmaps change here; Minecraft also runs the old and new blocks'
        // place and removal hooks and updates block entities.
        for (class_2902 heightmap : this.field_34541.values()) {
            heightmap.method_12597(x, y, z, state);
        }
        return previous;
    }

    /** The block entity at {@code pos}, or null. */
    public class_2586 method_12201(class_2338 pos, class_2819 creationType) {
        // The creation type is ignored and no block entity is ever created, while Minecraft
        // creates one for the immediate type when the block has one.
        return this.field_12864.get(pos);
    }

    public Map<class_2338, class_2586> method_12214() {
        return this.field_12864;
    }

    public void method_38289() {
        this.field_12864.clear();
    }

    /** Client: replaces the chunk's content with chunk packet data (every section, heightmaps, block entities). */
    public void method_12224(class_2540 buf, Map<class_2902.class_2903, long[]> heightmaps,
            Consumer<class_6603.class_6605> blockEntities) {
        method_38289();
        for (class_2826 section : this.field_34545) {
            section.method_12258(buf);
        }
        heightmaps.forEach(this::method_12037);
        method_51522();
        blockEntities.accept((pos, type, tag) -> {
            class_2586 blockEntity = method_12201(pos, class_2819.field_12860);
            if (blockEntity != null && tag != null && blockEntity.method_11017() == type) {
                blockEntity.method_58690(class_11352.method_71417(class_8942.field_60348, this.field_12858.method_30349(), tag));
            }
        });
    }

    /** Client: replaces the biomes of every section with biome packet data. */
    public void method_49525(class_2540 buf) {
        for (class_2826 section : this.field_34545) {
            section.method_49526(buf);
        }
    }

    /** How a block entity lookup may create one. */
    public enum class_2819 {
        field_12860,
        field_12861,
        field_12859
    }
}
