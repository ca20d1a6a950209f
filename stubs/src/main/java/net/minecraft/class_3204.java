// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

/** Distance manager: which players are in which chunk. */
public class class_3204 {
    /** Players per chunk (packed chunk pos). */
    private final Long2ObjectMap<ObjectSet<class_3222>> field_17453 = new Long2ObjectOpenHashMap<>();

    /** A player is now in section {@code pos}. */
    public void method_14048(class_4076 pos, class_3222 player) {
        long chunk = pos.method_18692().method_8324();
        this.field_17453.computeIfAbsent(chunk, key -> new ObjectOpenHashSet<>()).add(player);
    }

    /** A player left section {@code pos}. */
    public void method_14051(class_4076 pos, class_3222 player) {
        long chunk = pos.method_18692().method_8324();
        ObjectSet<class_3222> players = this.field_17453.get(chunk);
        players.remove(player);
        if (players.isEmpty()) {
            this.field_17453.remove(chunk);
        }
    }
}
