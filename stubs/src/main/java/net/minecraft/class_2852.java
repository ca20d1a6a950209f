// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

/**
 * A chunk in its saved form: position and the non-empty sections.
 * Tag: {xPos: int, zPos: int, sections: [{Y: int, data: byte[] (the section's network form)}]}.
 */
public final class class_2852 {
    private final class_1923 pos;
    private final List<class_9898> comp_2959;

    private class_2852(class_1923 pos, List<class_9898> sections) {
        this.pos = pos;
        this.comp_2959 = sections;
    }

    /** Parses a saved chunk; null when the tag holds no chunk. */
    public static class_2852 method_61794(class_3218 level, class_11897 factory, class_2487 tag) {
        if (tag == null || !tag.contains("sections")) {
            return null;
        }
        class_1923 pos = new class_1923(tag.getInt("xPos").orElse(0), tag.getInt("zPos").orElse(0));
        List<class_9898> sections = new ArrayList<>();
        for (Object entry : tag.getList("sections").orElse(List.of())) {
            if (entry instanceof class_2487 sectionTag && sectionTag.getInt("Y").isPresent()
                    && sectionTag.getByteArray("data").isPresent()) {
                class_2826 section = new class_2826(factory);
                section.method_12258(new class_2540(Unpooled.wrappedBuffer(sectionTag.getByteArray("data").get())));
                sections.add(new class_9898(sectionTag.getInt("Y").get(), section));
            }
        }
        return new class_2852(pos, sections);
    }

    /** The saved form of a chunk (sections holding only air are left out). */
    public static class_2852 copyOf(class_2791 chunk) {
        List<class_9898> sections = new ArrayList<>();
        class_2826[] array = chunk.method_12006();
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null && !array[i].method_38292()) {
                sections.add(new class_9898(chunk.method_31604(i), array[i]));
            }
        }
        return new class_2852(chunk.method_12004(), sections);
    }

    public class_2487 write() {
        class_2487 tag = new class_2487();
        tag.putInt("xPos", this.pos.field_9181);
        tag.putInt("zPos", this.pos.field_9180);
        List<class_2487> sections = new ArrayList<>();
        for (class_9898 section : this.comp_2959) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            section.comp_2964().method_12257(buf);
            class_2487 sectionTag = new class_2487();
            sectionTag.putInt("Y", section.comp_2963());
            // The section is saved as its network bytes; Minecraft saves block states and biomes
            // as separate palette compounds.
            sectionTag.putByteArray("data", ByteBufUtil.getBytes(buf));
            sections.add(sectionTag);
        }
        tag.putList("sections", sections);
        return tag;
    }

    public class_1923 pos() {
        return this.pos;
    }

    public List<class_9898> comp_2959() {
        return this.comp_2959;
    }

    /** A section array for a chunk of that height (sections at their index, null elsewhere). */
    public class_2826[] sectionArray(class_5539 heightAccessor) {
        class_2826[] array = new class_2826[heightAccessor.method_32890()];
        for (class_9898 section : this.comp_2959) {
            int index = heightAccessor.method_31603(section.comp_2963());
            if (index >= 0 && index < array.length) {
                array[index] = section.comp_2964();
            }
        }
        return array;
    }

    /** One saved section: its section Y and content. */
    public record class_9898(int comp_2963, class_2826 comp_2964) {
    }
}
