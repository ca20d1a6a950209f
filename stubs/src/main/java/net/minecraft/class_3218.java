// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

/** A level on the server: its players, chunk source and ticking. */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final ServerChunkCache chunkSource;
    private final Random random = new Random();
    /** Random ticks per section per tick (the randomTickSpeed game rule). */
    public int randomTickSpeed = 3;
    /** Random tick counters: sections ticked, positions picked, and picked blocks that tick randomly. */
    public long randomTickSections;
    public long randomTickPositions;
    public long randomTickedBlocks;
    /** Lowest and highest block Y a random tick picked during the last tick (MAX/MIN_VALUE when none). */
    public int lastRandomTickMinY = Integer.MAX_VALUE;
    public int lastRandomTickMaxY = Integer.MIN_VALUE;

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension, class_6880<class_2874> dimensionType,
            RegistryAccess registries, class_2794 generator, Path dimensionFolder) {
        super(dimension, dimensionType, registries, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator, dimensionFolder);
    }

    public List<class_3222> method_18456() {
        return this.players;
    }

    public MinecraftServer method_8503() {
        return this.server;
    }

    public ServerChunkCache method_14178() {
        return this.chunkSource;
    }

    /** Ticks the level: game time, then the chunk source (random ticks, chunk map). */
    public void method_18765(BooleanSupplier hasTimeLeft) {
        this.gameTime++;
        this.lastRandomTickMinY = Integer.MAX_VALUE;
        this.lastRandomTickMaxY = Integer.MIN_VALUE;
        this.chunkSource.tick();
    }

    /** Random ticks of one chunk: {@code randomTickSpeed} random blocks in each randomly ticking section. */
    public void method_18203(class_2818 chunk, int randomTickSpeed) {
        if (randomTickSpeed > 0) {
            class_2826[] sections = chunk.method_12006();
            for (int i = 0; i < sections.length; i++) {
                class_2826 section = sections[i];
                if (section.method_12262()) {
                    int minY = class_4076.method_18688(chunk.method_31604(i));
                    this.randomTickSections++;
                    for (int k = 0; k < randomTickSpeed; k++) {
                        int x = this.random.nextInt(16);
                        int y = this.random.nextInt(16);
                        int z = this.random.nextInt(16);
                        this.randomTickPositions++;
                        this.lastRandomTickMinY = Math.min(this.lastRandomTickMinY, minY + y);
                        this.lastRandomTickMaxY = Math.max(this.lastRandomTickMaxY, minY + y);
                        // Picked blocks are only counted; Minecraft runs their random tick, and
                        // random ticks of fluids too.
                        class_2680 state = section.method_12254(x, y, z);
                        if (state.method_26229()) {
                            this.randomTickedBlocks++;
                        }
                    }
                }
            }
        }
    }

    /** A player enters this level. */
    public void addPlayer(class_3222 player) {
        this.players.add(player);
    }

    /** A player leaves this level. */
    public void removePlayer(class_3222 player) {
        this.players.remove(player);
        this.chunkSource.field_17254.removePlayer(player);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + method_27983().method_29177() + "]";
    }
}
