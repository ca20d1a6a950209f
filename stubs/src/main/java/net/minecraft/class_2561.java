// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A text component: plain text only. */
public record class_2561(String text) {
    /**
     * Only the string is kept, unlike Minecraft's styled text.
     */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }
}
