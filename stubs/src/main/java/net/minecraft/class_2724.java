// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Respawn: the level the player (re)appears in, its dimension type as synced to the client, the position. */
public record class_2724(class_5321<class_1937> dimension, class_2874 dimensionType, double x, double y, double z) {
}
