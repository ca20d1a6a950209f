/*
 * Generates Mixin setters so other code can overwrite the minY, height and logicalHeight fields of
 * class_2874 instances at runtime.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2874;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2874.class)
public interface DimensionTypeAccessor {

    @Accessor("minY")
    @Mutable
    void dynamicheight$setMinY(int minY);

    @Accessor("height")
    @Mutable
    void dynamicheight$setHeight(int height);

    @Accessor("logicalHeight")
    @Mutable
    void dynamicheight$setLogicalHeight(int logicalHeight);
}
