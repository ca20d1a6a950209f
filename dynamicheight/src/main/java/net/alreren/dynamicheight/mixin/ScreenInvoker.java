/*
 * Exposes class_437's method_37063 through a generic invoker. It accepts any widget that is both a
 * class_364 and a class_6379 and returns it as the same type.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_6379;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_437.class)
public interface ScreenInvoker {

    @Invoker("method_37063")
    <T extends class_364 & class_6379> T dynamicheight$addRenderableWidget(T widget);
}
