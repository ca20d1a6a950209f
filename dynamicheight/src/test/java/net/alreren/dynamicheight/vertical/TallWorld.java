/*
 * Builds a server whose overworld takes its range from a config file written beforehand, so each
 * vertical test starts from the same level with sections -8..255 and a height of 4224. join and
 * tick are thin wrappers that keep the callers short.
 */
package net.alreren.dynamicheight.vertical;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.StandInLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3244;
import net.minecraft.class_3898;
import net.minecraft.server.MinecraftServer;

/**
 * Test world: the mod started, an overworld typed -128..4096 (config written before loading; generation stays
 * -64..320), view distance 4.
 */
public final class TallWorld {
    public final MinecraftServer server;
    public final class_3218 level;
    public final class_3898 map;

    public TallWorld(Path dir) throws IOException {
        StandInLoader.start();
        Files.createDirectories(dir.resolve("data"));
        // Written before the server is created so that the level loads with this range rather than
        // the typed one.
        Files.writeString(dir.resolve("data/dynamic_height_minecraft_overworld.config"), "{\"minY\":-128,\"maxY\":4096}");
        this.server = new MinecraftServer(dir);
        this.level = this.server.loadLevel(class_1937.field_25179, class_2960.method_60655("minecraft", "overworld"));
        this.map = this.level.method_14178().field_17254;
        // Set after the level loads; tests that need a smaller distance call setViewDistance
        // again.
        this.server.setViewDistance(4);
    }

    public class_3244 join(String name, double x, double y, List<Object> packets) {
        // Every packet the server sends this player is appended to the given list; z is fixed at
        // 0.5.
        return this.server.connectPlayer(class_1937.field_25179, name, x, y, 0.5, packets::add);
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            this.server.tick();
        }
    }
}
