// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.nio.file.Path;

/** Level storage: where worlds live on disk. */
public class class_32 {
    private final Path baseDir;

    public class_32(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** An open world folder. */
    public static class class_5143 {
        private final Path levelDirectory;

        public class_5143(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path levelDirectory() {
            return this.levelDirectory;
        }

        /** The folder of a dimension: the world root for the overworld, else dimensions/&lt;ns&gt;/&lt;path&gt;. */
        public Path method_27424(class_5321<class_1937> dimension) {
            // Unlike Minecraft, the Nether and End get no DIM-1 or DIM1 folder.
            if (dimension.equals(class_1937.field_25179)) {
                return this.levelDirectory;
            }
            class_2960 id = dimension.method_29177();
            return this.levelDirectory.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832());
        }

        /** A file or folder of the world, relative to its root. */
        public Path method_27010(class_5218 resource) {
            return this.levelDirectory.resolve(resource.method_27423()).normalize();
        }
    }
}
