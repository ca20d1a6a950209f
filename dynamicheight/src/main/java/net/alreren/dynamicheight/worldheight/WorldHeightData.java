/*
 * Holds the single process-wide range as one immutable snapshot in a volatile field. A new range
 * replaces the whole snapshot, so a reader never sees minY from one range and maxY from another.
 */
package net.alreren.dynamicheight.worldheight;

/**
 * The world height range the client currently holds: vanilla's until the server sends one.
 */
public final class WorldHeightData {
    private static final Snapshot VANILLA = new Snapshot(-64, 320);
    private static volatile Snapshot current = VANILLA;

    private WorldHeightData() {
    }

    public static Snapshot currentSnapshot() {
        return current;
    }

    public static int currentMinY() {
        return current.minY();
    }

    public static int currentHeight() {
        return current.height();
    }

    /**
     * maxYExclusive is one past the top block, so -128 and 4096 give a height of 4224.
     */
    public static void applyServerRange(int minY, int maxYExclusive) {
        current = new Snapshot(minY, maxYExclusive);
    }

    public record Snapshot(int minY, int maxY) {
        public int height() {
            return this.maxY - this.minY;
        }
    }
}
