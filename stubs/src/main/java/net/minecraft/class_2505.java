// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

import java.io.IOException;

/** NBT size accounter: limits how many bytes a read may take. */
public final class class_2505 {
    /**
     * No depth tracking here, unlike Minecraft's accounter.
     */
    private final long quota;
    private long usage;

    public class_2505(long quota) {
        this.quota = quota;
    }

    /** No limit. */
    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }

    /** Counts {@code bytes} more; fails past the quota. */
    public void method_10623(long bytes) throws IOException {
        this.usage += bytes;
        if (this.usage > this.quota) {
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + this.usage + " bytes where max allowed: " + this.quota);
        }
    }
}
