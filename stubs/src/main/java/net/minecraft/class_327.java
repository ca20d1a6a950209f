// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** The font: text width in pixels, a fixed 6 a character. */
public class class_327 {
}
