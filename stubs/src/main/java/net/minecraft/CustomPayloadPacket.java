// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/**
 * A mod payload on the wire: its type id and the bytes its codec wrote.
 */
public record CustomPayloadPacket(class_2960 id, byte[] data) {
}
