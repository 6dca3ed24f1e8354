package eu.mc.sync.logic.services.flowcommand;

import eu.mc.sync.logic.services.general.CoalescingTimer;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the relay's flow commands registered on the server: fetches them on start, every
 * {@value #REFRESH_SECONDS} seconds, and soon after the event stream says they changed, and hands
 * the list to {@link PlatformAdapter#registerFlowCommands} whenever it differs from the one
 * handed over last. The platform then adds, removes and re-registers what changed.
 *
 * <p>A list the platform did not accept (flow commands switched off, no command map) is not
 * remembered, so it is offered again on the next turn. A failed fetch keeps what is registered.
 */
public final class FlowCommandService {

    /** Polling is only the fallback: the stream's nudge brings changes sooner. */
    static final int REFRESH_SECONDS = 60;
    /** A burst of nudges leads to one fetch. */
    static final int NUDGE_DELAY_MILLIS = 500;

    private final PlatformAdapter platform;
    private final FlowCommandTransport transport;

    /** Both null while stopped; guarded by this. */
    private ScheduledExecutorService executor;
    private CoalescingTimer timer;

    /** The list last accepted by the platform; only touched on the executor's thread. */
    private List<FlowCommandInfo> handedOver;

    public FlowCommandService(PlatformAdapter platform, FlowCommandTransport transport) {
        this.platform = platform;
        this.transport = transport;
    }

    /** Starts fetching at once; a second call changes nothing. */
    public synchronized void start() {
        // A second start returns here, so it never creates a second executor or timer.
        if (executor != null) {
            return;
        }
        // No executor is created, so refreshSoon and shutdown stay no-ops.
        if (!platform.supportsFlowCommands()) {
            platform.logDebug("Flow commands are not supported on this platform.");
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mc-sync-flow-commands");
                thread.setDaemon(true); // never keeps the server alive on its own
                return thread;
            }
        });
        timer = new CoalescingTimer(executor, new Runnable() {
            @Override
            public void run() {
                turn();
            }
        });
        // The first fetch runs at once on the executor's thread, not on the caller's.
        timer.runWithin(0, TimeUnit.MILLISECONDS);
    }

    /** The stream's nudge: fetch soon instead of at the next interval. Ignored while stopped. */
    public synchronized void refreshSoon() {
        if (timer != null) {
            timer.runWithin(NUDGE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** Stops fetching; the registered commands are the platform's to remove on disable. */
    public synchronized void shutdown() {
        if (timer != null) {
            // Both fields are cleared under the lock, so a turn that finishes afterwards finds
            // timer null in its finally and schedules nothing more.
            timer.cancel();
            timer = null;
        }
        if (executor != null) {
            // shutdownNow interrupts a fetch that is still running.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void turn() {
        try {
            refresh();
        } catch (RuntimeException e) {
            // One bad turn must not end the schedule.
            platform.logDebug("Flow command refresh failed: " + e);
        } finally {
            // The lock is needed because shutdown may clear timer from another thread at the same
            // moment.
            synchronized (this) {
                // A nudge that arrived meanwhile is sooner and stays; otherwise the next interval.
                if (timer != null) {
                    timer.runWithin(REFRESH_SECONDS, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * One turn: fetch, and hand over the list when it changed.
     *
     * @return true when a changed list was accepted by the platform
     */
    boolean refresh() {
        List<FlowCommandInfo> fetched = transport.fetchCommands();
        // An empty list differs from null: empty is handed over and removes every registered flow
        // command.
        if (fetched == null) {
            return false; // no usable answer: what is registered stays
        }
        List<FlowCommandInfo> wanted = usable(fetched);
        // handedOver starts as null and equals(null) is false, so the first fetched list, even an
        // empty one, is always offered once.
        if (wanted.equals(handedOver)) {
            return false;
        }
        // handedOver stays unchanged on refusal, so the same list differs again next turn and is
        // offered again.
        if (!platform.registerFlowCommands(wanted)) {
            platform.logDebug("Flow commands not registered: the server did not accept them.");
            return false;
        }
        // Skips only the very first empty list: nothing was registered before it and nothing is
        // now.
        if (handedOver != null || !wanted.isEmpty()) {
            platform.logInfo("Flow commands from Discord: " + (wanted.isEmpty() ? "none" : names(wanted)) + ".");
        }
        // Set only after the platform accepted the list. It needs no lock because it is touched
        // only on the executor's thread.
        handedOver = wanted;
        return true;
    }

    /**
     * The commands a server can register: named by one word (a leading slash is dropped), in lower
     * case as the server keys its commands, each name once (the first definition wins).
     */
    private List<FlowCommandInfo> usable(List<FlowCommandInfo> fetched) {
        List<FlowCommandInfo> usable = new ArrayList<FlowCommandInfo>();
        Set<String> seen = new HashSet<String>();
        for (FlowCommandInfo command : fetched) {
            if (command == null || command.getName() == null) {
                continue;
            }
            // Locale.ROOT keeps lower-casing the same on every server locale; for example " /Shop
            // " becomes "shop".
            String name = command.getName().trim().toLowerCase(Locale.ROOT);
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            // One word with no whitespace and no colon. A bare "/" ends up empty here and is
            // dropped.
            if (name.isEmpty() || !name.matches("[^\\s:]+")) {
                platform.logDebug("Flow command ignored, not a usable command name: " + command.getName());
                continue;
            }
            // Duplicates are judged after normalising, so "Shop" and "/shop" collide and the later
            // one is skipped without a log line.
            if (!seen.add(name)) {
                continue;
            }
            // Rebuilt only when normalising changed the name; help and arguments are carried over
            // unchanged.
            usable.add(name.equals(command.getName()) ? command
                    : new FlowCommandInfo(name, command.getHelp(), command.getArgs()));
        }
        return usable;
    }

    private static String names(List<FlowCommandInfo> commands) {
        StringBuilder names = new StringBuilder();
        for (FlowCommandInfo command : commands) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append('/').append(command.getName());
        }
        return names.toString();
    }
}
