// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Level light engine: knows which sections hold blocks (light is only propagated there). */
public class class_3568 {
    private final LongSet nonEmptySections = new LongOpenHashSet();

    public void method_15551(class_4076 section, boolean isEmpty) {
        long key = class_4076.method_18685(section.method_18674(), section.method_18683(), section.method_18687());
        if (isEmpty) {
            this.nonEmptySections.remove(key);
        } else {
            this.nonEmptySections.add(key);
        }
    }
}
