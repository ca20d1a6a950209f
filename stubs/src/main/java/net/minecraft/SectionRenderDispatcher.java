// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** The level renderer's section graph: which render sections of the view area are drawn. */
public class SectionRenderDispatcher {
    private class_769 viewArea;
    private boolean needsFullUpdate = true;
    private final LongSet readyChunks = new LongOpenHashSet();
    private final List<class_846.class_851> visible = new ArrayList<>();

    /** A new view area: the graph starts over. */
    public void method_52826(class_769 viewArea) {
        this.viewArea = viewArea;
        this.visible.clear();
        this.needsFullUpdate = true;
    }

    /** The camera moved or sections changed: rebuild the graph next frame. */
    public void method_52817() {
        this.needsFullUpdate = true;
    }

    public void onChunkReadyToRender(class_1923 pos) {
        this.readyChunks.add(pos.method_8324());
        this.needsFullUpdate = true;
    }

    public void onChunkForgotten(class_1923 pos) {
        this.readyChunks.remove(pos.method_8324());
        this.needsFullUpdate = true;
    }

    public void onSectionBecomingNonEmpty(long sectionNode) {
        this.needsFullUpdate = true;
    }

    public List<class_846.class_851> visibleSections() {
        if (this.needsFullUpdate && this.viewArea != null) {
            this.visible.clear();
            for (class_846.class_851 section : this.viewArea.field_4150) {
                long node = section == null ? 0L : section.method_62975();
                // Every section of a ready chunk counts as visible, unlike Minecraft, which also
                // culls by occlusion.
                if (section != null && this.readyChunks.contains(class_1923.method_8331(class_4076.method_18686(node), class_4076.method_18690(node)))) {
                    this.visible.add(section);
                }
            }
            this.needsFullUpdate = false;
        }
        return this.visible;
    }
}
