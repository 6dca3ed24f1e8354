// Stand-in for the Bukkit API's NamespacedKey: a "namespace:key" identifier, such as an advancement's.
package org.bukkit;

import java.util.Locale;

/**
 * An identifier made of a namespace and a key, written {@code namespace:key}.
 */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        if (namespace == null || namespace.isEmpty() || key == null || key.isEmpty()) {
            throw new IllegalArgumentException("A namespaced key needs a namespace and a key.");
        }
        // Unlike Bukkit, which rejects invalid characters, this lowercases and accepts any text.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /**
     * Parses {@code namespace:key}; a bare {@code key} is in the minecraft namespace.
     *
     * @return null when the text is no valid key.
     */
    public static NamespacedKey fromString(final String text) {
        // Bukkit throws on null or empty text.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        final String trimmed = text.trim();
        final int colon = trimmed.indexOf(':');
        if (colon < 0) {
            return new NamespacedKey(MINECRAFT, trimmed);
        }
        if (colon == 0 || colon == trimmed.length() - 1 || trimmed.indexOf(':', colon + 1) >= 0) {
            return null;
        }
        return new NamespacedKey(trimmed.substring(0, colon), trimmed.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof NamespacedKey)) {
            return false;
        }
        final NamespacedKey that = (NamespacedKey) other;
        return namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
