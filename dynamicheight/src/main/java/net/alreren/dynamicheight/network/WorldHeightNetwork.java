/*
 * Registers a server-to-client sync payload and a client-to-server acknowledgement, then pushes a
 * world's range to one player or to every player in that world. When a client acknowledges, the
 * reply is checked against the range the player's current world holds at that moment; a mismatch
 * triggers another sync, so client and server keep exchanging until the client echoes the live
 * range.
 */
package net.alreren.dynamicheight.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.alreren.dynamicheight.worldheight.WorldHeightSavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs each world's height range to its players; they answer once they applied it.
 */
public final class WorldHeightNetwork {
    private static final Logger LOGGER = LoggerFactory.getLogger("dynamicheight/WorldHeightNetwork");

    private WorldHeightNetwork() {
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(WorldHeightSyncPayload.TYPE, WorldHeightSyncPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WorldHeightAppliedPayload.TYPE, WorldHeightAppliedPayload.CODEC);
        // The receiver is keyed on the client-to-server type registered on the line above.
        ServerPlayNetworking.registerGlobalReceiver(WorldHeightAppliedPayload.TYPE, WorldHeightNetwork::onApplied);
    }

    public static void broadcast(class_3218 world, WorldHeightSavedData data) {
        for (class_3222 player : world.method_18456()) {
            send(player, data);
        }
    }

    public static void send(class_3222 player, WorldHeightSavedData data) {
        ServerPlayNetworking.send(player, new WorldHeightSyncPayload(data.minY(), data.maxY()));
    }

    /**
     * The client applied a range: a stale one (the world's range changed meanwhile) is sent again.
     */
    private static void onApplied(WorldHeightAppliedPayload payload, ServerPlayNetworking.Context context) {
        class_3218 world = context.player().method_51469();
        // A reply for some other dimension, for example one sent before the player changed world,
        // is dropped without a resend.
        if (!world.method_27983().method_29177().equals(payload.dimension())) {
            return;
        }

        int minY = world.method_31607();
        // maxY is exclusive: a world with minY -128 and height 4224 gives 4096, which matches the
        // maxY the client echoes.
        int maxY = minY + world.method_31605();
        // Resends use the world's live values, not the saved data, so a range changed after the
        // first sync still reaches the client.
        if (payload.minY() != minY || payload.maxY() != maxY) {
            ServerPlayNetworking.send(context.player(), new WorldHeightSyncPayload(minY, maxY));
            return;
        }
        LOGGER.info("{} applied height {}..{} in {}", context.player().method_7334().name(), minY, maxY, payload.dimension());
    }
}
