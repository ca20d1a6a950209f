// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Camera: follows an entity; its position is null until set up once. */
public class Camera {
    private class_243 position;

    public void setup(class_1297 entity) {
        this.position = entity.method_19538();
    }

    public class_243 method_71156() {
        return this.position;
    }
}
