// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** GuiEventListener: an element of a screen. */
public interface class_364 {
}
