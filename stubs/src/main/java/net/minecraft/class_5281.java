// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** World-generation view of a level: gives the chunks around the one being generated. */
@FunctionalInterface
public interface class_5281 {
    /** The chunk at chunk coordinates x, z, or null if it is not there. */
    class_2791 method_8392(int chunkX, int chunkZ);
}
