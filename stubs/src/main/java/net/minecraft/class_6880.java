// Stand-in for the host (Minecraft); not the real code.
package net.minecraft;

/** Holder of a registry value; a bound holder can be pointed at a new value. */
public final class class_6880<T> {
    private T value;

    public class_6880(T value) {
        this.value = value;
    }

    public T comp_349() {
        return this.value;
    }

    public void bindValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Holder{" + this.value + "}";
    }
}
