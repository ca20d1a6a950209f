/*
 * Gives other code a getter for MinecraftServer's private field_23784, typed as
 * class_32.class_5143, without reflection.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_32;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    @Accessor("field_23784")
    class_32.class_5143 dynamicheight$getStorageSource();
}
