// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Local player: the client's own player entity. */
public class class_746 extends class_1297 {
    public class_746(class_638 level) {
        super(level);
    }
}
