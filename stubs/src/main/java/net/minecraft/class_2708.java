// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Player position: the server moves the client's player. */
public record class_2708(double x, double y, double z) {
}
