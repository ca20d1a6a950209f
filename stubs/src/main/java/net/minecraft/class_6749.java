// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Blending data of a chunk next to old terrain; carries nothing here. */
public final class class_6749 {
}
