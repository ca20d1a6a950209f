/*
 * Tests how the client takes height data from the server. The first test runs an integrated server
 * with a -128..4096 range and checks that the client adopts the range, renders a tall position
 * after a teleport and a block update, and rebuilds nothing while the player stands still. The
 * other two feed hand-built chunk packets to a client level that starts at vanilla height. A
 * windowed packet starts with 'D', 'H' and 2, followed by minY, height, the first section's Y and
 * a section count, with the sections after; a plain packet is the vanilla run of sections. ticks
 * counts render rebuilds, and RenderWindowTest uses it too.
 */
package net.alreren.dynamicheight.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.*;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientDecodeTest {
    /**
     * maxY is exclusive, so this range is 4224 blocks high, from section -8 to section 255.
     */
    private static final WorldHeightData.Snapshot RANGE = new WorldHeightData.Snapshot(-128, 4096);
    private static final class_2680 STONE = class_2246.field_10340.method_9564();

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @Test
    void clientTakesTheStreamedWindowAndRefreshesItOnlyWhenItMoves(@TempDir Path world) {
        WorldHeightSettings.initializeDefaults();
        WorldHeightSettings.setMinY(-128);
        WorldHeightSettings.setMaxY(4096);
        class_310 client = new class_310(2);
        IntegratedServer server = new IntegratedServer(client, world);
        server.setViewDistance(2);
        class_3218 level = server.loadOverworld();
        class_3244 handler = server.join(class_1937.field_25179, "P", 0.5, 70, 0.5);
        ticks(server, 10);
        // The client's range comes from the server's sync payload during these ticks.
        assertEquals(RANGE, WorldHeightData.currentSnapshot());
        assertTrue(client.field_1687.method_8320(new class_2338(0, 63, 0)).method_27852(class_2246.field_10219));
        // Six more ticks with no movement and no block changes must trigger zero render rebuilds.
        assertEquals(0, ticks(server, 6), "standing still rebuilds nothing");

        handler.teleport(0.5, 2000, 0.5); // the window follows at once, not at the next frame
        // The teleport moves the window's lower edge at once, before any tick runs.
        assertEquals(88, ((ViewAreaWindowExt) viewArea(client)).dynamicheight$getWindowMinSectionY());
        ticks(server, 10);
        class_2338 pos = new class_2338(1, 2000, 1);
        level.method_14178().method_21730(0, 0).method_12010(pos, STONE, 3);
        // The server's chunk is changed directly, so the client only learns of the change from
        // this explicit block-update packet.
        handler.method_14364(new class_2626(pos, STONE));
        ticks(server, 1);
        assertEquals(STONE, client.field_1687.method_8320(pos));
        assertEquals(Boolean.TRUE, ((ViewAreaAccessor) viewArea(client)).dynamicheight$invokeGetRenderSectionAt(pos).hasBlocks());
        // After the one rebuild for the new block, the client goes quiet again.
        assertEquals(0, ticks(server, 6));
        server.leave();
    }

    @Test
    void windowedPacketsLandAtTheirIndexAndBadOnesAreRefused() {
        class_638 level = clientLevel();
        class_2818 chunk = new class_2818(level, new class_1923(0, 0));
        // A vanilla-height level of 384 blocks gives 384 / 16 = 24 slots.
        assertEquals(24, chunk.method_12006().length);

        // a window above the array: it grows, sections land at index = sectionY - minSection
        chunk.method_12224(windowed(RANGE.minY(), RANGE.height(), 126, section(level, STONE), section(level, null)), Map.of(), c -> { });
        assertEquals(RANGE, WorldHeightData.currentSnapshot());
        assertEquals(-128, level.method_8597().comp_651());
        assertTrue(chunk.method_12006().length > 126 + 8);
        // y 126 * 16 + 2 is local y 2 in section 126, where section() placed the stone.
        assertEquals(STONE, chunk.method_8320(new class_2338(1, 126 * 16 + 2, 3)));

        // sections below or above the level are read past; the others still land at their index
        class_2680 dirt = class_2246.field_10566.method_9564();
        // Section -9 lies below section -8, the lowest in the level, so the stone section is
        // skipped and the dirt section lands at -8, local y 2, which is -126.
        chunk.method_12224(windowed(-128, 4224, -9, section(level, STONE), section(level, dirt)), Map.of(), c -> { });
        assertEquals(dirt, chunk.method_8320(new class_2338(1, -128 + 2, 3)));
        // 4096 is the exclusive top, so section 255 is the last; dirt lands there and the stone
        // section for 256 is skipped.
        chunk.method_12224(windowed(-128, 4224, 255, section(level, dirt), section(level, STONE)), Map.of(), c -> { });
        assertEquals(dirt, chunk.method_8320(new class_2338(1, 255 * 16 + 2, 3)));

        // a range beyond the 16-bit limits is refused whole
        chunk.method_12224(windowed(-64, 32833, 0, section(level, STONE)), Map.of(), c -> { });
        assertEquals(RANGE, WorldHeightData.currentSnapshot());
        assertEquals(class_2246.field_10124.method_9564(), chunk.method_8320(new class_2338(1, 2, 3)));
    }

    @Test
    void plainPacketsDecodeThePlainWayAndBiomesFollowTheWindow() {
        class_638 level = clientLevel();
        class_2818 chunk = new class_2818(level, new class_1923(0, 0));
        class_2540 plain = new class_2540(Unpooled.buffer());
        section(level, STONE).method_12257(plain);
        // Slot 0 carries the stone and every other slot gets an empty section, which fills all 24
        // vanilla slots.
        for (int i = 1; i < chunk.method_12006().length; i++) {
            section(level, null).method_12257(plain);
        }
        chunk.method_12224(plain, Map.of(), c -> { });
        // Slot 0 of a vanilla chunk is section -4, so local y 2 is -62.
        assertEquals(STONE, chunk.method_8320(new class_2338(1, -64 + 2, 3)));
        assertEquals(-64, WorldHeightData.currentMinY());

        class_2826 biomes = section(level, null);
        class_6880<class_1959> desert = level.method_30349().biomes().get(1);
        biomes.method_38294().set(1, 2, 3, desert);
        // A windowed biome header with a count of one, whose body is a single biome container
        // instead of whole sections.
        class_2540 buf = header(RANGE.minY(), RANGE.height(), 126, 1);
        biomes.method_38294().method_12325(buf);
        chunk.method_49525(buf);
        assertEquals(RANGE, WorldHeightData.currentSnapshot());
        // The y argument 126 * 4 + 2 pairs section 126 with the local index 2 used in set(1, 2,
        // 3).
        assertEquals(desert, chunk.method_16359(1, 126 * 4 + 2, 3));

        WorldHeightData.applyServerRange(-2048, 2048); // a client chunk reports the client's range, not its level's
        // The chunk follows WorldHeightData rather than the level's own type, so replacing the
        // range alone changes what it reports: -2048 and a height of 4096.
        assertEquals(-2048, chunk.method_31607());
        assertEquals(4096, chunk.method_31605());
    }

    /** A client level of vanilla height, as before the server's range arrives. */
    private static class_638 clientLevel() {
        // Resets the shared range, which an earlier test may have changed.
        WorldHeightData.applyServerRange(-64, 320);
        class_634 listener = new class_310(2).connect(p -> { });
        listener.receive(new class_2678(class_1937.field_25179, new class_2874(-64, 384, 384), 0.5, 70, 0.5));
        return listener.method_2890();
    }

    private static class_2826 section(class_638 level, class_2680 state) {
        class_2826 section = new class_2826(class_11897.method_74159(level.method_30349()));
        if (state != null) {
            section.method_12256(1, 2, 3, state);
        }
        return section;
    }

    private static class_2540 header(int minY, int height, int startSectionY, int count) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        // The three leading bytes mark the packet as windowed; the plain test writes sections with
        // no header.
        buf.method_52997('D').method_52997('H').method_52997(2);
        return buf.method_53002(minY).method_53002(height).method_53002(startSectionY).method_10804(count);
    }

    private static class_2540 windowed(int minY, int height, int startSectionY, class_2826... sections) {
        class_2540 buf = header(minY, height, startSectionY, sections.length);
        for (class_2826 section : sections) {
            section.method_12257(buf);
        }
        return buf;
    }

    static class_769 viewArea(class_310 client) {
        return ((LevelRendererAccessor) client.field_1769).dynamicheight$getViewArea();
    }

    /** Ticks server and client; returns the render sections the client rebuilt. */
    static int ticks(IntegratedServer server, int count) {
        int rebuilt = 0;
        for (int i = 0; i < count; i++) {
            server.tick();
            // runTick returns the number of render sections the client rebuilt in that tick.
            rebuilt += server.client.runTick();
        }
        return rebuilt;
    }
}
