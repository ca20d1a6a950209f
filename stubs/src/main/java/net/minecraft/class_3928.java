// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.function.BooleanSupplier;

/** Level loading screen: shown until the new level is ready, then closed. */
public class class_3928 extends class_437 {
    private final BooleanSupplier levelReceived;
    public final class_9678 reason;

    public class_3928(BooleanSupplier levelReceived, class_9678 reason) {
        this.levelReceived = levelReceived;
        this.reason = reason;
    }

    @Override
    public void method_25393() {
        // Minecraft also closes this screen after a timeout.
        if (this.levelReceived.getAsBoolean()) {
            this.field_22787.method_1507(null);
        }
    }

    /** Why the level is being loaded. */
    public enum class_9678 {
        field_51480, // nether portal
        field_51481, // end portal
        field_51482  // other
    }
}
