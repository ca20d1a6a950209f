/*
 * Loads the overworld with a chosen typed minimum Y, connects one player there, and checks the
 * dimension type the runtime applier leaves on the level and the sync payloads that player gets.
 * The tests cover one case, a typed minimum of -64, where the range comes out as -64..32767; of
 * the saved ranges applied directly, only -64..384 is widened. Each apply rebinds the overworld's
 * registry entry and syncs only that level's players.
 */
package net.alreren.dynamicheight.worldheight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.CustomPayloadPacket;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.network.WorldHeightSyncPayload;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldHeightRuntimeApplierTest {
    private static final class_2960 OVERWORLD = class_2960.method_60655("minecraft", "overworld");
    private static final class_2960 NETHER = class_2960.method_60655("minecraft", "the_nether");
    private final List<Object> here = new ArrayList<>();
    private MinecraftServer server;
    private class_3218 level;

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void vanillaLikeRangeIsWidenedAndSentToAPlayerWhoJoinsLater(@TempDir Path world) {
        load(world, -64); // the typed range stays vanilla's -64..320
        assertRange(-64, 32767);
        // The level's type and the registry entry must be the same instance, so lookups through
        // either see the new range.
        assertSame(this.level.method_8597(), this.server.method_30611().dimensionTypes.get(OVERWORLD));
        // The player connected after the level was loaded, yet gets exactly one sync with the
        // widened range.
        assertEquals(List.of(new WorldHeightSyncPayload(-64, 32767)), syncs());
    }

    @Test
    void onlyMinus64UpTo384IsWidenedAndOnlyTheLevelsPlayersHearIt(@TempDir Path world) {
        load(world, 0);
        class_2874 netherType = this.server.loadLevel(class_1937.field_25180, NETHER).method_8597();
        List<Object> there = new ArrayList<>();
        this.server.connectPlayer(class_1937.field_25180, "There", 0.5, 70, 0.5, there::add);
        // Clears the nether player's join packets, so the final check sees only what the applies
        // send.
        there.clear();

        // Each row is saved minY, saved maxY, expected minY, expected maxY; moving either bound by
        // one leaves the range as saved.
        int[][] savedToApplied = {{-64, 384, -64, 32767}, {-64, 385, -64, 385}, {-63, 384, -63, 384}};
        for (int[] c : savedToApplied) {
            // Cleared for each row, so each apply must send exactly one sync.
            this.here.clear();
            WorldHeightRuntimeApplier.apply(this.level, new WorldHeightSavedData(c[0], c[1]));
            assertRange(c[2], c[3]);
            assertEquals(List.of(new WorldHeightSyncPayload(c[2], c[3])), syncs());
        }
        assertEquals(List.of(), there);
        // The nether's registry entry is still the one it loaded with.
        assertSame(netherType, this.server.method_30611().dimensionTypes.get(NETHER));
    }

    private void load(Path world, int typedMinY) {
        // Only minY is set; maxY keeps its default.
        WorldHeightSettings.initializeDefaults();
        WorldHeightSettings.setMinY(typedMinY);
        this.server = new MinecraftServer(world);
        this.level = this.server.loadLevel(class_1937.field_25179, OVERWORLD);
        this.server.connectPlayer(class_1937.field_25179, "Here", 0.5, 70, 0.5, this.here::add);
    }

    private void assertRange(int minY, int maxY) {
        class_2874 type = this.level.method_8597();
        // For -64..32767, the height compared is 32831.
        assertEquals(List.of(minY, maxY - minY), List.of(type.comp_651(), type.comp_652()));
    }

    private List<Object> syncs() {
        // Packets that are not custom payloads are skipped; the rest are decoded with the
        // server-to-client registry.
        return this.here.stream().filter(CustomPayloadPacket.class::isInstance)
                .map(p -> (Object) PayloadTypeRegistry.playS2C().decode((CustomPayloadPacket) p)).toList();
    }
}
