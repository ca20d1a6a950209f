/*
 * Replaces a running world's generator inside its chunk map. swapGenerator builds a new
 * randomState value from the new settings, a noise registry and a value read from the world. It
 * then uses that value to derive a new chunkGeneratorState from the new generator. Finally it
 * writes both, plus a rebuilt worldGenContext, into the chunk map through ChunkMapAccessor.
 */
package net.alreren.dynamicheight.util;

import net.minecraft.class_2378;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3754;
import net.minecraft.class_3898;
import net.minecraft.class_5216;
import net.minecraft.class_5284;
import net.minecraft.class_5455;
import net.minecraft.class_7059;
import net.minecraft.class_7138;
import net.minecraft.class_7869;
import net.minecraft.class_7924;
import net.minecraft.class_9312;
import net.alreren.dynamicheight.mixin.ChunkMapAccessor;

/**
 * Handles swapping the chunk generator for a running world.
 */
public final class ServerGeneratorReloader {

    private ServerGeneratorReloader() {}

    public static void swapGenerator(class_3218 world, class_3754 newGenerator, class_5284 newSettings) {
        class_3215 chunkSource = world.method_14178();
        class_3898 map = chunkSource.field_17254;
        // The cast goes through Object because the compiler cannot see that the mixin makes the
        // chunk map implement ChunkMapAccessor.
        ChunkMapAccessor access = (ChunkMapAccessor)(Object) map;
        class_5455 worldRegistries = world.method_30349();

        class_2378<class_5216.class_5487> noiseRegistry = worldRegistries.method_30530(class_7924.field_41244);
        class_7138 updatedNoise = class_7138.method_41556(
            newSettings,
            noiseRegistry,
            world.method_8412()
        );

        class_2378<class_7059> structureRegistry = worldRegistries.method_30530(class_7924.field_41248);
        class_7869 updatedState = newGenerator.method_46696(
            structureRegistry,
            updatedNoise,
            world.method_8412()
        );

        // Only the world and generator change; the other four context arguments are copied from
        // the current context.
        class_9312 currentContext = access.dynamicheight$getWorldGenContext();
        class_9312 newContext = new class_9312(
            world,
            newGenerator,
            currentContext.comp_2436(),
            currentContext.comp_2437(),
            currentContext.comp_2942(),
            currentContext.comp_3323()
        );

        access.dynamicheight$setWorldGenContext(newContext);
        access.dynamicheight$setRandomState(updatedNoise);
        access.dynamicheight$setChunkGeneratorState(updatedState);
    }
}
