// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Block state. */
public final class class_2680 {
    private final Block block;
    private final int id;
    private final boolean air;
    private final boolean opaque;
    private final boolean randomTicks;
    private final class_3610 fluidState;

    class_2680(Block block, int id, boolean air, boolean opaque, boolean randomTicks, class_3610 fluidState) {
        this.block = block;
        this.id = id;
        this.air = air;
        this.opaque = opaque;
        this.randomTicks = randomTicks;
        this.fluidState = fluidState;
    }

    public Block method_26204() {
        return this.block;
    }

    public boolean method_27852(Block block) {
        return this.block == block;
    }

    public boolean method_26215() {
        return this.air;
    }

    /** Light the block stops: 15 for an opaque block, 0 otherwise. */
    public int method_26193() {
        // Minecraft's block states can stop any amount of light from 0 to 15 (water and leaves
        // stop 1); this stub only gives 0 or 15.
        return this.opaque ? 15 : 0;
    }

    public boolean method_26229() {
        return this.randomTicks;
    }

    public class_3610 method_26227() {
        return this.fluidState;
    }

    int id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "Block{" + this.block.name() + "}";
    }
}
