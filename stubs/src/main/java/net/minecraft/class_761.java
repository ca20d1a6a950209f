// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Level renderer: owns the view area, marks render sections dirty and rebuilds them each frame. */
public class class_761 {
    private final class_310 field_4088;
    private final class_846 field_4114 = new class_846();
    private final SectionRenderDispatcher sectionGraph = new SectionRenderDispatcher();
    @Nullable
    private class_638 field_4085;
    @Nullable
    private class_769 field_4112;
    private int lastCameraSectionX = Integer.MIN_VALUE;
    private int lastCameraSectionY = Integer.MIN_VALUE;
    private int lastCameraSectionZ = Integer.MIN_VALUE;

    public class_761(class_310 minecraft) {
        this.field_4088 = minecraft;
    }

    public void method_3244(@Nullable class_638 level) {
        this.field_4085 = level;
        if (level != null) {
            this.method_3279();
        } else {
            this.field_4112 = null;
            this.sectionGraph.method_52826(null);
        }
    }

    /** Reloads everything: a new view area for the current level, placed at the camera. */
    public void method_3279() {
        if (this.field_4085 == null) {
            return;
        }
        this.field_4112 = new class_769(this.field_4114, this.field_4085, this.field_4088.viewDistance, this);
        this.sectionGraph.method_52826(this.field_4112);
        this.lastCameraSectionX = this.lastCameraSectionY = this.lastCameraSectionZ = Integer.MIN_VALUE;
        class_1297 camera = this.field_4088.method_1560();
        if (camera != null) {
            this.field_4112.method_3330(class_4076.method_18676(class_4076.method_18675(camera.method_31477()),
                class_4076.method_18675(camera.method_31478()), class_4076.method_18675(camera.method_31479())));
        }
    }

    public SectionRenderDispatcher method_62221() {
        return this.sectionGraph;
    }

    public class_846 dispatcher() {
        return this.field_4114;
    }

    public void method_8571(int x, int y, int z) {
        this.method_3295(x, y, z, false);
    }

    private void method_3295(int x, int y, int z, boolean reRenderOnMainThread) {
        if (this.field_4112 != null) {
            this.field_4112.method_16040(x, y, z, reRenderOnMainThread);
        }
    }

    public void method_18145(int x, int y, int z) {
        this.method_62219(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
    }

    public void method_62219(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    this.method_8571(x, y, z);
                }
            }
        }
    }

    /** A block changed: its section and the sections it touches are rebuilt. */
    public void method_8570(class_2338 pos) {
        int x = pos.method_10263();
        int y = pos.method_10264();
        int z = pos.method_10260();
        for (int sz = class_4076.method_18675(z - 1); sz <= class_4076.method_18675(z + 1); sz++) {
            for (int sx = class_4076.method_18675(x - 1); sx <= class_4076.method_18675(x + 1); sx++) {
                for (int sy = class_4076.method_18675(y - 1); sy <= class_4076.method_18675(y + 1); sy++) {
                    // This always passes false; Minecraft's blockChanged also takes the old and
                    // new block states and the update flags, and asks for a main-thread rebuild
                    // when the flags call for it.
                    this.method_3295(sx, sy, sz, false);
                }
            }
        }
    }

    public void method_62908(long sectionNode) {
        this.sectionGraph.onSectionBecomingNonEmpty(sectionNode);
    }

    public void method_65201(class_1923 chunkPos) {
        this.sectionGraph.onChunkReadyToRender(chunkPos);
    }

    /** Prepares a frame: follows the camera, then rebuilds the dirty sections that are drawn. */
    public int setupRender(Camera camera) {
        class_243 pos = camera.method_71156();
        if (this.field_4112 == null || this.field_4085 == null || pos == null) {
            return 0;
        }
        int x = class_4076.method_42615(pos.field_1352);
        int y = class_4076.method_42615(pos.field_1351);
        int z = class_4076.method_42615(pos.field_1350);
        if (x != this.lastCameraSectionX || y != this.lastCameraSectionY || z != this.lastCameraSectionZ) {
            this.lastCameraSectionX = x;
            this.lastCameraSectionY = y;
            this.lastCameraSectionZ = z;
            this.field_4112.method_3330(class_4076.method_18676(x, y, z));
        }
        for (class_846.class_851 section : this.sectionGraph.visibleSections()) {
            if (section.method_3672()) {
                this.field_4114.schedule(section);
            }
        }
        return this.field_4114.runTasks(this.field_4085);
    }

    @Nullable
    public class_769 viewArea() {
        return this.field_4112;
    }
}
