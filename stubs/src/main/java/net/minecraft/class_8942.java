// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Problem reporter for reading saved data; the discarding one drops every report. */
public class class_8942 {
    public static final class_8942 field_60348 = new class_8942();

    public void report(String problem) {
    }
}
