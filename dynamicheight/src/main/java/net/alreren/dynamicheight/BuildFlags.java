/*
 * Defines only DEV_BUILD, a compile-time constant set to false; the class cannot be instantiated.
 */
package net.alreren.dynamicheight;

/**
 * Build-wide feature toggles.
 */
public final class BuildFlags {
    public static final boolean DEV_BUILD = false;

    private BuildFlags() {
    }
}
