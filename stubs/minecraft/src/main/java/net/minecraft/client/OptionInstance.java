// Stand-in for Minecraft: one value of the client's options.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }

    /**
     * Any value is stored as given here; Minecraft's set checks it against the option's allowed
     * values and runs the option's change callback.
     */
    public void set(T value) { this.value = value; }
}
