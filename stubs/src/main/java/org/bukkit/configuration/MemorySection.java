// Stand-in for the Bukkit API's MemorySection: a configuration section held in memory, in the order
// its keys were written.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in memory. The root section may have defaults (see
 * {@link #defaultsSection()}), asked for every path this configuration has no value for.
 */
public class MemorySection implements ConfigurationSection {

    /** The entries of this section, in written order; a nested section is a MemorySection. */
    protected final Map<String, Object> values = new LinkedHashMap<>();

    private final MemorySection root;
    private final String fullPath;

    /** A root section. */
    protected MemorySection() {
        this.root = null;
        this.fullPath = "";
    }

    private MemorySection(final MemorySection root, final String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** The defaults of the whole configuration, or null; only a root section has any. */
    protected ConfigurationSection defaultsSection() {
        return null;
    }

    private MemorySection rootSection() {
        return root == null ? this : root;
    }

    @Override
    public Object get(final String path) {
        return get(path, null);
    }

    /**
     * The defaults are asked before the fallback here, whereas Bukkit's MemorySection returns the
     * given fallback whenever this configuration has no value, and consults the defaults only
     * through get(path).
     */
    @Override
    public Object get(final String path, final Object fallback) {
        final Object own = own(path);
        if (own != null) {
            return own;
        }
        final ConfigurationSection defaults = rootSection().defaultsSection();
        if (defaults != null) {
            final Object fromDefaults = defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
            if (fromDefaults != null) {
                return fromDefaults;
            }
        }
        return fallback;
    }

    /** The value written at the path in this configuration itself, or null. */
    private Object own(final String path) {
        // The separator is always a dot, and an empty path looks up an empty key, whereas Bukkit
        // takes the separator from the configuration's options and returns the section itself for
        // an empty path.
        final String[] keys = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            final Object child = section.values.get(keys[i]);
            if (!(child instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) child;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    @Override
    public boolean contains(final String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        final Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(final String prefix, final boolean deep, final Set<String> keys) {
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            final String path = prefix + entry.getKey();
            keys.add(path);
            if (deep && entry.getValue() instanceof MemorySection) {
                ((MemorySection) entry.getValue()).collectKeys(path + ".", true, keys);
            }
        }
    }

    @Override
    public String getString(final String path) {
        return getString(path, null);
    }

    /**
     * Lists and sections give the fallback in this stub, whereas Bukkit's getString returns the
     * text of any non-null value.
     */
    @Override
    public String getString(final String path, final String fallback) {
        final Object value = get(path);
        if (value instanceof String) {
            return (String) value;
        }
        // An unquoted number or boolean comes back as its text (a token of digits, or "true"
        // for an unquoted on/yes/true, which BukkitPlatformAdapter.mode warns about).
        if (value instanceof Number || value instanceof Character || value instanceof Boolean) {
            return value.toString();
        }
        return fallback;
    }

    @Override
    public boolean getBoolean(final String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(final String path, final boolean fallback) {
        final Object value = get(path);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
    }

    @Override
    public int getInt(final String path, final int fallback) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    @Override
    public long getLong(final String path, final long fallback) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    @Override
    public List<String> getStringList(final String path) {
        final List<String> texts = new ArrayList<>();
        final Object value = get(path);
        if (value instanceof List) {
            for (final Object entry : (List<?>) value) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                    || entry instanceof Character) {
                    texts.add(entry.toString());
                }
            }
        }
        return texts;
    }

    @Override
    public void set(final String path, final Object value) {
        final String[] keys = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            final Object child = section.values.get(keys[i]);
            if (child instanceof MemorySection) {
                section = (MemorySection) child;
                continue;
            }
            if (value == null) {
                return; // nothing there to remove
            }
            final MemorySection created = section.child(keys[i]);
            section.values.put(keys[i], created);
            section = created;
        }
        final String last = keys[keys.length - 1];
        if (value == null) {
            section.values.remove(last);
        } else if (value instanceof Map) {
            final MemorySection nested = section.child(last);
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                nested.values.put(String.valueOf(entry.getKey()), nested.converted(String.valueOf(entry.getKey()),
                    entry.getValue()));
            }
            section.values.put(last, nested);
        } else {
            section.values.put(last, value);
        }
    }

    /** A value as kept in this section: a mapping becomes a nested section. */
    private Object converted(final String key, final Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        final MemorySection nested = child(key);
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            final String childKey = String.valueOf(entry.getKey());
            nested.values.put(childKey, nested.converted(childKey, entry.getValue()));
        }
        return nested;
    }

    private MemorySection child(final String key) {
        return new MemorySection(rootSection(), fullPath.isEmpty() ? key : fullPath + "." + key);
    }

    /** This section as plain nested maps, for writing it out. */
    protected Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            final Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof MemorySection ? ((MemorySection) value).toMap() : value);
        }
        return map;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
