/*
 * Declares one boolean method taking an int requirement, under a prefixed name.
 */
package net.alreren.dynamicheight.vertical.ext;

public interface ChunkSectionResizeExt {
    boolean dynamicheight$ensureSectionCapacity(int required);
}
