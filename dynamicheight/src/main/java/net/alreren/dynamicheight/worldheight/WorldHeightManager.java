/*
 * Connects three server events to one shared repository. When a world loads, its range from the
 * repository is applied to it; when it unloads, its cached entry is evicted; and when a player
 * joins, the range of that player's world is sent to them.
 */
package net.alreren.dynamicheight.worldheight;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.alreren.dynamicheight.network.WorldHeightNetwork;

/**
 * Loads each world's height range when the world loads, applies it, and hands it to joining players.
 */
public final class WorldHeightManager {
    private static final WorldHeightRepository REPOSITORY = new WorldHeightRepository();

    private WorldHeightManager() {
    }

    public static void register() {
        ServerWorldEvents.LOAD.register((server, world) -> WorldHeightRuntimeApplier.apply(world, REPOSITORY.get(world)));
        ServerWorldEvents.UNLOAD.register((server, world) -> {
            // Only server worlds have repository entries, so any other world is skipped.
            if (world instanceof class_3218 serverWorld) {
                REPOSITORY.evict(serverWorld);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            // Only the joining player is sent the range, and only for the world they join in.
            WorldHeightNetwork.send(player, REPOSITORY.get(player.method_51469()));
        });
    }
}
