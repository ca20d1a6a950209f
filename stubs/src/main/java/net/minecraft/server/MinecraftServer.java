// Stand-in for the host (Minecraft); not the real code.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.GameProfile;
import net.minecraft.RegistryAccess;
import net.minecraft.class_1937;
import net.minecraft.class_2678;
import net.minecraft.class_2794;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_32;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

/** The (integrated) server: a world folder, its levels, its connections, and the tick loop. */
public class MinecraftServer {
    protected final class_32.class_5143 field_23784;
    private final RegistryAccess registries;
    private final Map<class_5321<class_1937>, class_3218> levels = new LinkedHashMap<>();
    private final Map<class_2960, class_6880<class_2874>> dimensionTypeHolders = new HashMap<>();
    private final List<class_3244> connections = new ArrayList<>();
    private int tickCount;
    private int viewDistance = 10;

    /** A server for the world folder {@code worldFolder}, with fresh registries holding the vanilla dimension types. */
    public MinecraftServer(Path worldFolder) {
        this(new class_32.class_5143(worldFolder), new RegistryAccess());
    }

    public MinecraftServer(class_32.class_5143 storageSource, RegistryAccess registries) {
        this.field_23784 = storageSource;
        this.registries = registries;
        registries.dimensionTypes.putIfAbsent(class_2960.method_60655("minecraft", "overworld"), new class_2874(-64, 384, 384));
        registries.dimensionTypes.putIfAbsent(class_2960.method_60655("minecraft", "the_nether"), new class_2874(0, 256, 128));
        registries.dimensionTypes.putIfAbsent(class_2960.method_60655("minecraft", "the_end"), new class_2874(0, 256, 256));
    }

    public RegistryAccess method_30611() {
        return this.registries;
    }

    /** The levels, in load order. */
    public Iterable<class_3218> method_3738() {
        return this.levels.values();
    }

    /** A file or folder of the world, relative to the world root. */
    public Path method_27050(class_5218 resource) {
        return this.field_23784.method_27010(resource);
    }

    public int tickCount() {
        return this.tickCount;
    }

    /** Server view distance in chunks (2..32), for the loaded levels and the ones loaded later. */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        for (class_3218 level : this.levels.values()) {
            level.method_14178().field_17254.setViewDistance(viewDistance);
        }
    }

    /**
     * Loads the level {@code dimension} of dimension type {@code dimensionTypeId} (from the registries), generating
     * in the type's min Y and logical height, then fires ServerWorldEvents.LOAD.
     */
    public class_3218 loadLevel(class_5321<class_1937> dimension, class_2960 dimensionTypeId) {
        class_2874 type = dimensionTypeHolder(dimensionTypeId).comp_349();
        return loadLevel(dimension, dimensionTypeId, new class_2794(type.comp_651(), type.comp_653()));
    }

    /** Loads a level with the given generator, then fires ServerWorldEvents.LOAD. */
    public class_3218 loadLevel(class_5321<class_1937> dimension, class_2960 dimensionTypeId, class_2794 generator) {
        if (this.levels.containsKey(dimension)) {
            throw new IllegalStateException("Level already loaded: " + dimension.method_29177());
        }
        class_3218 level = new class_3218(this, dimension, dimensionTypeHolder(dimensionTypeId), this.registries, generator,
                this.field_23784.method_27424(dimension));
        level.method_14178().field_17254.setViewDistance(this.viewDistance);
        this.levels.put(dimension, level);
        ServerWorldEvents.LOAD.invoker().onWorldLoad(this, level);
        return level;
    }

    /** One server tick: START_SERVER_TICK, every level's tick, END_SERVER_TICK. */
    public void tick() {
        this.tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (class_3218 level : new ArrayList<>(this.levels.values())) {
            // Always reports time left, unlike Minecraft, whose server hands levels a supplier
            // that turns false once the tick's time budget is spent; levels here never cut work
            // short.
            level.method_18765(() -> true);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /**
     * A player named {@code name} joins {@code dimension} at x, y, z. Packets for its client go to {@code toClient}
     * (set before anything is sent). The client gets a login packet (class_2678), the player joins the level, and
     * ServerPlayConnectionEvents.JOIN fires with a sender that encodes payloads onto this connection.
     */
    public class_3244 connectPlayer(class_5321<class_1937> dimension, String name, double x, double y, double z,
            Consumer<Object> toClient) {
        class_3218 level = this.levels.get(dimension);
        if (level == null) {
            throw new IllegalStateException("Level not loaded: " + dimension.method_29177());
        }
        class_3222 player = new class_3222(this, level, GameProfile.offline(name));
        player.method_5814(x, y, z);
        class_3244 handler = new class_3244(this, player);
        handler.toClient = toClient;
        handler.method_14364(new class_2678(dimension, level.method_8597(), x, y, z));
        level.addPlayer(player);
        this.connections.add(handler);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler,
                payload -> handler.method_14364(ServerPlayNetworking.createPacket(payload)), this);
        return handler;
    }

    /** The player of {@code handler} leaves: DISCONNECT fires, then the player leaves its level. */
    public void disconnect(class_3244 handler) {
        if (!this.connections.remove(handler)) {
            return;
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        handler.field_14140.method_51469().removePlayer(handler.field_14140);
        handler.toClient = null;
    }

    public List<class_3244> connections() {
        return this.connections;
    }

    /** Unloads a level: its players are disconnected, UNLOAD fires, its chunks are saved and dropped. */
    public void unloadLevel(class_5321<class_1937> dimension) {
        class_3218 level = this.levels.get(dimension);
        if (level == null) {
            return;
        }
        for (class_3244 handler : new ArrayList<>(this.connections)) {
            if (handler.field_14140.method_51469() == level) {
                disconnect(handler);
            }
        }
        ServerWorldEvents.UNLOAD.invoker().onWorldUnload(this, level);
        level.method_14178().field_17254.close();
        this.levels.remove(dimension);
    }

    /** Stops the server: every player is disconnected and every level unloaded. */
    public void stop() {
        for (class_3244 handler : new ArrayList<>(this.connections)) {
            disconnect(handler);
        }
        for (class_5321<class_1937> dimension : new ArrayList<>(this.levels.keySet())) {
            unloadLevel(dimension);
        }
    }

    /** One holder per dimension type id, made from the registries on first use and shared by the levels. */
    private class_6880<class_2874> dimensionTypeHolder(class_2960 id) {
        return this.dimensionTypeHolders.computeIfAbsent(id, key -> {
            class_2874 type = this.registries.dimensionTypes.get(key);
            if (type == null) {
                throw new IllegalArgumentException("Unknown dimension type: " + key);
            }
            return new class_6880<>(type);
        });
    }
}
