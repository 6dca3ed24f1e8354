// Stand-in for the Bukkit API's ConfigurationSection interface: only the members the plugin calls,
// plus set/getConfigurationSection for the server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A mapping of keys to values, where a value may be a section itself. Paths are keys joined
 * with dots: {@code commands.mode}.
 */
public interface ConfigurationSection {

    /** The value at the path, from this configuration or else its defaults; null when neither has one. */
    Object get(String path);

    /** The value at the path, or {@code fallback} when there is none. */
    Object get(String path, Object fallback);

    /** Whether the path has a value, here or in the defaults. */
    boolean contains(String path);

    boolean isConfigurationSection(String path);

    /** The section at the path, or null when the path holds no section. */
    ConfigurationSection getConfigurationSection(String path);

    /**
     * The keys written in this section (not those of the defaults).
     *
     * @param deep true: every path below this section, sections and their entries alike.
     */
    Set<String> getKeys(boolean deep);

    /** A text or number at the path as text; null for anything else. */
    String getString(String path);

    /**
     * A text or number at the path as text; {@code fallback} for anything else, a boolean
     * (an unquoted yes/on/true) included.
     */
    String getString(String path, String fallback);

    /** A boolean at the path; false for anything else. */
    boolean getBoolean(String path);

    /** A boolean at the path; {@code fallback} for anything else. */
    boolean getBoolean(String path, boolean fallback);

    /** A whole number at the path; {@code fallback} for anything else. */
    int getInt(String path, int fallback);

    /** A whole number at the path; {@code fallback} for anything else. */
    long getLong(String path, long fallback);

    /** The texts, numbers and booleans of a list at the path, as text; empty when the path holds no list. */
    List<String> getStringList(String path);

    /** Sets the value at the path, creating the sections on the way; null removes it. */
    void set(String path, Object value);
}
