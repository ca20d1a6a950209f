/*
 * Checks the height-range handshake between a server and a client running in one process. On
 * joining, the server sends the client the level's range; the client applies it to its level and
 * to WorldHeightData, then answers with a WorldHeightAppliedPayload. The server sends the range
 * again only when that answer no longer matches the level's current range. Packets the client
 * sends collect in toServer and are fed back to the server handler by hand, so each step of the
 * exchange is driven explicitly. toClient records only what the server sends after the join.
 */
package net.alreren.dynamicheight.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.StandInLoader;
import net.minecraft.CustomPayloadPacket;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3244;
import net.minecraft.class_634;
import net.minecraft.server.MinecraftServer;
import net.alreren.dynamicheight.client.WorldHeightSettings;
import net.alreren.dynamicheight.util.DimensionTypeUtil;
import net.alreren.dynamicheight.worldheight.WorldHeightData;
import net.alreren.dynamicheight.worldheight.WorldHeightData.Snapshot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldHeightNetworkTest {
    private static final class_2960 OVERWORLD = class_2960.method_60655("minecraft", "overworld");
    private final class_310 client = new class_310(2);
    private final List<Object> toServer = new ArrayList<>();
    private final List<Object> toClient = new ArrayList<>();
    private MinecraftServer server;
    private class_3244 handler;

    @BeforeAll
    static void start() {
        StandInLoader.start();
    }

    @BeforeEach
    void join(@TempDir Path world) {
        // The server-side range and the typed range differ (-64..320 against -256..2048), so the
        // assertions can tell which one reached the client.
        WorldHeightData.applyServerRange(-64, 320);
        WorldHeightSettings.initializeDefaults();
        WorldHeightSettings.setMinY(-256);
        WorldHeightSettings.setMaxY(2048);
        this.server = new MinecraftServer(world);
        this.server.loadLevel(class_1937.field_25179, OVERWORLD);
        class_634 listener = this.client.connect(this.toServer::add);
        this.handler = this.server.connectPlayer(class_1937.field_25179, "P", 0.5, 70, 0.5, listener::receive);
        // Installed after connectPlayer, so the join-time sync goes straight to the client and
        // toClient starts empty; every later packet is both recorded and delivered.
        this.handler.toClient = packet -> {
            this.toClient.add(packet);
            listener.receive(packet);
        };
    }

    @AfterEach
    void stop() {
        this.server.stop();
    }

    @Test
    void clientTakesTheRangeAndTheServerHearsItsAnswer() {
        assertRangeOnClient(-256, 2048);
        assertEquals(List.of(new WorldHeightAppliedPayload(OVERWORLD, -256, 2048)), answers());
        // Feeds the client's answer back; it matches the level's range, so the server must stay
        // silent.
        this.handler.receive(this.toServer.remove(0));
        assertEquals(List.of(), this.toClient); // up to date: nothing is sent again
    }

    @Test
    void staleAnswerGetsTheRangeAgainAndOthersAreIgnored() {
        class_3218 level = this.handler.field_14140.method_51469();
        // Changes only the server's overworld type, to -256..4096, by rebinding the registry
        // entry; the client still holds -256..2048.
        DimensionTypeUtil.bindUpdatedDimensionType(level.method_30349(), level.method_40134(),
                DimensionTypeUtil.copyWithHeight(level.method_8597(), -256, 4096));
        // An answer naming a dimension the player is not in is ignored, so nothing goes out.
        this.handler.receive(PayloadTypeRegistry.playC2S().encode(
                new WorldHeightAppliedPayload(class_2960.method_60655("minecraft", "the_nether"), 0, 1)));
        assertEquals(List.of(), this.toClient);

        this.handler.receive(this.toServer.remove(0)); // the answer for -256..2048 is stale now
        assertEquals(1, this.toClient.size());
        assertRangeOnClient(-256, 4096);
        assertEquals(List.of(new WorldHeightAppliedPayload(OVERWORLD, -256, 4096)), answers());

        // a range reaching a client with no level changes nothing and gets no answer
        this.toServer.clear();
        // A fresh client that never joined a level receives a sync for 0..512; WorldHeightData
        // must keep the earlier snapshot and no answer may be sent.
        new class_310(2).connect(this.toServer::add).receive(ServerPlayNetworking.createPacket(new WorldHeightSyncPayload(0, 512)));
        assertEquals(new Snapshot(-256, 4096), WorldHeightData.currentSnapshot());
        assertEquals(List.of(), this.toServer);
    }

    /**
     * Decodes every packet the client has sent into its payload, so answers can be compared by
     * value.
     */
    private List<Object> answers() {
        return this.toServer.stream().map(p -> (Object) PayloadTypeRegistry.playC2S().decode((CustomPayloadPacket) p)).toList();
    }

    /**
     * The type stores a span, so its second value is compared to maxY - minY; for -256..4096 that
     * is 4352.
     */
    private void assertRangeOnClient(int minY, int maxY) {
        class_2874 type = this.client.field_1687.method_8597();
        assertEquals(List.of(minY, maxY - minY), List.of(type.comp_651(), type.comp_652()));
        assertEquals(new Snapshot(minY, maxY), WorldHeightData.currentSnapshot());
    }
}
