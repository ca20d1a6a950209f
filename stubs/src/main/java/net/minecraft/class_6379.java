// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** NarratableEntry: an element a screen narrates. */
public interface class_6379 {
}
