// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/** The client: its level, player, renderers, screen and connection to the (integrated) server. */
public class class_310 {
    private static class_310 instance;

    @Nullable
    public class_638 field_1687;
    public final class_761 field_1769;
    @Nullable
    public class_746 field_1724;
    public final GameRenderer field_1773;
    public final class_327 field_1772 = new class_327();
    @Nullable
    public class_437 field_1755;
    @Nullable
    private class_1297 field_1719;
    @Nullable
    private class_634 connection;
    public final int viewDistance;
    public int width = 854;
    public int height = 480;

    public class_310(int viewDistance) {
        instance = this;
        this.viewDistance = viewDistance;
        this.field_1769 = new class_761(this);
        this.field_1773 = new GameRenderer(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Nullable
    public class_1297 method_1560() {
        return this.field_1719;
    }

    /** Opens a screen (null closes the current one). */
    public void method_1507(@Nullable class_437 screen) {
        // Null only clears the screen here; Minecraft opens the title screen instead when no level
        // is loaded.
        this.field_1755 = screen;
        if (screen != null) {
            screen.init(this, this.width, this.height);
        }
    }

    /** Opens a connection; packets the client sends go to {@code toServer}. */
    public class_634 connect(Consumer<Object> toServer) {
        this.connection = new class_634(this, toServer);
        return this.connection;
    }

    /** The client now plays in {@code level} as {@code player}. */
    public void setLevel(class_638 level, class_746 player) {
        this.field_1724 = player;
        this.field_1719 = player;
        this.field_1687 = level;
        this.field_1769.method_3244(level);
    }

    /** Leaves the level and closes the connection. */
    public void disconnect() {
        this.field_1687 = null;
        this.field_1724 = null;
        this.field_1719 = null;
        this.connection = null;
        this.field_1769.method_3244(null);
    }

    /** One client tick and frame: returns how many render sections the frame rebuilt. */
    public int runTick() {
        if (this.field_1755 != null) {
            this.field_1755.method_25393();
        }
        if (this.field_1687 != null) {
            this.field_1687.tick();
        }
        if (this.connection != null) {
            this.connection.method_18784();
        }
        return this.field_1773.render();
    }
}
