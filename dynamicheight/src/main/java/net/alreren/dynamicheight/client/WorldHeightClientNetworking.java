/*
 * Receives the server's height range for the client's current world, records it as the client-wide
 * range in WorldHeightData, applies it to that world, and replies with the world's dimension and
 * the range it applied. The server's onApplied compares that reply with the world's live range and
 * sends the range again when they differ.
 */
package net.alreren.dynamicheight.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_638;
import net.alreren.dynamicheight.network.WorldHeightAppliedPayload;
import net.alreren.dynamicheight.network.WorldHeightSyncPayload;
import net.alreren.dynamicheight.worldheight.WorldHeightData;

/**
 * Takes the server's range for the client's level and acknowledges it.
 */
public final class WorldHeightClientNetworking {

    private WorldHeightClientNetworking() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(WorldHeightSyncPayload.TYPE, WorldHeightClientNetworking::onSync);
    }

    private static void onSync(WorldHeightSyncPayload payload, ClientPlayNetworking.Context context) {
        class_638 world = context.client().field_1687;
        // With no world loaded, nothing is recorded, applied or acknowledged, so the server gets
        // no reply for this payload.
        if (world == null) {
            return;
        }

        WorldHeightData.applyServerRange(payload.minY(), payload.maxY());
        ClientWorldHeightRuntimeApplier.apply(world, payload.minY(), payload.maxY());
        // The reply echoes the payload's values rather than reading them back from the world; the
        // server resends when these no longer match its current range.
        context.responseSender().sendPacket(
                new WorldHeightAppliedPayload(world.method_27983().method_29177(), payload.minY(), payload.maxY()));
    }
}
