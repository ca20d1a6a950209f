// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Sends chunks to a player. */
public class class_8608 {
    private class_8608() {
    }

    /** Sends {@code chunk} with its light to the player of {@code handler}. */
    public static void method_52388(class_3244 handler, class_3218 level, class_2818 chunk) {
        handler.method_14364(new class_2672(chunk, level.method_14178().method_12130(), null, null));
    }
}
