/*
 * Caches one WorldHeightSavedData per dimension key and persists it as pretty-printed JSON under
 * that dimension's data directory. The first get for a dimension tries the JSON config, then the
 * same path read as binary NBT, then the legacy candidates. Any NBT hit is written back as JSON,
 * so later loads take the text path. When nothing is readable, it builds data from the dimension
 * type and writes it only if no config file exists yet. After evict, the next get reads the disk
 * again.
 */
package net.alreren.dynamicheight.worldheight;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.alreren.dynamicheight.mixin.MinecraftServerAccessor;

/**
 * Stores world height as a human-readable JSON .config file next to the region files.
 *
 * Config path: {dimension}/data/dynamic_height_{namespace}_{path}.config
 *
 * Legacy reader: falls back to NBT data (plain or GZIP) in the config file or in the
 * old .dat paths (dimension data folder or world/data/) and migrates it to the config file.
 */
final class WorldHeightRepository {
    private static final String STORAGE_KEY_PREFIX = "dynamic_height";
    private static final Gson CONFIG_GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FORMAT_KEY = "format";
    private static final String FORMAT_VERSION = "dynamicheight-worldheight-v1";
    private static final String KEY_MIN = "minY";
    private static final String KEY_MAX = "maxY";

    /**
     * ConcurrentHashMap.compute runs the loader atomically per key, so concurrent first calls for
     * one dimension load and write only once.
     */
    private final Map<class_5321<class_1937>, WorldHeightSavedData> byDimension = new ConcurrentHashMap<>();

    WorldHeightSavedData get(class_3218 world) {
        return this.byDimension.compute(world.method_27983(), (dimension, data) -> {
            if (data != null) {
                return data;
            }
            class_2874 dimensionType = world.method_8597();
            WorldHeightSavedData loaded = loadConfig(world, dimensionType);
            if (loaded != null) {
                return loaded;
            }

            WorldHeightSavedData created = WorldHeightSavedData.createFromDimension(dimensionType);
            // a config that exists but can't be read (e.g. a broken hand edit) is kept for the user to fix
            if (!Files.exists(configPath(world))) {
                save(world, created);
            }
            return created;
        });
    }

    void evict(class_3218 world) {
        this.byDimension.remove(world.method_27983());
        // keep config file on disk — only drop from cache
    }

    /**
     * Rewrites the whole file, for example {"format": "dynamicheight-worldheight-v1", "minY": -64,
     * "maxY": 320} plus a line separator, creating missing directories first. An IOException is
     * swallowed, so the caller gets no sign that the write failed.
     */
    void save(class_3218 world, WorldHeightSavedData data) {
        Path path = configPath(world);
        JsonObject root = new JsonObject();
        root.addProperty(FORMAT_KEY, FORMAT_VERSION);
        root.addProperty(KEY_MIN, data.minY());
        root.addProperty(KEY_MAX, data.maxY());

        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, CONFIG_GSON.toJson(root) + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null when no source parses, which makes get fall back to the dimension defaults.
     */
    private WorldHeightSavedData loadConfig(class_3218 world, class_2874 dimensionType) {
        Path config = configPath(world);

        WorldHeightSavedData textData = loadTextConfig(config, dimensionType);
        if (textData != null) {
            return textData;
        }

        // Config file may still hold legacy binary NBT
        WorldHeightSavedData migrated = loadLegacyNbt(config, dimensionType);
        // After a successful save, the same path holds JSON, so the next load takes the text
        // branch.
        if (migrated != null) {
            save(world, migrated);
            return migrated;
        }

        // Legacy files at the old locations
        for (Path legacy : legacyCandidates(world)) {
            WorldHeightSavedData legacyData = loadLegacyNbt(legacy, dimensionType);
            if (legacyData != null) {
                save(world, legacyData);
                return legacyData;
            }
        }

        return null;
    }

    /**
     * An empty file, a non-object root or unparsable bytes throw inside parsing or getAsJsonObject
     * and yield null, which hands over to the NBT reader. The format key is never checked.
     */
    private static WorldHeightSavedData loadTextConfig(Path path, class_2874 dimensionType) {
        if (!Files.isRegularFile(path)) {
            return null;
        }

        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Missing keys default to the dimension type; for example, comp_651 -64 and comp_652
            // 384 give minY -64 and maxY 320.
            int minY = root.has(KEY_MIN) ? root.get(KEY_MIN).getAsInt() : dimensionType.comp_651();
            int maxY = root.has(KEY_MAX) ? root.get(KEY_MAX).getAsInt() : dimensionType.comp_651() + dimensionType.comp_652();
            return new WorldHeightSavedData(minY, maxY);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static WorldHeightSavedData loadLegacyNbt(Path path, class_2874 dimensionType) {
        if (!Files.isRegularFile(path)) {
            return null;
        }

        try {
            class_2487 root = readNbt(path);
            if (root == null) {
                return null;
            }
            // method_10562 gives an Optional, so a root holding a "data" compound is unwrapped and
            // any other root is used as the payload itself.
            class_2487 payload = root.method_10562("data").orElse(root);
            return WorldHeightSavedData.load(payload, dimensionType);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static class_2487 readNbt(Path path) throws IOException {
        // The two-byte pushback buffer lets isGzip sniff the header and restore it, so either
        // reader starts at the first byte.
        try (PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(Files.newInputStream(path, StandardOpenOption.READ)), 2)) {
            if (isGzip(in)) {
                return class_2507.method_10629(in, class_2505.method_53898());
            }

            DataInputStream data = new DataInputStream(in);
            return class_2507.method_10627(data);
        }
    }

    private static boolean isGzip(PushbackInputStream in) throws IOException {
        byte[] header = new byte[2];
        int read = in.read(header, 0, header.length);

        // 0x1F 0x8B is the GZIP magic number; a read of fewer than two bytes is never treated as
        // GZIP.
        boolean gzip = read == header.length
                && (header[0] & 0xFF) == 0x1F
                && (header[1] & 0xFF) == 0x8B;

        // Only the bytes actually read are pushed back; on an empty file read returns -1 and
        // nothing is unread.
        if (read > 0) {
            in.unread(header, 0, read);
        }

        return gzip;
    }

    private static Path configPath(class_3218 world) {
        String key = storageKey(world.method_27983());
        return dimensionDataDirectory(world).resolve(key + ".config");
    }

    private static List<Path> legacyCandidates(class_3218 world) {
        String key = storageKey(world.method_27983());
        List<Path> paths = new ArrayList<>(4);

        Path modern = dimensionDataDirectory(world);
        paths.add(modern.resolve(key + ".dat"));

        Path legacyWorldData = world.method_8503().method_27050(class_5218.field_24188).resolve("data");
        // The world-level data directory is added only when it differs from the dimension one,
        // which would otherwise repeat the first candidate; its .config is read only as NBT.
        if (!legacyWorldData.equals(modern)) {
            paths.add(legacyWorldData.resolve(key + ".dat"));
            paths.add(legacyWorldData.resolve(key + ".config"));
        }

        return paths;
    }

    private static String storageKey(class_5321<class_1937> dimension) {
        class_2960 location = dimension.method_29177();
        // '/' becomes '_' so the key stays one file name; for example, minecraft:overworld gives
        // dynamic_height_minecraft_overworld, and x:a/b gives dynamic_height_x_a_b.
        String path = location.method_12832().replace('/', '_');
        return STORAGE_KEY_PREFIX + "_" + location.method_12836() + "_" + path;
    }

    private static Path dimensionDataDirectory(class_3218 world) {
        return ((MinecraftServerAccessor) world.method_8503())
                .dynamicheight$getStorageSource()
                .method_27424(world.method_27983())
                .resolve("data");
    }
}
