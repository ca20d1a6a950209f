// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Level height accessor: the vertical range, and section indices derived from it. */
public interface class_5539 {
    /** Lowest block Y. */
    int method_31607();

    /** Height in blocks. */
    int method_31605();

    /** One above the highest block Y. */
    default int method_31600() {
        return method_31607() + method_31605();
    }

    /** Number of sections. */
    default int method_32890() {
        return method_31597() - method_32891() + 1;
    }

    /** Lowest section Y. */
    default int method_32891() {
        return class_4076.method_18675(method_31607());
    }

    /** Highest section Y (inclusive). */
    default int method_31597() {
        return class_4076.method_18675(method_31600() - 1);
    }

    default boolean method_31601(int blockY) {
        return blockY < method_31607() || blockY >= method_31600();
    }

    /** Section index of a block Y. */
    default int method_31602(int blockY) {
        return method_31603(class_4076.method_18675(blockY));
    }

    /** Section index of a section Y. */
    default int method_31603(int sectionY) {
        return sectionY - method_32891();
    }

    /** Section Y of a section index. */
    default int method_31604(int sectionIndex) {
        return sectionIndex + method_32891();
    }
}
