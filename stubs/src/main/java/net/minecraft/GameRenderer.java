// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Game renderer: sets the camera up and has the level renderer prepare a frame. */
public class GameRenderer {
    private final class_310 minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    public Camera method_19418() {
        return this.mainCamera;
    }

    /** One frame: returns how many render sections were rebuilt. */
    public int render() {
        class_1297 entity = this.minecraft.method_1560();
        if (entity == null || this.minecraft.field_1687 == null) {
            return 0;
        }
        this.mainCamera.setup(entity);
        return this.minecraft.field_1769.setupRender(this.mainCamera);
    }
}
