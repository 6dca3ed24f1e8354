/*
 * Stand-in for a Paper/Spigot server: the class loader a server gives each plugin. Part of the
 * plain stand-in server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads one plugin's classes and resources from its jar (or classes directory), looking there
 * before the parent, the server's loader (Bukkit API, gson, snakeyaml, log4j, LuckPerms API).
 *
 * <p>Child first, because the plugin's classes may also be on the server's own class path (a test
 * run): the copy in the jar is the one that runs, and a new loader for each start means no static
 * state of the plugin survives a restart.</p>
 */
final class PluginClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    PluginClassLoader(final File jarOrClasses, final ClassLoader parent) throws MalformedURLException {
        super(new URL[] {jarOrClasses.toURI().toURL()}, parent);
    }

    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null && !name.startsWith("java.")) {
                try {
                    found = findClass(name);
                } catch (final ClassNotFoundException notInThePlugin) {
                    // Comes from the server below.
                }
            }
            if (found == null) {
                found = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(found);
            }
            return found;
        }
    }

    @Override
    public URL getResource(final String name) {
        final URL own = findResource(name);
        return own != null ? own : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        final List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        all.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(all);
    }
}
