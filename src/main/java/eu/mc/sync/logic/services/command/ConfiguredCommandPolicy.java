package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.Supplier;

/**
 * {@link CommandPolicy} built from the live command settings. The policy is cached and rebuilt
 * only when the mode or the allowlist changes, so the allowlist is not parsed anew on every call.
 */
public final class ConfiguredCommandPolicy implements Supplier<CommandPolicy> {

    private final PlatformAdapter platform;
    /**
     * Volatile, so a policy built on one thread is visible to others. Two threads may rebuild at
     * the same time; each returns a policy built from the settings it read.
     */
    private volatile Cached cached;

    public ConfiguredCommandPolicy(PlatformAdapter platform) {
        this.platform = platform;
    }

    @Override
    public CommandPolicy get() {
        String mode = platform.getCommandMode();
        String allowed = platform.getAllowedCommands();
        Cached current = cached;
        // The raw strings are compared, not the normalized mode, so " ALL" and "all" count as
        // different and cause a rebuild.
        if (current == null || !current.matches(mode, allowed)) {
            current = new Cached(mode, allowed, new CommandPolicy(mode, allowed));
            cached = current;
        }
        return current.policy;
    }

    private static final class Cached {
        private final String mode;
        private final String allowed;
        private final CommandPolicy policy;

        private Cached(String mode, String allowed, CommandPolicy policy) {
            this.mode = mode;
            this.allowed = allowed;
            this.policy = policy;
        }

        private boolean matches(String otherMode, String otherAllowed) {
            return same(mode, otherMode) && same(allowed, otherAllowed);
        }

        private static boolean same(String a, String b) {
            // Null-aware, because either setting may be null and CommandPolicy accepts null for
            // both.
            return a == null ? b == null : a.equals(b);
        }
    }
}
