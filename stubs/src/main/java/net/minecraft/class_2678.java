// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Login (join game): the level the player joins, its dimension type as synced to the client, the spawn position. */
public record class_2678(class_5321<class_1937> dimension, class_2874 dimensionType, double x, double y, double z) {
}
