package eu.mc.sync.logic.services.report;

/**
 * Sends errors that end one of MC-Sync's own threads to the {@link ErrorReporter}.
 *
 * <p>A thread that dies of an uncaught exception only leaves a stack trace on the
 * console; nobody would learn that a background loop of MC-Sync stopped. This
 * installs a default uncaught-exception handler that picks out MC-Sync's threads -- by
 * their name, or by a stack trace that runs through MC-Sync's code -- reports the
 * error, and then hands every error, ours or not, on to the handler that was there
 * before, so the server's own handling stays as it was.
 */
public final class UncaughtErrors {

    /** The prefixes MC-Sync gives its thread names. */
    private static final String[] OWN_THREAD_PREFIXES = { "mc-sync", "mcsync" };

    /**
     * The handler this class set as default, or null while none is installed; read and written
     * only under the class lock.
     */
    private static Handler installed;

    private UncaughtErrors() {
    }

    /** Installs the handler; a second call while it is installed changes nothing. */
    public static synchronized void install() {
        if (installed != null) {
            return;
        }
        // The handler in place before is kept so every error, ours or not, still reaches it.
        installed = new Handler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(installed);
    }

    /**
     * Puts the previous handler back. When something else installed its own handler on
     * top of ours meanwhile, ours stays in that chain but only passes errors on, so the
     * other handler keeps working.
     */
    public static synchronized void uninstall() {
        if (installed == null) {
            return;
        }
        // Switched off first: if another handler has chained ours meanwhile, ours stays in that
        // chain and only passes errors on.
        installed.active = false;
        // Restored only while ours is still the default, or the handler installed on top of ours
        // would be dropped.
        if (Thread.getDefaultUncaughtExceptionHandler() == installed) {
            Thread.setDefaultUncaughtExceptionHandler(installed.previous);
        }
        installed = null;
    }

    /** Whether the thread is one of MC-Sync's, by name or by the code it was running. */
    static boolean isOurs(Thread thread, Throwable error) {
        String name = thread == null ? null : thread.getName();
        if (name != null) {
            for (String prefix : OWN_THREAD_PREFIXES) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return ErrorReporter.involvesMcSync(error);
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler previous;
        /**
         * Volatile because uninstall() runs on another thread than the one that is dying.
         */
        private volatile boolean active = true;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            if (active && isOurs(thread, error)) {
                ErrorReporter.capture("uncaught", error);
            }
            // Every error goes on, whether it was reported or not.
            if (previous != null) {
                previous.uncaughtException(thread, error);
                return;
            }
            // What the JVM does when no default handler is set. The thread group
            // cannot be asked to do it: it would call this handler again.
            if (!(error instanceof ThreadDeath)) {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                error.printStackTrace(System.err);
            }
        }
    }
}
