/*
 * A fixed-value class_5539: method_31607 returns minBuildHeight and method_31605 returns height,
 * both set once at construction.
 */
package net.alreren.dynamicheight.vertical;

import net.minecraft.class_5539;

public record FixedHeightAccessor(int minBuildHeight, int height) implements class_5539 {

    @Override
    public int method_31607() {
        return this.minBuildHeight;
    }

    @Override
    public int method_31605() {
        return this.height;
    }
}
