/*
 * Declares two prefixed getters for a window's minimum and maximum section Y.
 */
package net.alreren.dynamicheight.vertical.ext;

public interface ViewAreaWindowExt {

    int dynamicheight$getWindowMinSectionY();

    int dynamicheight$getWindowMaxSectionY();
}
