// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/** Screen: a size and the widgets added to it. */
public abstract class class_437 {
    public final List<class_364> children = new ArrayList<>();
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;

    /** Opens the screen at the given size: the widgets are built again, then Fabric's AFTER_INIT fires. */
    public void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.children.clear();
        this.method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** The screen's own widgets. */
    protected void method_25426() {
    }

    /** Ticks an open screen. */
    public void method_25393() {
    }

    protected <T extends class_364 & class_6379> T method_37063(T widget) {
        this.children.add(widget);
        return widget;
    }
}
