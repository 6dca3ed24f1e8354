// Stand-in for the Bukkit API's JavaPlugin: the base class of a plugin's main class. The stand-in
// server creates the main class, hands it its surroundings through init(...), then enables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin loaded from a jar (or a classes directory).
 */
public class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** The server creates the main class through this constructor. */
    public JavaPlugin() {
    }

    /**
     * Hands the plugin its surroundings; called once by the server, right after it created the
     * main class and before it enables it.
     *
     * @param dataFolder  plugins/&lt;name&gt;/, which need not exist yet.
     * @param file        the plugin's jar or classes directory.
     * @param classLoader the loader that loaded the plugin; its own resources are the plugin's.
     */
    public final void init(final Server server, final PluginDescriptionFile description, final File dataFolder,
                           final File file, final ClassLoader classLoader) {
        if (this.server != null) {
            throw new IllegalStateException(description.getName() + " was already initialised.");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.classLoader = classLoader;
        // No handlers of its own: records go up to the JUL root logger, which the server prints.
        this.logger = Logger.getLogger(description.getName());
    }

    /**
     * Enables or disables the plugin, calling onEnable or onDisable when the state changes.
     * A failing onEnable leaves the plugin disabled (after its onDisable ran) and is rethrown.
     */
    public final void setEnabled(final boolean wanted) {
        if (enabled == wanted) {
            return;
        }
        enabled = wanted;
        if (wanted) {
            try {
                onEnable();
            } catch (final RuntimeException | Error e) {
                setEnabled(false);
                throw e;
            }
        } else {
            onDisable();
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plugin's jar or classes directory. */
    protected final File getFile() {
        return file;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /** The command this plugin declared in plugin.yml, or null when it declared none such. */
    public PluginCommand getCommand(final String name) {
        // Here the name is looked up only as given; Bukkit lower-cases it and also tries
        // "<plugin>:<name>" before giving null.
        final PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /**
     * A file inside the plugin's jar, or null. Only the plugin's own jar is searched, and the
     * jar is not cached, so a replaced jar is read afresh.
     */
    public InputStream getResource(final String name) {
        try {
            final URL url = classLoader instanceof URLClassLoader
                ? ((URLClassLoader) classLoader).findResource(name)
                : classLoader.getResource(name);
            if (url == null) {
                return null;
            }
            final URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (final IOException e) {
            return null;
        }
    }

    /**
     * config.yml in the data folder, with the jar's config.yml as defaults for keys it lacks.
     * Read once, until {@link #reloadConfig()}.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads config.yml from the data folder again. A file that cannot be read is logged and
     * leaves only the defaults.
     */
    public void reloadConfig() {
        final YamlConfiguration loaded = new YamlConfiguration();
        final File configFile = new File(dataFolder, "config.yml");
        if (configFile.isFile()) {
            try {
                loaded.load(configFile);
            } catch (final IOException | InvalidConfigurationException e) {
                logger.log(Level.SEVERE, "Cannot load " + configFile + ": " + e.getMessage());
            }
        }
        final InputStream shipped = getResource("config.yml");
        if (shipped != null) {
            try (Reader reader = new InputStreamReader(shipped, StandardCharsets.UTF_8)) {
                final YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(reader);
                loaded.setDefaults(defaults);
            } catch (final IOException | InvalidConfigurationException e) {
                logger.log(Level.SEVERE, "Cannot load the default config.yml from the jar: " + e.getMessage());
            }
        }
        config = loaded;
    }

    /** Writes the configuration as it is now to config.yml in the data folder. */
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e.getMessage());
        }
    }

    /** Copies config.yml from the jar into the data folder, only when the folder has none yet. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a file from the jar into the data folder, under the same relative path.
     *
     * @param replace whether an existing file is overwritten; without it an existing file stays.
     * @throws IllegalArgumentException when the jar holds no such file.
     */
    public void saveResource(final String path, final boolean replace) {
        // A null or empty path is not checked here; Bukkit throws IllegalArgumentException for
        // either.
        final String name = path.replace('\\', '/');
        final InputStream in = getResource(name);
        if (in == null) {
            throw new IllegalArgumentException("The plugin's jar holds no " + name + ".");
        }
        final File target = new File(dataFolder, name);
        try {
            try {
                if (target.exists() && !replace) {
                    logger.warning("Could not save " + target.getName() + " to " + target
                        + " because it already exists.");
                    return;
                }
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target + ": " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
