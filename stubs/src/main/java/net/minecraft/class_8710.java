// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** A custom payload: a typed piece of data sent on a play connection. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** The payload type, named by its id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        /** The type's id. */
        public class_2960 id() {
            return this.comp_2242;
        }
    }
}
