/*
 * Adds two integer text fields to one screen type when that screen is initialised, and feeds each
 * edit into WorldHeightSettings, which clamps and rounds the value. Each field starts at the
 * current selection, so WorldHeightSettings.initializeDefaults must run before the screen opens,
 * or selectedRange() returns null here. Fields sit at x 20 and y 45 or 95, each 80 by 20.
 */
package net.alreren.dynamicheight.client;

import java.util.function.IntConsumer;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_525;
import net.alreren.dynamicheight.mixin.ScreenInvoker;

/**
 * Adds the min and max height fields to the Create World screen.
 */
public final class WorldHeightScreenHooks {

    private WorldHeightScreenHooks() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register(WorldHeightScreenHooks::onScreenInit);
    }

    private static void onScreenInit(class_310 client, class_437 screen, int width, int height) {
        // AFTER_INIT fires for every screen; all except class_525 are left untouched.
        if (!(screen instanceof class_525)) {
            return;
        }

        // The cast relies on ScreenInvoker being mixed into the screen class.
        ScreenInvoker invoker = (ScreenInvoker) screen;
        invoker.dynamicheight$addRenderableWidget(
                createField(client, 45, "Height Min", WorldHeightSettings.selectedRange().minY(), WorldHeightSettings::setMinY));
        invoker.dynamicheight$addRenderableWidget(
                createField(client, 95, "Height Max", WorldHeightSettings.selectedRange().maxY(), WorldHeightSettings::setMaxY));
    }

    private static class_342 createField(class_310 client, int y, String label, int value, IntConsumer setter) {
        class_342 field = new class_342(client.field_1772, 20, y, 80, 20, class_2561.method_43470(label));
        field.method_1852(Integer.toString(value));
        // The responder runs on each text change, so typing "-128" sends -1, -12 and then -128,
        // each clamped in turn, while "-" alone fails to parse and is skipped.
        field.method_1863(text -> {
            try {
                setter.accept(Integer.parseInt(text.trim()));
            } catch (NumberFormatException ignored) {
                // not a number: keep the previous value
            }
        });
        return field;
    }
}
