/*
 * Keeps, per dimension, the band of sections covering every player's vertical window. Once
 * register() has run, the band is recomputed at the start of each server tick. Each player adds
 * SECTION_RADIUS sections on either side of a snapped center, and the union is limited to the
 * world's sections. With no players, an inverted span, or a span over MAX_ACTIVE_SECTIONS, the
 * band falls back to the generation band from GenerationBounds. get() reads the cached band and
 * falls back the same way for dimensions not yet computed.
 */
package net.alreren.dynamicheight.vertical;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5321;
import net.minecraft.class_5539;
import net.minecraft.server.MinecraftServer;

public final class ServerActiveVerticalWindowManager {

    private static final ConcurrentHashMap<class_5321<class_1937>, Bounds> ACTIVE_BOUNDS = new ConcurrentHashMap<>();
    /**
     * With the default radius of 32 a window is 65 sections, so the combined band may span at most
     * 260.
     */
    private static final int MAX_ACTIVE_SECTIONS = VerticalStreaming.WINDOW_SECTION_COUNT * 4;

    private ServerActiveVerticalWindowManager() {
    }

    public static void register() {
        ServerTickEvents.START_SERVER_TICK.register(ServerActiveVerticalWindowManager::onServerTick);
    }

    private static void onServerTick(MinecraftServer server) {
        for (class_3218 world : server.method_3738()) {
            ACTIVE_BOUNDS.put(world.method_27983(), compute(world));
        }
    }

    public static Bounds get(class_3218 world) {
        // getOrDefault evaluates generationBandBounds on every call, even when a cached band
        // exists.
        return ACTIVE_BOUNDS.getOrDefault(world.method_27983(), generationBandBounds(world));
    }

    /**
     * Worlds that are not class_3218 never touch the cache.
     */
    public static Bounds get(class_5539 world) {
        if (world instanceof class_3218 serverWorld) {
            return get(serverWorld);
        }
        return generationBandBounds(world);
    }

    private static int maxSectionExclusive(class_5539 world) {
        return world.method_31597() + 1;
    }

    private static Bounds compute(class_3218 world) {
        List<class_3222> players = world.method_18456();
        if (players.isEmpty()) {
            return generationBandBounds(world);
        }

        int minSection = Integer.MAX_VALUE;
        int maxSection = Integer.MIN_VALUE;

        for (class_3222 player : players) {
            // Centers are limited to the world's sections and then snapped down to a multiple of
            // CENTER_STEP_SECTIONS, so players a few sections apart often share one window.
            int centerSection = VerticalStreaming.snappedCenterSectionYClamped(
                class_4076.method_18675(player.method_31478()),
                world.method_32891(),
                world.method_31597()
            );
            int playerMin = centerSection - VerticalStreaming.SECTION_RADIUS;
            // The top is exclusive, so center 16 with radius 32 covers -16 up to 49 exclusive.
            int playerMax = centerSection + VerticalStreaming.SECTION_RADIUS + 1;
            minSection = Math.min(minSection, playerMin);
            maxSection = Math.max(maxSection, playerMax);
        }

        if (maxSection <= minSection) {
            return generationBandBounds(world);
        }

        int span = maxSection - minSection;
        // Centers 0 and 256 with radius 32 give -32 to 289, a span of 321, which exceeds 260 and
        // yields the generation band instead.
        if (span > MAX_ACTIVE_SECTIONS) {
            return generationBandBounds(world);
        }

        int clampedMin = class_3532.method_15340(minSection, world.method_32891(), world.method_31597());
        int clampedMax = class_3532.method_15340(maxSection, world.method_32891(), maxSectionExclusive(world));
        if (clampedMax < clampedMin) {
            clampedMax = clampedMin;
        }

        return new Bounds(clampedMin, clampedMax);
    }

    private static Bounds generationBandBounds(class_5539 world) {
        GenerationBounds bounds = GenerationBounds.from(world);

        int minSection = class_4076.method_18675(bounds.minY());
        // The last generated block is maxYExclusive - 1, and its section plus one makes the bound
        // exclusive.
        int maxSection = class_4076.method_18675(bounds.maxYExclusive() - 1) + 1;

        int clampedMin = class_3532.method_15340(minSection, world.method_32891(), world.method_31597());
        int clampedMax = class_3532.method_15340(maxSection, world.method_32891(), maxSectionExclusive(world));
        if (clampedMax < clampedMin) {
            clampedMax = clampedMin;
        }

        return new Bounds(clampedMin, clampedMax);
    }

    public record Bounds(int minSectionY, int maxSectionYExclusive) {
        /**
         * The count is never negative, so a collapsed or inverted range counts as zero.
         */
        public int count() {
            return Math.max(0, this.maxSectionYExclusive - this.minSectionY);
        }
    }
}
