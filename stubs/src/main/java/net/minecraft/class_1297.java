// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Entity: a level and a position. */
public class class_1297 {
    private final class_1937 level;
    private double x;
    private double y;
    private double z;

    public class_1297(class_1937 level) {
        this.level = level;
    }

    public class_1937 method_73183() {
        return this.level;
    }

    /**
     * Only stores the three coordinates, while Minecraft's setPosition also refreshes the entity's
     * block position, chunk position and bounding box.
     */
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23318() {
        return this.y;
    }

    public int method_31477() {
        return (int) Math.floor(this.x);
    }

    public int method_31478() {
        return (int) Math.floor(this.y);
    }

    public int method_31479() {
        return (int) Math.floor(this.z);
    }

    public class_243 method_19538() {
        return new class_243(this.x, this.y, this.z);
    }
}
