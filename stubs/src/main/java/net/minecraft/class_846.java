// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** Section render dispatcher: queues dirty render sections and rebuilds them from the level's blocks. */
public class class_846 {
    private final Deque<class_851> queue = new ArrayDeque<>();
    public long compiledTotal;

    public void schedule(class_851 section) {
        if (!section.queued) {
            section.queued = true;
            this.queue.add(section);
        }
    }

    /** Runs the queued rebuilds; returns how many were built. */
    public int runTasks(class_638 level) {
        int built = 0;
        while (!this.queue.isEmpty()) {
            class_851 section = this.queue.poll();
            if (section.queued) {
                section.queued = false;
                // Builds on the calling thread, unlike Minecraft, which compiles sections on
                // worker threads.
                if (section.compile(level)) {
                    built++;
                }
            }
        }
        this.compiledTotal += built;
        return built;
    }

    /** Render section: a grid slot of the view area, placed at a section position (its node). */
    public class class_851 {
        public final int index;
        private long sectionNode;
        private class_2338 origin;
        private boolean dirty = true;
        private boolean playerChanged;
        private boolean queued;
        /** null until built, then whether the section holds any block. */
        private Boolean hasBlocks;

        public class_851(int index, long sectionNode) {
            this.index = index;
            this.method_62973(sectionNode);
        }

        public long method_62975() {
            return this.sectionNode;
        }

        public void method_62973(long sectionNode) {
            this.method_3675();
            this.sectionNode = sectionNode;
            this.origin = new class_2338(class_4076.method_18686(sectionNode) << 4,
                class_4076.method_18689(sectionNode) << 4, class_4076.method_18690(sectionNode) << 4);
        }

        public void method_3654(boolean playerChanged) {
            boolean wasDirty = this.dirty;
            this.dirty = true;
            this.playerChanged = playerChanged | (wasDirty && this.playerChanged);
        }

        public boolean method_3672() {
            return this.dirty;
        }

        public Boolean hasBlocks() {
            return this.hasBlocks;
        }

        /** Cancels a queued rebuild. */
        private void method_3663() {
            this.queued = false;
        }

        /** Drops the built state; the section must be built again. */
        private void method_3675() {
            this.method_3663();
            this.hasBlocks = null;
            this.dirty = true;
        }

        private boolean compile(class_638 level) {
            class_2818 chunk = level.method_2935().getChunk(class_4076.method_18686(this.sectionNode), class_4076.method_18690(this.sectionNode));
            if (chunk == null) {
                return false;
            }
            int index = level.method_31603(class_4076.method_18689(this.sectionNode));
            class_2826 section = index >= 0 && index < chunk.method_12006().length ? chunk.method_38259(index) : null;
            this.hasBlocks = section != null && !section.method_38292();
            this.dirty = false;
            this.playerChanged = false;
            return true;
        }
    }
}
