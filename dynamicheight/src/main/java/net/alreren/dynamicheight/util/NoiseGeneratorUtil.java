package net.alreren.dynamicheight.util;

import java.util.Map;

import net.minecraft.class_3754;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_6880;

/**
 * Utility for stretching the noise settings to match new world height bounds.
 */
public final class NoiseGeneratorUtil {

    private NoiseGeneratorUtil() {}

    /**
     * Creates equivalent noise settings with an updated Y range.
     */
    public static class_5284 stretch(class_5284 base, int minY, int height) {
        class_5309 noiseSettings = base.comp_474();
        // Map keys must equal the record component names exactly. Only minY and height change;
        // other components come from the existing settings.
        class_5309 cloned = RecordReflection.cloneRecordWith(
            noiseSettings,
            Map.of("minY", minY, "height", height)
        );
        // The outer settings record is rebuilt as well, so the new noise settings are reachable
        // through it.
        return RecordReflection.cloneRecordWith(
            base,
            Map.of("noiseSettings", cloned)
        );
    }

    public static class_3754 recreate(class_3754 template, class_5284 targetSettings) {
        var biomeSource = template.method_12098();
        // The new settings are wrapped directly in a holder. The biome source is reused, so only
        // the height bounds differ.
        class_6880<class_5284> dimensionHolder = class_6880.method_40223(targetSettings);
        return new class_3754(biomeSource, dimensionHolder);
    }
}
