// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** The Create World screen. */
public class class_525 extends class_437 {
}
