// Stand-in for the host (Fabric Loader); not the real code.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/** Reads every fabric.mod.json on the class path and calls the mods' entrypoints. */
public final class StandInLoader {
    private static boolean started;

    private StandInLoader() {
    }

    /** Starts the mods once per JVM: every "main" entrypoint, then every "client" one. Later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        if (!StandInAgent.installed()) {
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<stubs.jar>");
        }
        if (!StandInAgent.failures().isEmpty()) {
            throw new IllegalStateException("Mixin could not transform " + StandInAgent.failures());
        }
        started = true;
        List<JsonObject> mods = mods();
        for (JsonObject mod : mods) {
            System.out.println("[StandInLoader] Loaded mod " + mod.get("id").getAsString());
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                ((ModInitializer) instantiate(name)).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                ((ClientModInitializer) instantiate(name)).onInitializeClient();
            }
        }
    }

    /** The mixin configs named by the mods' "mixins" arrays (strings, or objects with "config"). */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods()) {
            if (mod.has("mixins")) {
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    // An object entry's "environment" key is ignored here, so each config is added
                    // on both sides, whereas Fabric Loader adds a config only for the environment
                    // it names.
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString()
                            : entry.getAsString());
                }
            }
        }
        return configs;
    }

    /** Every fabric.mod.json on the class path, once per mod id. */
    private static List<JsonObject> mods() {
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = StandInLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    // A duplicate mod id keeps the first copy found and drops the rest, whereas
                    // Fabric Loader refuses to start when two mods share an id.
                    mods.putIfAbsent(mod.get("id").getAsString(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read fabric.mod.json", e);
        }
        return new ArrayList<>(mods.values());
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has(kind)) {
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                        : entry.getAsString());
            }
        }
        return names;
    }

    private static Object instantiate(String className) {
        try {
            // Only plain class names work here, whereas Fabric Loader's default adapter also
            // accepts "Class::member" references to a field or method.
            return Class.forName(className, true, StandInLoader.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
