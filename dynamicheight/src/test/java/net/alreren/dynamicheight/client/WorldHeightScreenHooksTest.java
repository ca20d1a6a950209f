/*
 * Drives the Create World hooks the way a player would and checks the values that reach
 * WorldHeightSettings and, through a server, a new world's dimension type. The settings are
 * static, so each test resets them to -64..320 first. fields() opens the Create World screen only
 * when it is not already showing, so repeated calls within one test return the same two fields.
 */
package net.alreren.dynamicheight.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_525;
import net.minecraft.server.MinecraftServer;
import net.alreren.dynamicheight.worldheight.WorldHeightData.Snapshot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldHeightScreenHooksTest {
    private final class_310 client = new class_310(2);

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @BeforeEach
    void defaults() {
        // WorldHeightSettings is static and shared by every test, so without this reset one test's
        // typed range would leak into the next.
        WorldHeightSettings.initializeDefaults();
    }

    @Test
    void rangeTypedOnCreateWorldIsTheNewWorldsRange(@TempDir Path world) {
        // A plain screen must get no fields, which shows the hook ignores every screen type but
        // the Create World one.
        this.client.method_1507(new class_437() { });
        assertEquals(List.of(), this.client.field_1755.children);
        assertEquals(List.of("Height Min=-64", "Height Max=320"), fields().stream()
                .map(f -> f.message.text() + "=" + f.method_1882()).toList());

        // Typed one key at a time, "-128" ends at -128 because -128 >> 4 << 4 is still -128, and
        // "4096" reaches 4096 through 320, 320, 416 and 4096.
        type(fields().get(0), "-128");
        type(fields().get(1), "4096");
        MinecraftServer server = new MinecraftServer(world);
        class_2874 type = server.loadLevel(class_1937.field_25179, class_2960.method_60655("minecraft", "overworld")).method_8597();
        server.stop();
        // The height is maxY minus minY: 4096 - (-128) = 4224.
        assertEquals(List.of(-128, 4224), List.of(type.comp_651(), type.comp_652()));
    }

    @Test
    void textThatIsNoNumberIsIgnoredAndNumbersAreClamped() {
        class_342 min = fields().get(0);
        class_342 max = fields().get(1);
        // "-100" rounds down to -112, since -100 >> 4 is -7 and -7 << 4 is -112, and "1000" rounds
        // up to 1008, since (1000 + 15) >> 4 is 63 and 63 << 4 is 1008.
        type(min, "-100");
        type(max, "1000");
        // Each of these strings, including the empty one and "1e3", makes Integer.parseInt throw,
        // so min stays at -112.
        for (String junk : new String[] {"abc", "", "12x", "1e3"}) {
            min.method_1852(junk);
        }
        // whole sections: the min goes down and the max up to a section boundary
        assertEquals(new Snapshot(-112, 1008), WorldHeightSettings.selectedRange());

        type(min, "-40000");
        type(max, "40000");
        // The test expects clamping to hold the range at -32768 below and 32768 above.
        assertEquals(new Snapshot(-32768, 32768), WorldHeightSettings.selectedRange());
        // a min above vanilla's top and a max below it still leave the world at least one section
        type(min, "400");
        type(max, "100");
        Snapshot range = WorldHeightSettings.selectedRange();
        assertEquals(320, range.maxY());
        assertTrue(range.height() >= 16, range::toString);
    }

    private List<class_342> fields() {
        // The screen is opened only once, so typed values persist across calls.
        if (!(this.client.field_1755 instanceof class_525)) {
            this.client.method_1507(new class_525());
        }
        return this.client.field_1755.children.stream().map(class_342.class::cast).toList();
    }

    /** Types the text one key at a time, as a player would. */
    private static void type(class_342 field, String text) {
        // Clearing first fires the responder with an empty string, which fails to parse and leaves
        // the old value in place until the first digit arrives.
        field.method_1852("");
        for (int i = 1; i <= text.length(); i++) {
            field.method_1852(text.substring(0, i));
        }
    }
}
