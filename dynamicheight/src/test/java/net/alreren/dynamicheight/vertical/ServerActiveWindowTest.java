/*
 * Drives a tall world with players at chosen heights and checks the server's per-level active
 * section window after each tick. It also checks that random ticks and sky light stay inside that
 * window, and that recorded random-tick placement bounds are dropped when the level unloads. The
 * window is read through ServerActiveVerticalWindowManager.get after a tick, so every move is
 * followed by world.tick before any check.
 */
package net.alreren.dynamicheight.vertical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3244;
import net.minecraft.class_4076;
import net.alreren.dynamicheight.vertical.ServerActiveVerticalWindowManager.Bounds;
import net.alreren.dynamicheight.vertical.ext.ChunkSectionSentinelExt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's active section window (level sections -8..255, generation band -4..19, 65-section windows). */
class ServerActiveWindowTest {
    @TempDir
    Path dir;

    @Test
    void windowFollowsThePlayersSnappedAndClampedElseTheGenerationBand() throws Exception {
        TallWorld world = new TallWorld(this.dir);
        class_3244 low = world.join("Low", 0.5, 70, new ArrayList<>());
        class_3244 high = world.join("High", 0.5, 1000, new ArrayList<>());
        world.tick(1);
        // Centre 0 gives -32..32, clamped below to -8; centre 56 gives 24..88; their union with an
        // exclusive end is -8..89.
        assertEquals(new Bounds(-8, 89), ServerActiveVerticalWindowManager.get(world.level)); // centres 0 and 56
        // y 4095 is section 255; with the other player still near section 0, the manager falls
        // back to the generation band -4..19, whose exclusive end is 20.
        high.teleport(0.5, 4095, 0.5);
        world.tick(1);
        assertEquals(new Bounds(-4, 20), ServerActiveVerticalWindowManager.get(world.level), "too wide");
        low.teleport(0.5, 3000, 0.5);
        world.tick(1);
        // Centre 184 gives 152..216 and centre 248 gives 216..280, clamped to the top section 255,
        // so the exclusive end is 256.
        assertEquals(new Bounds(152, 256), ServerActiveVerticalWindowManager.get(world.level)); // centres 184, 248
        world.server.disconnect(low);
        world.server.disconnect(high);
        world.tick(1);
        assertEquals(new Bounds(-4, 20), ServerActiveVerticalWindowManager.get(world.level), "nobody there");
        // a player leaving a chunk nobody is tracked in is skipped
        world.map.distanceManager().method_14051(class_4076.method_18676(50, 0, 50), low.field_14140);
        world.server.stop();
    }

    @Test
    void randomTicksAndLightWorkStayInsideTheWindow() throws Exception {
        TallWorld world = new TallWorld(this.dir);
        class_3244 player = world.join("Miner", 0.5, 70, new ArrayList<>());
        world.tick(2);
        var sky = world.level.method_14178().method_12130().skyStorage();
        // At y 70 the sky light storage keeps section 3, so the later check that every kept
        // section is at least 24 shows the low ones were dropped after the move.
        assertTrue(sky.visibleSections().keySet().longStream().anyMatch(key -> class_4076.method_18689(key) == 3));

        player.teleport(0.5, 1000, 0.5); // window 24..88
        world.tick(1);
        class_2818 chunk = world.map.loadChunk(0, 0);
        class_2680 grass = class_2246.field_10219.method_9564();
        // The low four bits of i are x, the next four z and the rest the offset from y 992; (i &
        // 255) == 255 is x 15, z 15 on every layer, so that column stays air.
        for (int i = 0; i < 4096; i++) { // all of section 62 but column 15, 15
            if ((i & 255) != 255) {
                chunk.method_12010(new class_2338(i & 15, 992 + (i >> 8), (i >> 4) & 15), grass, 3);
            }
        }
        // Reset so that the next tick's count holds only that tick's sections.
        world.level.randomTickSections = 0;
        world.tick(1);
        assertEquals(1, world.level.randomTickSections, "only section 62 ticks");
        // Section 62 spans blocks 992..1007, so every random tick must land in that range.
        assertTrue(world.level.lastRandomTickMinY >= 992 && world.level.lastRandomTickMaxY < 1008,
                world.level.lastRandomTickMinY + ".." + world.level.lastRandomTickMaxY);
        assertTrue(sky.visibleSections().keySet().longStream().allMatch(key -> class_4076.method_18689(key) >= 24));

        chunk.method_51522(); // sky light sources from the window's sections
        // Column 3, 3 is grass up to 1007, so the lowest sky-lit height there is 1008.
        assertEquals(1008, chunk.method_51523().method_51546(3, 3));
        // The open column lets the sky-light scan run below the window start 24; each section it
        // passes must still be the chunk's shared read-only empty section instance.
        for (int sectionY = 20; sectionY < 62; sectionY++) { // column 15, 15 was scanned through them
            assertSame(((ChunkSectionSentinelExt) chunk).dynamicheight$getReadOnlyEmptySection(),
                    chunk.method_12006()[chunk.method_31603(sectionY)], "section " + sectionY);
        }
        world.server.stop();
    }

    @Test
    void unloadingTheLevelDropsItsRandomTickBounds() throws Exception {
        TallWorld world = new TallWorld(this.dir);
        // y 300 is section 18, inside the generation band, and is not tracked; y 2000 is section
        // 125 and yields bounds 118..132.
        RandomTickRangeManager.recordPlacement(world.level, new class_2338(5, 300, 5));
        assertNull(RandomTickRangeManager.placementBounds(world.level, new class_1923(0, 0)), "low: not tracked");
        RandomTickRangeManager.recordPlacement(world.level, new class_2338(5, 2000, 5));
        assertEquals(new RandomTickRangeManager.Bounds(118, 132),
                RandomTickRangeManager.placementBounds(world.level, new class_1923(0, 0)));
        // Unloading the overworld must remove the level's bounds, so the same query now returns
        // null.
        world.server.unloadLevel(class_1937.field_25179);
        assertNull(RandomTickRangeManager.placementBounds(world.level, new class_1923(0, 0)));
    }
}
