/*
 * Checks that block positions far out on x and z, and at y in the tens of thousands, survive
 * packing into a single long. It also checks that a world with a 0..30000 range can be created
 * through WorldHeightSettings and streamed to a client, which then reads the expected block near
 * spawn.
 */
package net.alreren.dynamicheight.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.IntegratedServer;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.worldheight.WorldHeightData.Snapshot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockPosMixinTest {
    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @Test
    void farPositionsPackAndATallRangePassesTheHeightChecks(@TempDir Path world) {
        for (class_2338 pos : List.of(new class_2338(8_000_000, 30_000, -8_000_000), new class_2338(-8_000_000, 30_000, 8_000_000))) {
            // Packing and unpacking must round-trip at x and z of ±8,000,000 together with y
            // 30,000.
            assertEquals(pos, class_2338.method_10092(pos.method_10063()));
        }

        // 0..30000 is kept on the Create World screen, and the client accepts that world's chunk data
        WorldHeightSettings.initializeDefaults();
        // 0 is already on a section boundary, and (30000 + 15) >> 4 << 4 is 30000, so neither
        // value changes.
        WorldHeightSettings.setMinY(0);
        WorldHeightSettings.setMaxY(30_000);
        assertEquals(new Snapshot(0, 30_000), WorldHeightSettings.selectedRange());
        class_310 client = new class_310(2);
        IntegratedServer server = new IntegratedServer(client, world);
        server.setViewDistance(2);
        server.loadOverworld();
        server.join(class_1937.field_25179, "P", 0.5, 70, 0.5);
        for (int i = 0; i < 3; i++) {
            // Three server and client ticks are enough for the client to receive the chunk at the
            // origin.
            server.tickBoth();
        }
        assertEquals(class_2246.field_10219, client.field_1687.method_8320(new class_2338(0, 63, 0)).method_26204());
        server.leave();
    }

    @Test
    void eachCoordinateKeepsItsOwnBits() {
        // The first two cases sit at the ends of a signed 24-bit range on x and z and a signed
        // 16-bit range on y, giving 24 + 16 + 24 = 64 bits; the mixed -1, 0 and 1 cases catch a
        // sign bit spilling into a neighbouring field.
        int[][] cases = {{8_388_607, 32_767, -8_388_608}, {-8_388_608, -32_768, 8_388_607}, {-1, -1, -1}, {1, -1, 0}, {0, 1, -1}};
        for (int[] c : cases) {
            long packed = class_2338.method_10064(c[0], c[1], c[2]);
            assertEquals(List.of(c[0], c[1], c[2]),
                    List.of(class_2338.method_10061(packed), class_2338.method_10071(packed), class_2338.method_10083(packed)));
        }
    }
}
