/*
 * Checks that a client in a -128..4096 world keeps render sections only for a vertical window of
 * 65 sections around the camera, in a 5 × 65 × 5 grid for view distance 2. When the camera moves
 * sideways, only the column that leaves the grid is reset; when it moves to another window, every
 * section is reset. Marks outside the window, or beyond the view distance, must change nothing. At
 * the top of the world the grid still has 65 rows, but the window is cut off at section 255.
 */
package net.alreren.dynamicheight.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.*;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.vertical.ext.ViewAreaWindowExt;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderWindowTest {
    /**
     * 5 × 65 × 5 = 1625 render sections.
     */
    private static final int GRID = 5 * 65 * 5; // view distance 2, a window of 65 sections
    private IntegratedServer server;
    private class_310 client;

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @AfterEach
    void leave() {
        // Each test joins in joinAt, so leaving here closes the world each one opened.
        this.server.leave();
    }

    @Test
    void viewAreaHoldsTheWindowAroundTheCameraAndMovesWithIt(@TempDir Path world) {
        class_769 viewArea = joinAt(world, 2000);
        assertWindow(viewArea, 88, 152);
        assertEquals(GRID, viewArea.field_4150.length);
        assertEquals(GRID, count(viewArea, s -> in(class_4076.method_18689(s.method_62975()), 88, 152)));
        class_846.class_851 atPlayer = at(viewArea, 2000);
        assertNotNull(atPlayer.hasBlocks(), "built");
        // y 70 is section 4, far below the window of 88..152, so no render section exists for it.
        assertNull(at(viewArea, 70));

        moveCamera(viewArea, 16.5, 2000); // one section east: only the column that leaves is reset
        // Moving one section east replaces one plane of 5 × 65 = 325 sections.
        assertEquals(5 * 65, count(viewArea, s -> s.hasBlocks() == null));
        moveCamera(viewArea, 16.5, 3000); // another centre: the window moves, every section is reset
        assertWindow(viewArea, 152, 216);
        assertEquals(GRID, count(viewArea, s -> s.hasBlocks() == null));
        // 3000 >> 4 is 187, which lies inside the new window of 152..216.
        assertEquals(187, class_4076.method_18689(at(viewArea, 3000).method_62975()));
    }

    @Test
    void dirtyMarksOutsideTheWindowDoNothing(@TempDir Path world) {
        class_769 viewArea = joinAt(world, 2000);
        class_761 renderer = this.client.field_1769;
        // Nothing is marked right after joining, so the counts below start from zero.
        assertEquals(0, count(viewArea, class_846.class_851::method_3672));
        // Section 153 is one row above the window's top at 152.
        renderer.method_8571(0, 153, 0);
        renderer.method_8571(3, 125, 0); // beyond the view distance: would wrap onto x = -2
        assertEquals(0, count(viewArea, class_846.class_851::method_3672));
        renderer.method_62219(-1, 150, -1, 1, 160, 1);
        // The box spans x and z -1..1 and sections 150..160, but only 150..152 are inside the
        // window, so 3 × 3 × 3 = 27 sections are marked.
        assertEquals(3 * 3 * 3, count(viewArea, class_846.class_851::method_3672));

        // at the top the grid keeps 65 rows (191..255) but the window is only 216..255
        moveCamera(viewArea, 0.5, 4090);
        this.client.runTick();
        assertWindow(viewArea, 216, 255);
        assertNull(at(viewArea, 200 * 16));
        renderer.method_8571(0, 200, 0);
        viewArea.method_16040(0, 200, 0, false);
        // Neither kind of mark on section 200 has any effect. The zero also shows that the 27
        // earlier marks do not survive the move and tick.
        assertEquals(0, count(viewArea, class_846.class_851::method_3672));
        renderer.method_8571(0, 216, 0);
        // Section 216, the window's lowest row, takes the mark.
        assertEquals(1, count(viewArea, class_846.class_851::method_3672));
    }

    private class_769 joinAt(Path world, double y) {
        // Every test joins with the settings reset and then set to -128..4096 before a new client
        // and server are built.
        WorldHeightSettings.initializeDefaults();
        WorldHeightSettings.setMinY(-128);
        WorldHeightSettings.setMaxY(4096);
        this.client = new class_310(2);
        this.server = new IntegratedServer(this.client, world);
        this.server.setViewDistance(2);
        this.server.loadOverworld();
        this.server.join(class_1937.field_25179, "P", 0.5, y, 0.5);
        ClientDecodeTest.ticks(this.server, 10);
        return ClientDecodeTest.viewArea(this.client);
    }

    /** The player (so the camera) moves; the renderer repositions the view area at the camera's section. */
    private void moveCamera(class_769 viewArea, double x, double y) {
        this.client.field_1724.method_5814(x, y, 0.5);
        // The position is converted to section coordinates, and the view area is recentred on that
        // section without waiting for a render frame.
        viewArea.method_3330(class_4076.method_18676(class_4076.method_42615(x), class_4076.method_42615(y), 0));
    }

    private static void assertWindow(class_769 viewArea, int min, int max) {
        ViewAreaWindowExt window = (ViewAreaWindowExt) viewArea;
        assertEquals(min + ".." + max, window.dynamicheight$getWindowMinSectionY() + ".." + window.dynamicheight$getWindowMaxSectionY());
    }

    private static class_846.class_851 at(class_769 viewArea, int y) {
        return ((ViewAreaAccessor) viewArea).dynamicheight$invokeGetRenderSectionAt(new class_2338(0, y, 0));
    }

    private static long count(class_769 viewArea, Predicate<class_846.class_851> test) {
        return Arrays.stream(viewArea.field_4150).filter(test).count();
    }

    private static boolean in(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
