// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client packet listener: handles the server's packets on the client. */
public class class_634 {
    private final class_310 field_3690;
    private class_638 field_3699;
    private RegistryAccess registries = new RegistryAccess();
    private boolean levelLoaded;
    public Consumer<Object> toServer;

    public class_634(class_310 minecraft, Consumer<Object> toServer) {
        this.field_3690 = minecraft;
        this.toServer = toServer;
    }

    public class_638 method_2890() {
        return this.field_3699;
    }

    /** A packet from the server. */
    public void receive(Object packet) {
        if (packet instanceof class_2678 p) {
            this.method_11120(p);
        } else if (packet instanceof class_2724 p) {
            this.method_11117(p);
        } else if (packet instanceof class_2708 p) {
            this.method_11157(p);
        } else if (packet instanceof CustomPayloadPacket p) {
            ClientPlayNetworking.receive(this, p);
        } else if (this.field_3699 == null) {
            return; // level packets before the login are dropped
        } else if (packet instanceof class_2672 p) {
            this.method_11128(p);
        } else if (packet instanceof class_2666 p) {
            this.field_3699.method_2935().method_20317(p.pos());
            this.field_3690.field_1769.method_62221().onChunkForgotten(p.pos());
        } else if (packet instanceof class_2626 p) {
            this.method_11136(p);
        } else if (packet instanceof class_2637 p) {
            this.method_11100(p);
        } else if (packet instanceof class_8212 p) {
            this.method_49631(p);
        }
    }

    public void method_11120(class_2678 packet) {
        this.registries = new RegistryAccess();
        this.joinLevel(packet.dimension(), packet.dimensionType(), packet.x(), packet.y(), packet.z());
    }

    public void method_11117(class_2724 packet) {
        if (this.field_3699 == null || !packet.dimension().equals(this.field_3699.method_27983())) {
            this.joinLevel(packet.dimension(), packet.dimensionType(), packet.x(), packet.y(), packet.z());
            return;
        }
        class_746 player = new class_746(this.field_3699);
        player.method_5814(packet.x(), packet.y(), packet.z());
        this.method_54133(player, this.field_3699, class_3928.class_9678.field_51482);
    }

    /** A new client level with the client's own copy of the dimension type. */
    private void joinLevel(class_5321<class_1937> dimension, class_2874 type, double x, double y, double z) {
        class_2874 own = new class_2874(type.comp_651(), type.comp_652(), type.comp_653());
        this.registries.dimensionTypes.put(dimension.method_29177(), own);
        this.field_3699 = new class_638(this, dimension, new class_6880<>(own), this.registries, this.field_3690.field_1769);
        class_746 player = new class_746(this.field_3699);
        player.method_5814(x, y, z);
        this.method_54133(player, this.field_3699, class_3928.class_9678.field_51482);
    }

    /** Shows the loading screen until the new level is ready; the client now plays in it. */
    private void method_54133(class_746 player, class_638 level, class_3928.class_9678 reason) {
        this.levelLoaded = false;
        this.field_3690.setLevel(level, player);
        this.field_3690.method_1507(new class_3928(() -> this.levelLoaded, reason));
    }

    public void method_11157(class_2708 packet) {
        class_746 player = this.field_3690.field_1724;
        if (player != null) {
            // Only the position is set and nothing is sent back through toServer; Minecraft's
            // handler also applies the packet's rotation and relative-movement flags and replies
            // to the server with a teleport confirmation.
            player.method_5814(packet.x(), packet.y(), packet.z());
        }
    }

    /** Connection tick: the level counts as loaded once the player's chunk has arrived. */
    public void method_18784() {
        class_746 player = this.field_3690.field_1724;
        if (!this.levelLoaded && player != null && this.field_3699 != null) {
            this.levelLoaded = this.field_3699.method_2935().getChunk(class_4076.method_18675(player.method_31477()),
                class_4076.method_18675(player.method_31479())) != null;
        }
    }

    public void method_11128(class_2672 packet) {
        int x = packet.method_11523();
        int z = packet.method_11524();
        class_6603 data = packet.method_38598();
        class_2818 chunk = this.field_3699.method_2935().method_16020(x, z, data.readBuffer(), data.heightmaps(), data.blockEntitiesTagsConsumer());
        this.method_38541(chunk, x, z);
        this.field_3690.field_1769.method_65201(chunk.method_12004());
    }

    /** Tells the light engine which sections hold blocks and has the chunk and its neighbours rebuilt. */
    private void method_38541(class_2818 chunk, int x, int z) {
        class_3568 lightEngine = this.field_3699.method_2935().method_12130();
        class_2826[] sections = chunk.method_12006();
        for (int i = 0; i < sections.length; i++) {
            class_2826 section = sections[i];
            lightEngine.method_15551(class_4076.method_18681(chunk.method_12004(), this.field_3699.method_32891() + i),
                section == null || section.method_38292());
        }
        this.field_3690.field_1769.method_62219(x - 1, this.field_3699.method_32891(), z - 1, x + 1, this.field_3699.method_31597(), z + 1);
    }

    public void method_11136(class_2626 packet) {
        this.field_3699.method_8652(packet.method_11309(), packet.method_11308(), 19);
    }

    public void method_11100(class_2637 packet) {
        packet.method_30621((pos, state) -> this.field_3699.method_8652(pos, state, 19));
    }

    /** New biomes for loaded chunks: those chunks and their neighbours are rebuilt. */
    public void method_49631(class_8212 packet) {
        for (class_8212.class_8213 data : packet.comp_1313()) {
            this.field_3699.method_2935().method_49524(data.comp_1314().field_9181, data.comp_1314().field_9180, data.readBuffer());
        }
        for (class_8212.class_8213 data : packet.comp_1313()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int y = this.field_3699.method_32891(); y <= this.field_3699.method_31597(); y++) {
                        this.field_3690.field_1769.method_8571(data.comp_1314().field_9181 + dx, y, data.comp_1314().field_9180 + dz);
                    }
                }
            }
        }
    }
}
