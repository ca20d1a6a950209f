/*
 * Generated invokers let other code call class_846.class_851's method_3663 and method_3675
 * directly, whatever their access level.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_846.class_851.class)
public interface RenderSectionAccessor {

    @Invoker("method_3663")
    void dynamicheight$invokeCancelTasks();

    @Invoker("method_3675")
    void dynamicheight$invokeReset();
}
