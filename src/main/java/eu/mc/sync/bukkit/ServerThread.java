package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Gets work onto the thread that may touch the game: the main thread on Bukkit and Paper; on
 * Folia, which has no main thread, the global region or the thread that owns the player.
 *
 * <p>Folia's schedulers are reached by reflection, the way the other optional APIs are, so the
 * plugin still loads on servers that lack them.
 */
final class ServerThread {

    /** Folia's marker class; present only on Folia. */
    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    /**
     * Checked once, at class load; the answer cannot change while the server runs.
     */
    private static final boolean FOLIA = classExists(FOLIA_MARKER);

    private ServerThread() {
    }

    /** Whether the server is Folia, which runs regions on threads of their own. */
    static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Runs the task on the server thread: at once when the caller is on it already, so a caller
     * that waits for the task cannot wait for itself, otherwise at the next tick.
     *
     * @throws IllegalStateException when the server refuses the task, e.g. while the plugin is
     *         being disabled.
     */
    static void run(final Plugin plugin, final Runnable task) {
        // Folia has no primary thread, so isPrimaryThread() cannot decide there; the global region
        // thread takes its place.
        if (FOLIA) {
            if (Folia.onGlobalThread(plugin.getServer())) {
                task.run();
                return;
            }
            Folia.global(plugin, task);
            return;
        }
        final Server server = plugin.getServer();
        if (server.isPrimaryThread()) {
            task.run();
            return;
        }
        // The next tick. Under the javadoc contract, a refusal by the scheduler surfaces here as
        // an exception to the caller.
        server.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs the task where the player may be touched: on Folia the thread that owns the player
     * (skipped when the player is gone), elsewhere the main thread as {@link #run} does.
     */
    static void runFor(final Plugin plugin, final Player player, final Runnable task) {
        // On Folia the task is always scheduled, even from the owning thread. A caller must never
        // block waiting for it from there.
        if (FOLIA) {
            Folia.forEntity(plugin, player, task);
            return;
        }
        run(plugin, task);
    }

    private static boolean classExists(final String name) {
        try {
            Class.forName(name);
            return true;
        } catch (final ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Folia's schedulers, looked up on their public interfaces (a method taken from an
     * implementation class may not be callable) the first time they are needed.
     */
    private static final class Folia {

        private static final Method GLOBAL_SCHEDULER;
        private static final Method GLOBAL_EXECUTE;
        private static final Method ENTITY_SCHEDULER;
        private static final Method ENTITY_EXECUTE;
        private static final Method IS_GLOBAL_TICK_THREAD;

        static {
            Method globalScheduler = null;
            Method globalExecute = null;
            Method entityScheduler = null;
            Method entityExecute = null;
            Method isGlobalTickThread = null;
            // All five lookups share one try: the first failure leaves it and every later one
            // null.
            try {
                globalScheduler = Server.class.getMethod("getGlobalRegionScheduler");
                globalExecute = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler")
                    .getMethod("execute", Plugin.class, Runnable.class);
                entityScheduler = Entity.class.getMethod("getScheduler");
                entityExecute = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler")
                    .getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                isGlobalTickThread = Server.class.getMethod("isGlobalTickThread");
            } catch (final ReflectiveOperationException | LinkageError e) {
                // Left null: every use then fails with a clear message instead of at load time.
            }
            GLOBAL_SCHEDULER = globalScheduler;
            GLOBAL_EXECUTE = globalExecute;
            ENTITY_SCHEDULER = entityScheduler;
            ENTITY_EXECUTE = entityExecute;
            IS_GLOBAL_TICK_THREAD = isGlobalTickThread;
        }

        /** Whether the caller is on the global region's thread, where a task may run at once. */
        static boolean onGlobalThread(final Server server) {
            // Null or an odd result counts as "not on the thread", so the task is scheduled
            // instead of run at once.
            return IS_GLOBAL_TICK_THREAD != null
                && Boolean.TRUE.equals(invoke(IS_GLOBAL_TICK_THREAD, server));
        }

        static void global(final Plugin plugin, final Runnable task) {
            if (GLOBAL_SCHEDULER == null || GLOBAL_EXECUTE == null) {
                throw new IllegalStateException("Folia's global region scheduler is not available.");
            }
            final Object scheduler = invoke(GLOBAL_SCHEDULER, plugin.getServer());
            invoke(GLOBAL_EXECUTE, scheduler, plugin, task);
        }

        static void forEntity(final Plugin plugin, final Entity entity, final Runnable task) {
            if (ENTITY_SCHEDULER == null || ENTITY_EXECUTE == null) {
                throw new IllegalStateException("Folia's entity scheduler is not available.");
            }
            final Object scheduler = invoke(ENTITY_SCHEDULER, entity);
            // No "retired" task: a player who left needs nothing done any more. Delay 1 = next tick.
            invoke(ENTITY_EXECUTE, scheduler, plugin, task, null, 1L);
        }

        private static Object invoke(final Method method, final Object target, final Object... args) {
            try {
                // Varargs spread into the reflected parameters. The 1L is boxed and unboxed back
                // to long.
                return method.invoke(target, args);
            } catch (final InvocationTargetException e) {
                final Throwable cause = e.getCause();
                // Runtime exceptions from the scheduler are rethrown as themselves, so callers see
                // the scheduler's own exception, not a reflection wrapper.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("Folia refused the task: " + cause, cause);
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException("Folia's scheduler could not be called: " + e.getMessage(), e);
            }
        }
    }
}
