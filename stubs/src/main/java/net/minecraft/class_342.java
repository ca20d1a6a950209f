// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.Consumer;

/** An edit box: its text, and a listener told of each change. */
public class class_342 implements class_364, class_6379 {
    public final int x;
    public final int y;
    public final class_2561 message;
    private String text = "";
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public String method_1882() {
        return this.text;
    }

    /** Sets the text, as typing it would, and tells the listener. */
    public void method_1852(String text) {
        // Minecraft also cuts the text to its length limit, 32 by default.
        if (!text.equals(this.text)) {
            this.text = text;
            if (this.changedListener != null) {
                this.changedListener.accept(text);
            }
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }
}
