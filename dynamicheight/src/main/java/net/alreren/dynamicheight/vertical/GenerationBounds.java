/*
 * Records the Y range a world generates over as minY plus height, with maxYExclusive as their sum;
 * for example, minY -64 and height 384 give 320.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_5539;

public record GenerationBounds(int minY, int height) {
    public static GenerationBounds from(class_5539 world) {
        // Server worlds take both values from method_14178().method_12129() rather than from the
        // world itself, while any other class_5539 falls back to its own method_31607 and
        // method_31605.
        if (world instanceof class_3218 serverWorld) {
            class_2794 generator = serverWorld.method_14178().method_12129();
            return new GenerationBounds(generator.method_33730(), generator.method_12104());
        }

        return new GenerationBounds(world.method_31607(), world.method_31605());
    }

    public int maxYExclusive() {
        return this.minY + this.height;
    }
}
