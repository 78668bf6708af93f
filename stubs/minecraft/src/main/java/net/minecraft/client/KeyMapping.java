// Stand-in for Minecraft: a key binding with its category; presses are counted and consumed one at a time.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** A group of key bindings in the Controls list. */
    public record Category(Identifier id) {
        private static final List<Category> REGISTERED = new CopyOnWriteArrayList<>();

        public static Category register(Identifier id) {
            for (Category c : REGISTERED) {
                if (c.id.equals(id)) throw new IllegalArgumentException("Category " + id + " is already registered");
            }
            Category c = new Category(id);
            REGISTERED.add(c);
            return c;
        }
    }

    private final String name;
    private final int defaultKey;
    private final Category category;
    /**
     * Presses are counted here through click(); Minecraft's click is static, takes a key, and
     * counts on the mapping bound to that key.
     */
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public int getDefaultKey() { return defaultKey; }

    /** Stand-in: one press of the key. */
    public void click() { clickCount++; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
