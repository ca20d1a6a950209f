/*
 * Gives code outside the mixin target read and write access to its worldGenContext field, and
 * write access to its randomState and chunkGeneratorState fields, by casting the target object to
 * this interface.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_3898;
import net.minecraft.class_7138;
import net.minecraft.class_7869;
import net.minecraft.class_9312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for ChunkMap's internal fields.
 */
@Mixin(class_3898.class)
public interface ChunkMapAccessor {

    @Accessor("worldGenContext")
    class_9312 dynamicheight$getWorldGenContext();

    @Mutable
    @Accessor("worldGenContext")
    void dynamicheight$setWorldGenContext(class_9312 value);

    @Mutable
    @Accessor("randomState")
    void dynamicheight$setRandomState(class_7138 value);

    @Mutable
    @Accessor("chunkGeneratorState")
    void dynamicheight$setChunkGeneratorState(class_7869 value);
}
