/*
 * Mixin accessor interface that exposes MinecraftServer's private storageSource field, the level
 * storage access, through a generated getter method.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess dynamicheight$getStorageSource();
}
