// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    /**
     * Accepts any strings, unlike Bukkit, which throws IllegalArgumentException for invalid
     * characters.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override public int hashCode() { return Objects.hash(namespace, key); }

    @Override public String toString() { return namespace + ":" + key; }
}
