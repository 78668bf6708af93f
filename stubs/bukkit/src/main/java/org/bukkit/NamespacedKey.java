// Stand-in for the Bukkit API: a namespace:key pair.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Unchecked here; Bukkit rejects null or invalid namespace and key characters.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getNamespace() { return namespace; }

    public String getKey() { return key; }

    @Override public String toString() { return namespace + ":" + key; }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.toString().equals(toString()); }

    @Override public int hashCode() { return toString().hashCode(); }
}
