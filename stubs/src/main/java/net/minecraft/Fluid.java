// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A fluid type with one state. */
public class Fluid {
    private final String name;
    private final class_3610 defaultState;

    public Fluid(String name, boolean empty, boolean randomTicks) {
        this.name = name;
        this.defaultState = new class_3610(this, empty, randomTicks);
    }

    public class_3610 method_15785() {
        return this.defaultState;
    }

    public String name() {
        return this.name;
    }
}
