// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Fluid state. */
public final class class_3610 {
    private final Fluid fluid;
    private final boolean empty;
    private final boolean randomTicks;

    class_3610(Fluid fluid, boolean empty, boolean randomTicks) {
        this.fluid = fluid;
        this.empty = empty;
        this.randomTicks = randomTicks;
    }

    public boolean method_15773() {
        return this.randomTicks;
    }

    @Override
    public String toString() {
        return "FluidState{" + this.fluid.name() + "}";
    }
}
