/*
 * Checks that in a tall world a chunk stores real sections only for the generation band, while
 * every other slot points at one shared, read-only empty section that each chunk exposes through
 * ChunkSectionSentinelExt. Writing a block outside the band must give that slot its own section,
 * and must leave the shared one empty. A proto chunk must generate and be read outside the band
 * without growing its section array or allocating new sections. After a write high up, decoration
 * must still see only the band's biomes.
 */
package net.alreren.dynamicheight.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.class_11897;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2843;
import net.alreren.dynamicheight.vertical.TallWorld;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Real sections only in the generation band (sections -4..19), the chunk's one empty section elsewhere. */
class ChunkSectionMemoryTest {
    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 STONE = class_2246.field_10340.method_9564();

    @TempDir
    Path dir;

    /**
     * Identity with this object marks a slot that has no section of its own.
     */
    private static class_2826 empty(class_2791 chunk) {
        return ((ChunkSectionSentinelExt) chunk).dynamicheight$getReadOnlyEmptySection();
    }

    @Test
    void tallChunkHoldsRealSectionsOnlyInTheBandAndAWriteAnywhereAllocatesOne() throws Exception {
        TallWorld world = new TallWorld(this.dir);
        class_2818 chunk = world.map.loadChunk(0, 0);
        class_2826[] sections = chunk.method_12006();
        // The array holds fewer slots than method_32890 reports, so not every section of the tall
        // range has a slot.
        assertTrue(sections.length < chunk.method_32890(), sections.length + " slots");
        for (int i = 0; i < sections.length; i++) {
            int sectionY = chunk.method_31604(i);
            // Sections -4..19 cover y -64 to 319; only those must differ from the shared empty
            // section.
            assertEquals(sectionY >= -4 && sectionY < 20, sections[i] != empty(chunk), "section " + sectionY);
        }
        assertSame(class_2246.field_9987.method_9564(), chunk.method_8320(new class_2338(0, -64, 0)));
        // y -65 is in section -5, just below the band, so the read goes to the shared empty
        // section and returns air.
        assertSame(AIR, chunk.method_8320(new class_2338(0, -65, 0)));

        world.join("Builder", 0.5, 2000, new ArrayList<>());
        world.tick(1);
        // y 2000 is in section 125, above the band, and y -100 is in section -7, below it.
        for (int y : new int[] {2000, -100}) {
            assertNotNull(chunk.method_12010(new class_2338(1, y, 1), STONE, 3), "write at " + y);
            assertSame(STONE, chunk.method_8320(new class_2338(1, y, 1)));
            // Sixteen blocks lower is the neighbouring section, which must still read as air, so
            // the write allocated only the section it touched.
            assertSame(AIR, chunk.method_8320(new class_2338(1, y - 16, 1)), "only there");
            assertNotSame(empty(chunk), chunk.method_12006()[chunk.method_31602(y)]);
        }
        // Writing into a freshly allocated section must leave the shared empty section unchanged
        // for other slots.
        assertTrue(empty(chunk).method_38292(), "the shared empty section stays empty");
        world.server.stop();
    }

    @Test
    void protoChunkGeneratesDecoratesAndReadsWithoutAllocatingOutsideTheBand() throws Exception {
        TallWorld world = new TallWorld(this.dir);
        class_11897 factory = class_11897.method_74159(world.level.method_30349());
        // Chunk (5, 5) covers x and z 80..95, which is why the reads and writes below use 80.
        class_2839 proto = new class_2839(new class_1923(5, 5), class_2843.field_12950, world.level, factory, null);
        class_2794 generator = world.level.method_14178().method_12129();
        generator.generate(proto);
        int slots = proto.method_12006().length;
        assertSame(AIR, proto.method_8320(new class_2338(80, 2000, 80)));
        assertSame(AIR, proto.method_8320(new class_2338(80, -100, 80)));
        // Reads outside the band must neither lengthen the array nor replace a shared slot.
        assertEquals(slots, proto.method_12006().length, "a read grows nothing");
        assertSame(empty(proto), proto.method_12006()[proto.method_31602(-100)], "a read allocates nothing");

        proto.method_12010(new class_2338(80, 2000, 80), STONE, 3);
        class_2826 high = proto.method_12006()[proto.method_31602(2000)];
        assertNotSame(empty(proto), high);
        // Giving the new high section a different biome checks below that decoration ignores
        // sections outside the band.
        high.method_38294().set(0, 0, 0, world.level.method_30349().biomes().get(1));
        // The lookup returns the proto chunk only for its own position and null for every
        // neighbour.
        Set<?> decorated = generator.method_12102((x, z) -> x == 5 && z == 5 ? proto : null, proto);
        assertEquals(Set.of(factory.comp_4789()), decorated, "decoration sees only the band's biomes");
        world.server.stop();
    }
}
