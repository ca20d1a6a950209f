// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * Light section storage: light data per section (keys are class_4076 packed section positions). Writes go to the
 * updating map; method_15530 publishes it as the visible map.
 */
public class class_3560<M> {
    protected final class_5539 level;
    protected final Long2ObjectOpenHashMap<M> updatingSectionData = new Long2ObjectOpenHashMap<>();
    protected Long2ObjectOpenHashMap<M> visibleSectionData = new Long2ObjectOpenHashMap<>();
    protected final LongOpenHashSet changedSections = new LongOpenHashSet();

    public class_3560(class_5539 level) {
        this.level = level;
    }

    public void storeSection(long sectionPos, M data) {
        this.updatingSectionData.put(sectionPos, data);
        this.changedSections.add(sectionPos);
    }

    public void removeSection(long sectionPos) {
        if (this.updatingSectionData.remove(sectionPos) != null) {
            this.changedSections.add(sectionPos);
        }
    }

    public Long2ObjectOpenHashMap<M> visibleSections() {
        return this.visibleSectionData;
    }

    /** Publishes the updating data if a section changed. */
    protected void method_15530() {
        if (!this.changedSections.isEmpty()) {
            this.visibleSectionData = new Long2ObjectOpenHashMap<>(this.updatingSectionData);
            this.changedSections.clear();
        }
    }

    /** Runs the pending light updates' bookkeeping: publishes the changed sections. */
    public void runUpdates() {
        method_15530();
    }
}
