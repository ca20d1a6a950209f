// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A block type with one state; every state gets a global id in creation order (network and disk form). */
public class Block {
    private static final List<class_2680> STATES_BY_ID = new ArrayList<>();

    private final String name;
    private final class_2680 defaultState;

    /**
     * @param air         the block is air (counts as empty in a section)
     * @param opaque      the block stops sky light
     * @param randomTicks the block takes random ticks
     * @param fluid       the fluid the block holds
     */
    public Block(String name, boolean air, boolean opaque, boolean randomTicks, Fluid fluid) {
        this.name = name;
        synchronized (STATES_BY_ID) {
            this.defaultState = new class_2680(this, STATES_BY_ID.size(), air, opaque, randomTicks, fluid.method_15785());
            STATES_BY_ID.add(this.defaultState);
        }
    }

    public class_2680 method_9564() {
        return this.defaultState;
    }

    public String name() {
        return this.name;
    }

    /** The global id of a state. */
    public static int method_9507(class_2680 state) {
        return state.id();
    }

    /** The state with a global id; air for an unknown id. */
    public static class_2680 method_9531(int id) {
        synchronized (STATES_BY_ID) {
            return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : class_2246.field_10124.method_9564();
        }
    }

    @Override
    public String toString() {
        return "Block{" + this.name + "}";
    }
}
