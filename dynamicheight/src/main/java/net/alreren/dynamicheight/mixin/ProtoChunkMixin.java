/*
 * Replaces class_2839's block and fluid lookups with versions that return fixed states instead of
 * reading past the section array. Both follow the same order of checks. First, a Y for which
 * method_31601 is true yields class_2246.field_10243's default state for blocks, or
 * class_3612.field_15906's state for fluids. Next, a negative or too-large section index, a null
 * section, or a section for which method_38292 is true yields class_2246.field_10124's default
 * state, or the same fluid state. Otherwise the section is read at the low four bits of x, y and
 * z.
 */
package net.alreren.dynamicheight.mixin;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_3610;
import net.minecraft.class_3612;
import net.minecraft.class_5539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2839.class)
public abstract class ProtoChunkMixin {

    @Inject(method = "method_8320(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getBlockStateSafe(class_2338 pos, CallbackInfoReturnable<class_2680> cir) {
        int y = pos.method_10264();

        // The cast relies on class_2839 being a class_5539 at runtime. method_31601 and
        // method_31602 then use this chunk's own height range.
        class_5539 heightAccessor = (class_5539) (Object) this;
        if (heightAccessor.method_31601(y)) {
            cir.setReturnValue(class_2246.field_10243.method_9564());
            return;
        }

        int sectionIndex = heightAccessor.method_31602(y);
        if (sectionIndex < 0) {
            cir.setReturnValue(class_2246.field_10124.method_9564());
            return;
        }

        class_2826[] sections = ((class_2839) (Object) this).method_12006();
        // Guards both ends of the array. For example, an index of 30 on a 24-entry array is
        // treated as a missing section rather than throwing.
        class_2826 section = sectionIndex < sections.length ? sections[sectionIndex] : null;
        if (section == null || section.method_38292()) {
            cir.setReturnValue(class_2246.field_10124.method_9564());
            return;
        }

        // Masking with 0xF gives the local coordinate inside the 16-wide section, negatives
        // included: y -1 becomes 15.
        cir.setReturnValue(section.method_12254(
                pos.method_10263() & 0xF,
                y & 0xF,
                pos.method_10260() & 0xF
        ));
    }

    @Inject(method = "method_8316(Lnet/minecraft/class_2338;)Lnet/minecraft/class_3610;", at = @At("HEAD"), cancellable = true)
    private void dynamicheight$getFluidStateSafe(class_2338 pos, CallbackInfoReturnable<class_3610> cir) {
        int y = pos.method_10264();

        class_5539 heightAccessor = (class_5539) (Object) this;
        // Unlike the block path, every fallback here, including this one, returns the same fluid
        // state.
        if (heightAccessor.method_31601(y)) {
            cir.setReturnValue(class_3612.field_15906.method_15785());
            return;
        }

        int sectionIndex = heightAccessor.method_31602(y);
        if (sectionIndex < 0) {
            cir.setReturnValue(class_3612.field_15906.method_15785());
            return;
        }

        class_2826[] sections = ((class_2839) (Object) this).method_12006();
        class_2826 section = sectionIndex < sections.length ? sections[sectionIndex] : null;
        if (section == null || section.method_38292()) {
            cir.setReturnValue(class_3612.field_15906.method_15785());
            return;
        }

        cir.setReturnValue(section.method_12255(
                pos.method_10263() & 0xF,
                y & 0xF,
                pos.method_10260() & 0xF
        ));
    }
}
