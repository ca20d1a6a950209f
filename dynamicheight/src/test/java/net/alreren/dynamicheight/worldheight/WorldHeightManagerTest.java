/*
 * Loads the overworld or the nether on a fresh server over a temporary world folder. It checks how
 * the per-dimension height config is created, read back, migrated from NBT and handled when
 * unreadable. Each load runs on a server that is stopped afterwards, so every case also goes
 * through unloading. The typed range is reset to -128..4096 before every test, so any other result
 * shows the file was used.
 */
package net.alreren.dynamicheight.worldheight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;
import net.alreren.dynamicheight.client.WorldHeightSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldHeightManagerTest {
    private static final String OVERWORLD_CONFIG = "data/dynamic_height_minecraft_overworld.config";
    /**
     * Dimensions other than the overworld keep their config under the dimensions folder, nested by
     * namespace and path.
     */
    private static final String NETHER_CONFIG = "dimensions/minecraft/the_nether/data/dynamic_height_minecraft_the_nether.config";

    @TempDir
    Path world;

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @BeforeEach
    void typeRange() {
        WorldHeightSettings.initializeDefaults();
        WorldHeightSettings.setMinY(-128);
        WorldHeightSettings.setMaxY(4096);
    }

    @Test
    void worldKeepsItsRangeWhenLoadedAgain() throws Exception {
        // The first load finds no file, takes the typed -128 and writes the config.
        assertEquals(-128, loadOverworldMinY());
        String config = Files.readString(this.world.resolve(OVERWORLD_CONFIG));
        assertTrue(config.contains("\"format\": \"dynamicheight-worldheight-v1\""), config);
        assertTrue(config.contains("\"maxY\": 4096"), config);

        // With the typed range reset, the second load can only get -128 from the saved config.
        WorldHeightSettings.initializeDefaults();
        MinecraftServer server = new MinecraftServer(this.world);
        class_2874 type = server.loadLevel(class_1937.field_25179, overworldType()).method_8597();
        assertEquals(-128, type.comp_651());
        // 4224 is the height for -128..4096.
        assertEquals(4224, type.comp_652());
        server.stop();

        // unloading dropped the cached range: a hand edit shows on the next load
        Files.writeString(this.world.resolve(OVERWORLD_CONFIG), "{\"minY\": -256, \"maxY\": 2048}");
        assertEquals(-256, loadOverworldMinY());
    }

    @Test
    void legacyNbtIsMigratedToTheConfig() throws Exception {
        // gzip NBT left in the .config itself
        writeNbt(this.world.resolve(OVERWORLD_CONFIG), legacyTag(-512, 1024), true);
        // The gzip NBT is read in place, and the next check shows the file now holds JSON.
        assertEquals(-512, loadOverworldMinY());
        assertTrue(Files.readString(this.world.resolve(OVERWORLD_CONFIG)).contains("\"minY\": -512"));

        // plain NBT at the old world/data/*.dat place, for another dimension
        writeNbt(this.world.resolve("data/dynamic_height_minecraft_the_nether.dat"), legacyTag(-32, 640), false);
        MinecraftServer server = new MinecraftServer(this.world);
        class_2874 nether = server.loadLevel(class_1937.field_25180, class_2960.method_60655("minecraft", "the_nether")).method_8597();
        assertEquals(-32, nether.comp_651());
        // 672 is the height for -32..640.
        assertEquals(672, nether.comp_652());
        server.stop();
        // The migrated nether config is written at the dimensions path, not next to the old .dat
        // file.
        assertTrue(Files.readString(this.world.resolve(NETHER_CONFIG)).contains("\"maxY\": 640"));
    }

    @Test
    void missingKeysFallBackToTheDimensionType() throws Exception {
        // A root tag holding only maxY, without the "data" wrapper that legacyTag adds.
        class_2487 tag = new class_2487();
        tag.putInt("maxY", 2000);
        writeNbt(this.world.resolve(OVERWORLD_CONFIG), tag, false);
        // minY is absent, so -64 comes from the dimension type rather than the typed -128.
        assertEquals(-64, loadOverworldMinY());
        assertTrue(Files.readString(this.world.resolve(OVERWORLD_CONFIG)).contains("\"maxY\": 2000"));
    }

    @Test
    void unreadableConfigFallsBackAndIsKept() throws Exception {
        Path config = this.world.resolve(OVERWORLD_CONFIG);
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{ not json");
        // The unparsable file gives way to the typed -128, and the next check shows it was left
        // unchanged.
        assertEquals(-128, loadOverworldMinY());
        assertEquals("{ not json", Files.readString(config));
    }

    /**
     * Stopping the server on each call makes the next load read the file again.
     */
    private int loadOverworldMinY() {
        MinecraftServer server = new MinecraftServer(this.world);
        int minY = server.loadLevel(class_1937.field_25179, overworldType()).method_8597().comp_651();
        server.stop();
        return minY;
    }

    private static class_2960 overworldType() {
        return class_2960.method_60655("minecraft", "overworld");
    }

    /**
     * Nests the range under "data", the layout of the legacy NBT these tests migrate.
     */
    private static class_2487 legacyTag(int minY, int maxY) {
        class_2487 data = new class_2487();
        data.putInt("minY", minY);
        data.putInt("maxY", maxY);
        class_2487 root = new class_2487();
        root.put("data", data);
        return root;
    }

    private static void writeNbt(Path path, class_2487 tag, boolean gzip) throws Exception {
        Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path)) {
            if (gzip) {
                // The gzip flag picks method_10634, which takes the raw stream; otherwise
                // method_10628 writes through a DataOutputStream. The try closes the file in both
                // cases.
                class_2507.method_10634(tag, out);
            } else {
                class_2507.method_10628(tag, new DataOutputStream(out));
            }
        }
    }
}
