/*
 * Reads the server's chunk and biome packets for a player in a tall level and checks that they
 * carry only a window of sections, decoded by read. It also checks how resending is spread over
 * ticks as the player moves. rounds measures one burst of sending. The manual tick loop separates
 * what the host sends during the level tick from what the mod sends at the tick's end.
 * VerticalPacketContext chooses the window when a packet is built outside a tick. Reflection
 * reaches the manager's per-player centre map to check that a player who leaves is removed from
 * it.
 */
package net.alreren.dynamicheight.vertical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_11897;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3244;
import net.minecraft.class_6603;
import net.minecraft.class_8212;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chunk and biome packets carry the 65 sections around the player's snapped centre (level -128..4096). */
class VerticalStreamingTest {
    @TempDir
    Path dir;
    private final List<Object> packets = new ArrayList<>();
    private TallWorld world;

    /** A windowed payload: header "DH" 2, level min Y and height, first section Y, count, then the sections. */
    private List<class_2826> read(class_2540 buf, boolean biomesOnly, int start) {
        // Three bytes are read as ISO-8859-1, so the version byte 2 maps to exactly one char.
        assertEquals("DH\2", buf.readCharSequence(3, StandardCharsets.ISO_8859_1).toString());
        // -128 and 4224 are TallWorld's minimum Y and height; start is the window's first section
        // Y.
        assertEquals(List.of(-128, 4224, start), List.of(buf.readInt(), buf.readInt(), buf.readInt()));
        List<class_2826> sections = new ArrayList<>();
        for (int i = buf.method_10816(); i > 0; i--) {
            // Each section gets a fresh container built from the level's registries before
            // reading, so biome-only payloads still yield full section objects.
            class_2826 section = new class_2826(class_11897.method_74159(this.world.level.method_30349()));
            if (biomesOnly) {
                section.method_49526(buf);
            } else {
                section.method_12258(buf);
            }
            sections.add(section);
        }
        // Leftover bytes would mean the count or the section layout does not match.
        assertFalse(buf.isReadable());
        return sections;
    }

    private List<class_2672> chunkPackets() {
        return this.packets.stream().filter(class_2672.class::isInstance).map(class_2672.class::cast).toList();
    }

    /** Ticks until one sends no chunk; checks every window starts at {@code start}, the total, the most per tick. */
    private void rounds(int start, int total, int mostPerTick) {
        // Only packets from this round are counted; the final tick that sent nothing stays in
        // counts as 0, which changes neither the total nor the maximum.
        this.packets.clear();
        List<Integer> counts = new ArrayList<>();
        do {
            int before = chunkPackets().size();
            this.world.tick(1);
            counts.add(chunkPackets().size() - before);
        } while (counts.get(counts.size() - 1) > 0);
        // Offset 11 skips the three header bytes and the two ints for min Y and height, landing on
        // the first section Y.
        chunkPackets().forEach(p -> assertEquals(start, p.method_38598().readBuffer().getInt(11), "first section Y"));
        assertEquals(total, counts.stream().mapToInt(Integer::intValue).sum(), counts.toString());
        assertEquals(mostPerTick, counts.stream().mapToInt(Integer::intValue).max().getAsInt(), counts.toString());
    }

    @Test
    void chunksGoOutWindowedAroundThePlayerAndAreResentInRoundsWhenItsCentreMoves() throws Exception {
        this.world = new TallWorld(this.dir);
        class_3244 player = this.world.join("Walker", 0.5, 1000, this.packets); // section 62, centre 56
        // View distance 4 gives 9 x 9 = 81 chunks; each goes out once when it loads and once more
        // in the first round, 162 in all, and the busiest tick sent 32 + 16 = 48.
        rounds(24, 162, 48); // 9 x 9 chunks sent as they load (32 a tick) and by the first round (16 a tick)
        // Stone at y 1000 sits in section 62 at local y 8, and is checked after the next resend.
        this.world.map.loadChunk(0, 0).method_12010(new class_2338(1, 1000, 1), class_2246.field_10340.method_9564(), 3);

        player.teleport(0.5, 840, 0.5); // section 52: the centre holds
        rounds(24, 0, 0);
        player.teleport(0.5, 1080, 0.5); // section 67: centre 64, a small step (< 16 sections, < 256 blocks)
        // Centre 64 gives start 32; all 81 chunks are resent, 16 per tick.
        rounds(32, 81, 16);
        class_2672 origin = chunkPackets().stream().filter(p -> p.method_11523() == 0 && p.method_11524() == 0).findAny().get();
        // Index 62 - 32 = 30 is section 62 in a window starting at 32, and local (1, 8, 1) is the
        // stone placed earlier.
        assertSame(class_2246.field_10340.method_9564(),
                read(origin.method_38598().readBuffer(), false, 32).get(62 - 32).method_12254(1, 8, 1));
        // A small centre step resends chunks without making the client forget them first.
        assertEquals(0, this.packets.stream().filter(class_2666.class::isInstance).count());

        player.teleport(0.5, 3000, 0.5); // section 187: centre 184, a large jump
        rounds(152, 81, 32);
        // After a large jump, every chunk is forgotten first and then resent, 32 a tick.
        assertEquals(81, this.packets.stream().filter(class_2666.class::isInstance).count(), "client forgets first");
        this.world.server.stop();
    }

    @Test
    void chunksNotLoadedYetAreQueuedAndSentOnceLoadedAndALeaverIsForgotten() throws Exception {
        this.world = new TallWorld(this.dir);
        // Distance 2 gives 5 x 5 = 25 chunks around the player.
        this.world.server.setViewDistance(2);
        class_3244 player = this.world.join("Runner", 0.5, 1000, this.packets);
        this.world.tick(20);
        this.world.map.setChunkLoadsPerTick(1);
        // x 1600.5 is chunk 100; with one chunk load per tick, the chunks there become ready over
        // many ticks.
        player.teleport(1600.5, 3000, 0.5); // 100 chunks east, where nothing is loaded
        Set<class_1923> sentByTheMod = new HashSet<>();
        for (int i = 0; i < 100; i++) { // the host sends loaded chunks in the level tick, the mod at the tick's end
            ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this.world.server);
            // Packets the host sends during the level tick are cleared before the end-tick event,
            // so what remains was sent by the mod.
            this.world.level.method_18765(() -> true);
            this.packets.clear();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this.world.server);
            for (class_2672 p : chunkPackets()) {
                // y 3000 is section 187, centre 184, window start 152.
                assertEquals(152, p.method_38598().readBuffer().getInt(11));
                // add returning false would mean a chunk was sent twice.
                assertTrue(sentByTheMod.add(new class_1923(p.method_11523(), p.method_11524())));
            }
        }
        assertEquals(25, sentByTheMod.size());
        // All 25 are the 5 x 5 square around chunk (100, 0).
        assertTrue(sentByTheMod.stream().allMatch(c -> Math.abs(c.field_9181 - 100) <= 2 && Math.abs(c.field_9180) <= 2));

        Field field = VerticalStreamingManager.class.getDeclaredField("LAST_CENTER_SECTION_Y");
        field.setAccessible(true);
        // The map is keyed by the value from method_5667; the entry must exist while the player is
        // online and be gone after disconnect.
        Map<?, ?> centres = (Map<?, ?>) field.get(null);
        assertTrue(centres.containsKey(player.field_14140.method_5667()));
        this.world.server.disconnect(player);
        assertFalse(centres.containsKey(player.field_14140.method_5667()));
        this.world.server.stop();
    }

    @Test
    void biomePacketIsWindowedTheSameWayAndWindowsStopAtTheLevelsEnds() throws Exception {
        this.world = new TallWorld(this.dir);
        class_2818 chunk = this.world.map.loadChunk(0, 0);
        var desert = this.world.level.method_30349().biomes().get(1);
        // Sets the biome at 0, 0, 0 of section 3 to the registry's second entry, so it can be
        // found after the round trip.
        chunk.method_12006()[chunk.method_31603(3)].method_38294().set(0, 0, 0, desert);
        // Without a context, the packet keeps its own layout, so its first byte is not the
        // header's 'D'.
        assertNotEquals((byte) 'D', new class_8212.class_8213(chunk).comp_1315()[0], "no context: vanilla data");
        try {
            VerticalPacketContext.set(0);
            // Centre 0 gives -32..32, clipped to the level's lowest section -8, so the window
            // starts at -8 and holds 41 sections.
            List<class_2826> biomes = read(new class_8212.class_8213(chunk).readBuffer(), true, -8);
            assertEquals(41, biomes.size());
            // Section 3 sits at index 3 + 8 in a window starting at -8.
            assertSame(desert, biomes.get(3 + 8).method_38293(0, 0, 0));
            VerticalPacketContext.set(248);
            // Centre 248 gives 216..280, clipped to the top section 255, so it holds 40 sections.
            assertEquals(40, read(new class_6603(chunk).readBuffer(), false, 216).size());
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the context set for later
            // packets.
            VerticalPacketContext.clear();
        }
        this.world.server.stop();
    }
}
