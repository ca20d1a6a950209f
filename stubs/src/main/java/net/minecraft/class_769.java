// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** View area: a grid of render sections around the camera, wrapping in X and Z, the level's height in Y. */
public class class_769 {
    protected final class_761 field_4146;
    protected final class_1937 field_4151;
    protected int field_4149;
    protected int field_4148;
    protected int field_4147;
    private int field_45629;
    private class_4076 field_53952;
    public class_846.class_851[] field_4150;

    public class_769(class_846 dispatcher, class_1937 level, int viewDistance, class_761 levelRenderer) {
        this.field_4146 = levelRenderer;
        this.field_4151 = level;
        this.method_3325(viewDistance);
        this.method_3324(dispatcher);
        this.field_53952 = class_4076.method_18676(viewDistance + 1, 0, viewDistance + 1);
    }

    /** Sizes the grid: (2 * view distance + 1) sections across, the level's section count high. */
    protected void method_3325(int viewDistance) {
        int width = viewDistance * 2 + 1;
        this.field_4148 = width;
        this.field_4149 = this.field_4151.method_32890();
        this.field_4147 = width;
        this.field_45629 = viewDistance;
    }

    protected void method_3324(class_846 dispatcher) {
        this.field_4150 = new class_846.class_851[this.field_4148 * this.field_4149 * this.field_4147];
        for (int x = 0; x < this.field_4148; x++) {
            for (int y = 0; y < this.field_4149; y++) {
                for (int z = 0; z < this.field_4147; z++) {
                    int index = this.method_3327(x, y, z);
                    this.field_4150[index] = dispatcher.new class_851(index, class_4076.method_18685(x, y + this.field_4151.method_32891(), z));
                }
            }
        }
    }

    private int method_3327(int x, int y, int z) {
        return (z * this.field_4149 + y) * this.field_4148 + x;
    }

    /** Moves the grid so it is centred on the camera's section; slots that change position are reset. */
    public void method_3330(class_4076 camera) {
        for (int x = 0; x < this.field_4148; x++) {
            int minX = camera.method_18674() - this.field_45629;
            int sectionX = minX + Math.floorMod(x - minX, this.field_4148);
            for (int z = 0; z < this.field_4147; z++) {
                int minZ = camera.method_18687() - this.field_45629;
                int sectionZ = minZ + Math.floorMod(z - minZ, this.field_4147);
                for (int y = 0; y < this.field_4149; y++) {
                    int sectionY = this.field_4151.method_32891() + y;
                    class_846.class_851 section = this.field_4150[this.method_3327(x, y, z)];
                    long node = class_4076.method_18685(sectionX, sectionY, sectionZ);
                    if (section.method_62975() != node) {
                        section.method_62973(node);
                    }
                }
            }
        }
        this.field_53952 = camera;
        this.field_4146.method_62221().method_52817();
    }

    public void method_16040(int x, int y, int z, boolean playerChanged) {
        class_846.class_851 section = this.method_62964(x, y, z);
        if (section != null) {
            section.method_3654(playerChanged);
        }
    }

    @Nullable
    protected class_846.class_851 method_3323(class_2338 pos) {
        return this.method_62963(class_4076.method_18685(class_4076.method_18675(pos.method_10263()),
            class_4076.method_18675(pos.method_10264()), class_4076.method_18675(pos.method_10260())));
    }

    @Nullable
    protected class_846.class_851 method_62963(long node) {
        return this.method_62964(class_4076.method_18686(node), class_4076.method_18689(node), class_4076.method_18690(node));
    }

    @Nullable
    private class_846.class_851 method_62964(int x, int y, int z) {
        if (!this.method_62965(x, y, z)) {
            return null;
        }
        int gridY = y - this.field_4151.method_32891();
        return this.field_4150[this.method_3327(Math.floorMod(x, this.field_4148), gridY, Math.floorMod(z, this.field_4147))];
    }

    private boolean method_62965(int x, int y, int z) {
        if (y < this.field_4151.method_32891() || y > this.field_4151.method_31597()) {
            return false;
        }
        return x >= this.field_53952.method_18674() - this.field_45629 && x <= this.field_53952.method_18674() + this.field_45629
            && z >= this.field_53952.method_18687() - this.field_45629 && z <= this.field_53952.method_18687() + this.field_45629;
    }
}
