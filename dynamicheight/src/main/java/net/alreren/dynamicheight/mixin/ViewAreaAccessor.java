/*
 * Generated invokers reach two class_769 lookups: method_3323 by class_2338 position and
 * method_62963 by long index.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2338;
import net.minecraft.class_769;
import net.minecraft.class_846;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_769.class)
public interface ViewAreaAccessor {

    /**
     * Marked nullable, so callers must handle a missing section for the given position.
     */
    @Invoker("method_3323")
    @Nullable
    class_846.class_851 dynamicheight$invokeGetRenderSectionAt(class_2338 pos);

    /**
     * The long is passed through unchanged, and the result may also be null.
     */
    @Invoker("method_62963")
    @Nullable
    class_846.class_851 dynamicheight$invokeGetRenderSection(long index);
}
