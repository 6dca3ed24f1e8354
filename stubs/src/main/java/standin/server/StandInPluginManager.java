/*
 * Stand-in for a Paper/Spigot server: the plugin manager's event part (Bukkit's PluginManager).
 * Part of the plain stand-in server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps the listeners plugins register and hands events to them. Events may be fired from any
 * thread (chat comes from the chat thread), so the handler list is copy-on-write.
 */
final class StandInPluginManager implements PluginManager {

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName()
                + " attempted to register " + listener.getClass().getName() + " while not enabled");
        }
        // Public methods only; Bukkit also takes non-public ones declared in the listener's class.
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler marked = method.getAnnotation(EventHandler.class);
            if (marked == null || method.getParameterTypes().length != 1
                || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, marked.priority(),
                marked.ignoreCancelled()));
        }
    }

    /** Forgets every listener of the plugin; done when it is disabled. */
    void unregisterAll(final Plugin plugin) {
        for (final Handler handler : handlers) {
            if (handler.plugin == plugin) {
                handlers.remove(handler);
            }
        }
    }

    @Override
    public void callEvent(final Event event) {
        // Unlike Bukkit, a synchronous event fired off the main thread does not throw
        // IllegalStateException.
        final List<Handler> interested = new ArrayList<>();
        for (final Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                interested.add(handler);
            }
        }
        // Stable: handlers of one priority keep the order they were registered in.
        Collections.sort(interested, new Comparator<Handler>() {
            @Override
            public int compare(final Handler a, final Handler b) {
                return a.priority.compareTo(b.priority);
            }
        });
        for (final Handler handler : interested) {
            if (!handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable
                && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (final InvocationTargetException e) {
                ServerLog.server().error("Could not pass event " + event.getEventName() + " to "
                    + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (final IllegalAccessException e) {
                ServerLog.server().error("Could not pass event " + event.getEventName() + " to "
                    + handler.plugin.getDescription().getFullName(), e);
            }
        }
    }

    /** One listener method. */
    private static final class Handler {

        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final EventPriority priority;
        private final boolean ignoreCancelled;

        Handler(final Plugin plugin, final Listener listener, final Method method,
            final EventPriority priority, final boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }
}
