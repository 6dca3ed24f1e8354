package eu.mc.sync.logic.services.batch;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.SendOutcome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BatchService {

    /**
     * Tick period. The backoff below also uses it as its base delay, so the first retry waits at
     * least one tick.
     */
    static final int FLUSH_INTERVAL_SECONDS = 3;
    /**
     * drainQueue stops taking events at this many. The rest waits for later ticks. Stale events
     * dropped during a drain do not count toward it.
     */
    static final int MAX_PER_BATCH = 500;
    // Cap on the retry backoff.
    static final long MAX_RETRY_MILLIS = TimeUnit.SECONDS.toMillis(30);
    static final int SHUTDOWN_FLUSH_SECONDS = 5;
    // Cap for each shutdown send.
    static final int FINAL_REQUEST_TIMEOUT_MS = 2000;
    // Default time the journal gets to close.
    static final long JOURNAL_CLOSE_MILLIS = 2000L;

    private final DiscordApi api;
    private final PlatformAdapter platform;
    private final QueueSettings settings;
    // Disk copy of the queue; null when no directory was given or it could
    // not be opened -- the queue is then kept in memory only.
    private final QueueJournal journal;
    // Written by the server threads, drained by the batch scheduler
    private final ConcurrentLinkedQueue<Queued> messageQueue = new ConcurrentLinkedQueue<>();
    // Guards the sequence counter, so an event's place in the queue and its
    // journal line share one sequence number.
    private final Object order = new Object();
    /**
     * Guarded by order. It starts at 1, and restore() raises it to the journal's next seq, so new
     * seqs never reuse one already on disk.
     */
    private long nextSeq = 1;
    /**
     * queueSize and queueBytes change only under the order lock. They are read without it.
     */
    private final AtomicInteger queueSize = new AtomicInteger();
    /**
     * Stays 0 without a journal, because every event then counts 0 bytes. In that case only the
     * event cap can trim.
     */
    private final AtomicLong queueBytes = new AtomicLong();
    private final ScheduledExecutorService batchScheduler;
    /**
     * Retries start from the tick period (3000 ms) and never wait more than MAX_RETRY_MILLIS
     * (30000 ms).
     */
    private final BackoffPolicy backoff = new BackoffPolicy(
            TimeUnit.SECONDS.toMillis(FLUSH_INTERVAL_SECONDS), MAX_RETRY_MILLIS);

    // Why an event was dropped. Counted separately so an operator can tell the
    // failure modes apart.
    public enum DropReason {
        // Older than the configured maximum age.
        TOO_OLD,
        // The queue was over its event or size cap.
        QUEUE_FULL,
        // The API refused the batch for good.
        REFUSED,
        // Still queued or pending when shutdown gave up on sending it.
        SHUTDOWN
    }

    // Drop counters: in total, per reason, and since the last delivery.
    private final AtomicLong droppedTotal = new AtomicLong();
    /**
     * Reset to zero by delivered().
     */
    private final AtomicLong droppedSinceDelivery = new AtomicLong();
    /**
     * Indexed by DropReason ordinal. The constructor fills every slot before anything can count a
     * drop.
     */
    private final AtomicLong[] droppedByReason = new AtomicLong[DropReason.values().length];

    // The batch currently being retried. null when the last one was delivered
    // (or dropped) and the next send starts fresh.
    private volatile PendingBatch pending;
    /**
     * Warn-once flags. delivered() re-arms them.
     */
    private volatile boolean warnedAboutOverflow;
    private volatile boolean warnedAboutAge;
    // True while the last send is still going to be retried.
    private volatile boolean unreachable;
    // The moment the current unreachable stretch started; 0 while reachable.
    private volatile long unreachableSince;

    public BatchService(DiscordApi api, PlatformAdapter platform) {
        this(api, platform, platform.getQueueSettings(), platform.queueDirectory(), true);
    }

    BatchService(DiscordApi api, PlatformAdapter platform, QueueSettings settings, File journalDirectory,
            boolean schedule) {
        // The counters must exist before restore(), which already counts too-old events.
        for (int i = 0; i < droppedByReason.length; i++) {
            droppedByReason[i] = new AtomicLong();
        }
        this.api = api;
        this.platform = platform;
        // Null settings fall back to the defaults.
        this.settings = settings == null ? QueueSettings.defaults() : settings;
        // The journal is opened before restore() and before the first tick, so recovered events
        // are queued ahead of any new send.
        this.journal = openJournal(journalDirectory);
        this.batchScheduler = Executors.newScheduledThreadPool(1, new BatchThreadFactory());
        restore();
        // With schedule false nothing calls tick() by itself; the caller drives it.
        if (schedule) {
            startBatchScheduler();
        }
    }

    private QueueJournal openJournal(File directory) {
        if (directory == null) {
            return null;
        }
        try {
            return QueueJournal.open(directory, platform);
        } catch (IOException | RuntimeException e) {
            platform.logSevere("Could not open the outgoing queue in " + directory + " ("
                    + e.getMessage() + "). Events for Discord wait in memory only and do not survive a restart.");
            return null;
        }
    }

    // Loads the unsent leftovers of the previous run back into the queue.
    // Events older than the maximum age are counted as dropped and never sent.
    private void restore() {
        if (journal == null) {
            return;
        }
        QueueJournal.Recovered recovered = journal.recovered();
        if (recovered.unreadable > 0) {
            platform.logInfo("Skipped " + recovered.unreadable + " unreadable "
                    + (recovered.unreadable == 1 ? "line" : "lines") + " in " + journal.directory()
                    + " -- usually the last one, cut off when the server stopped abruptly.");
        }
        long now = now();
        int tooOld = 0;
        int restored = 0;

        // The batch that was in flight on the previous run is resent as one
        // unit under its original batch id, not split into new batches.
        List<QueueJournal.Entry> batchEvents = recovered.batchEvents();
        if (!batchEvents.isEmpty()) {
            List<InteractionTO> interactions = new ArrayList<>();
            long oldest = Long.MAX_VALUE;
            for (QueueJournal.Entry entry : batchEvents) {
                interactions.add(entry.interaction);
                oldest = Math.min(oldest, entry.queuedAt);
            }
            PendingBatch batch = new PendingBatch(interactions, recovered.batchId, oldest,
                    recovered.batchFrom, recovered.batchTo);
            // The whole batch is judged by its oldest event, the same rule tick() applies later.
            if (batch.isTooOld(now, settings.maxAgeMillis())) {
                tooOld += batch.size();
                // Marked done so the next start does not find it again.
                journal.done(recovered.batchFrom, recovered.batchTo);
            } else {
                pending = batch;
                restored += batch.size();
            }
        }

        // Same lock as queueInteraction, for the sequence counter and the queue.
        synchronized (order) {
            // Takes the larger value, so seqs handed out in this run stay above every recovered
            // one.
            nextSeq = Math.max(nextSeq, recovered.nextSeq);
            // Too-old events are marked done in the journal, merged into ranges
            // of consecutive seqs.
            Runs stale = new Runs();
            for (QueueJournal.Entry entry : recovered.events) {
                boolean inBatch = entry.seq >= recovered.batchFrom && entry.seq <= recovered.batchTo;
                // The seq range only matters when a batch was recovered. Otherwise every event
                // takes the regular path.
                if (!batchEvents.isEmpty() && inBatch) {
                    // The recovered batch is handled above.
                    continue;
                }
                // Strict comparison, the same as PendingBatch.isTooOld: an event exactly maxAge
                // old is still sent.
                if (now - entry.queuedAt > settings.maxAgeMillis()) {
                    tooOld++;
                    stale.add(entry.seq);
                    continue;
                }
                messageQueue.offer(
                        new Queued(entry.interaction, entry.queuedAt, entry.seq, entry.bytes));
                queueSize.incrementAndGet();
                queueBytes.addAndGet(entry.bytes);
                restored++;
            }
            // Writes the last open run of stale seqs.
            stale.flush();
            countDropped(tooOld, DropReason.TOO_OLD);
            if (restored > 0 || tooOld > 0) {
                platform.logInfo("Found " + (restored + tooOld) + " events for Discord in " + journal.directory()
                        + " that had not gone out before the restart"
                        + (restored > 0 ? "; sending " + restored + " now, in order" : "")
                        + (tooOld > 0 ? "; dropped " + tooOld + " older than " + settings.maxAgeMinutes()
                                + " minutes" : "")
                        + ".");
            }
            // Applies the current caps to the restored backlog before the first send.
            trimQueue();
        }
    }

    public void queueInteraction(InteractionTO interaction) {
        // The clock is read before the order lock: a thread delayed on its way
        // to the lock must not look younger than it was.
        long queuedAt = now();
        synchronized (order) {
            // The seq is taken and the journal line written under one lock, so journal order and
            // queue order agree.
            long seq = nextSeq++;
            int bytes = 0;
            if (journal != null) {
                byte[] line = QueueJournal.eventLine(seq, queuedAt, interaction);
                // Each event counts its line plus one byte toward the size cap. drainQueue and
                // trimQueue subtract the same amount.
                bytes = line.length + 1;
                journal.append(seq, line);
            }
            messageQueue.offer(new Queued(interaction, queuedAt, seq, bytes));
            queueSize.incrementAndGet();
            queueBytes.addAndGet(bytes);
            // Enforce the caps right away on every queued event.
            trimQueue();
        }
    }

    private void startBatchScheduler() {
        // One thread and a fixed rate: ticks never overlap, and a slow send only delays the next
        // tick.
        batchScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    // Runs on every scheduler tick and decides what, if anything, goes to
    // Discord. The catch-all is deliberate: an exception escaping into the
    // scheduler would cancel the ticker permanently.
    void tick() {
        try {
            // While a batch is pending, nothing new is drained, so events go out in seq order.
            if (pending != null) {
                long now = now();
                if (pending.isTooOld(now, settings.maxAgeMillis())) {
                    platform.logSevere("Dropped " + pending.size() + " events older than " + settings.maxAgeMinutes()
                            + " minutes after " + pending.attempts() + " failed attempts.");
                    countDropped(pending.size(), DropReason.TOO_OLD);
                    finish(pending);
                    // Clears pending and resets the backoff, so the next tick drains fresh events.
                    settle();
                    return;
                }
                // Retried only once its backoff delay has passed
                if (pending.isDue(now)) {
                    send(pending);
                }
                // Returns even when the retry is not due yet: the queue waits behind the pending
                // batch.
                return;
            }
            sendNextBatch();
        } catch (RuntimeException e) {
            platform.logSevere("Unexpected error while sending to Discord: " + e.getMessage());
        }
    }

    private void sendNextBatch() {
        PendingBatch batch = nextBatch();
        if (batch != null) {
            send(batch);
        }
    }

    /**
     * Drains the queue into a new batch, or null when there is nothing to send.
     * The batch id is minted exactly once, here: every retry of that batch
     * carries it.
     */
    private PendingBatch nextBatch() {
        Drained drained = drainQueue();
        if (drained.interactions.isEmpty()) {
            return null;
        }
        // The seq range is remembered so it can be marked DONE once the batch is
        // settled.
        PendingBatch batch = new PendingBatch(drained.interactions, UUID.randomUUID().toString(),
                drained.oldestQueuedAt, drained.firstSeq, drained.lastSeq);
        if (journal != null) {
            journal.batch(batch.batchId(), batch.firstSeq(), batch.lastSeq());
        }
        return batch;
    }

    private void send(PendingBatch batch) {
        batch.recordAttempt();
        SendOutcome outcome = api.sendInteractionBatch(batch.interactions(), batch.batchId());

        // Remembered for the shutdown decision
        unreachable = outcome == SendOutcome.RETRY_LATER;
        if (!unreachable) {
            unreachableSince = 0;
        } else if (unreachableSince == 0) {
            // Set only on the first failure, so it keeps the start of the whole stretch.
            unreachableSince = now();
        }
        if (outcome == SendOutcome.DELIVERED) {
            delivered();
        }

        if (outcome != SendOutcome.RETRY_LATER) {
            if (outcome == SendOutcome.DISCARD) {
                countDropped(batch.size(), DropReason.REFUSED);
            }
            // Settled (delivered or dropped): forget it so the next tick starts
            // fresh -- and mark it done, or a restart would resend it.
            finish(batch);
            settle();
            return;
        }

        // The retry waits out the backoff, while each tick still checks whether the
        // batch has outlived the maximum age.
        batch.retryAfter(backoff.nextDelayMillis(), now());
        // A new batch becomes pending on its first failure. A retried one is simply stored again.
        pending = batch;
    }

    // After a delivery: reports the events dropped since the last one and
    // re-arms the warnings.
    private void delivered() {
        // Swapped to zero: the same loss must not be reported twice.
        long dropped = droppedSinceDelivery.getAndSet(0);
        if (dropped > 0) {
            platform.logInfo("Delivering to Discord again. " + dropped + (dropped == 1 ? " event was" : " events were")
                    + " dropped in the meantime.");
        }
        warnedAboutOverflow = false;
        warnedAboutAge = false;
    }

    // Single place every drop path goes through, so the per-reason and "since
    // last delivery" counters can never drift from the grand total.
    private void countDropped(int events, DropReason reason) {
        if (events > 0) {
            droppedTotal.addAndGet(events);
            droppedSinceDelivery.addAndGet(events);
            droppedByReason[reason.ordinal()].addAndGet(events);
        }
    }

    // Lifetime count of dropped (so: undelivered to Discord) events.
    public long droppedEvents() {
        return droppedTotal.get();
    }

    // How many events were dropped for this reason over the process' lifetime.
    public long droppedEvents(DropReason reason) {
        return droppedByReason[reason.ordinal()].get();
    }

    // Events in the queue plus the batch in flight -- what the next send still
    // has to cover. Not an exact atomic snapshot, good enough for a status view.
    public int queuedEvents() {
        PendingBatch open = pending;
        return Math.max(0, queueSize.get()) + (open == null ? 0 : open.size());
    }

    // Bytes the journal is holding on disk, or -1 when the queue is not file backed
    // (not opened, or no longer healthy).
    public long journalBytes() {
        return keepsOnDisk() ? journal.fileBytes() : -1;
    }

    /**
     * True when the queue is file backed and the journal still works, so
     * leftover events survive a shutdown.
     */
    private boolean keepsOnDisk() {
        return journal != null && journal.isHealthy();
    }

    // Marks a batch delivered (or deliberately dropped) in the journal, so a
    // restart does not resend it.
    private void finish(PendingBatch batch) {
        if (journal != null) {
            journal.done(batch.firstSeq(), batch.lastSeq());
        }
    }

    // Moment the API stopped being reachable, or 0 while it is.
    public long unreachableSince() {
        return unreachableSince;
    }

    private void settle() {
        pending = null;
        backoff.reset();
    }

    private Drained drainQueue() {
        long now = now();
        List<InteractionTO> batch = new ArrayList<>();
        // This default is never used: an empty drain returns no batch.
        long oldestQueuedAt = now;
        // Journal range of the handed-out events (0 and -1 while the batch is empty)
        long firstSeq = 0;
        long lastSeq = -1;
        int stale = 0;
        // Same lock as queueInteraction, so polling and the journal markers
        // stay in seq order.
        synchronized (order) {
            Runs dropped = new Runs();
            Queued queued;
            // The size check comes before poll(), so no event is taken off the queue once the
            // batch is full.
            while (batch.size() < MAX_PER_BATCH && (queued = messageQueue.poll()) != null) {
                // Stale and kept events alike leave the counters when polled.
                took(queued);
                if (now - queued.queuedAt > settings.maxAgeMillis()) {
                    stale++;
                    dropped.add(queued.seq);
                    continue;
                }
                // The queue is in seq order, so the first kept event is the oldest one and starts
                // the range.
                if (batch.isEmpty()) {
                    oldestQueuedAt = queued.queuedAt;
                    firstSeq = queued.seq;
                }
                lastSeq = queued.seq;
                batch.add(queued.interaction);
            }
            dropped.flush();
        }
        // Warned about once until the next delivery
        if (stale > 0) {
            countDropped(stale, DropReason.TOO_OLD);
            if (!warnedAboutAge) {
                warnedAboutAge = true;
                platform.logSevere("Dropping events older than " + settings.maxAgeMinutes()
                        + " minutes.");
            }
        }
        return new Drained(batch, oldestQueuedAt, firstSeq, lastSeq);
    }

    // Pop accounting, called under the order lock.
    private void took(Queued queued) {
        queueSize.decrementAndGet();
        queueBytes.addAndGet(-queued.bytes);
    }

    /**
     * Enforces the count and byte caps by dropping the oldest queued events, so
     * an API that stays unreachable for too long never fills the heap -- or the
     * disk.
     */
    private void trimQueue() {
        int dropped = 0;
        Runs runs = new Runs();
        // The caller holds the order lock. Both caps must hold, and the oldest events go first.
        while (queueSize.get() > settings.maxEvents() || queueBytes.get() > settings.maxSizeBytes()) {
            Queued removed = messageQueue.poll();
            if (removed == null) {
                // The counters say there is more than the queue holds. Stop rather than loop.
                break;
            }
            took(removed);
            // Marked done, so a restart does not bring them back.
            runs.add(removed.seq);
            dropped++;
        }
        runs.flush();
        // A zero count is ignored there.
        countDropped(dropped, DropReason.QUEUE_FULL);
        if (dropped > 0 && !warnedAboutOverflow) {
            warnedAboutOverflow = true;
            platform.logSevere("API unreachable for too long, dropping the oldest queued events.");
        }
    }

    /**
     * Stops the ticker and, if the API is reachable, makes a last attempt to
     * deliver what is still queued, within five seconds.
     */
    public void shutdown() {
        shutdown(Deadline.in(TimeUnit.SECONDS.toMillis(SHUTDOWN_FLUSH_SECONDS)));
    }

    /**
     * Same, bounded by the given deadline.
     */
    public void shutdown(Deadline deadline) {
        if (batchScheduler == null) {
            return;
        }
        // Decided by the outcome of the last send only.
        if (unreachable || ApiErrorState.isRejected()) {
            // Known-bad API: no final send. The journal keeps what it can.
            batchScheduler.shutdownNow();
            // The pending batch plus everything still queued.
            int lost = (pending == null ? 0 : pending.size()) + queueSize.get();
            String why = ApiErrorState.isRejected() ? "rejected the token" : "is unreachable";
            if (keepsOnDisk()) {
                if (lost > 0) {
                    platform.logInfo("Not sending the last " + lost
                            + (lost == 1 ? " event" : " events") + " on shutdown (the API " + why
                            + "). They are kept in " + journal.directory()
                            + " and go out after the next start.");
                }
            } else {
                countDropped(lost, DropReason.SHUTDOWN);
                if (lost > 0) {
                    platform.logSevere("Not sending the last " + lost + (lost == 1 ? " event" : " events")
                            + " on shutdown: the API " + why + ".");
                }
                // Only when nothing survives on disk is the pending batch forgotten. Otherwise the
                // journal keeps it for the next start.
                pending = null;
            }
            closeJournal(deadline);
            return;
        }
        long waitMillis = deadline.remainingMillis(TimeUnit.SECONDS.toMillis(SHUTDOWN_FLUSH_SECONDS));
        Deadline flushDeadline = Deadline.in(waitMillis);
        // The final flush runs on the scheduler thread, after any tick in progress.
        batchScheduler.execute(new Runnable() {
            @Override
            public void run() {
                flushBeforeShutdown(flushDeadline);
            }
        });
        // Not shutdownNow(): the flush task queued above still has to run.
        batchScheduler.shutdown();
        try {
            if (!batchScheduler.awaitTermination(waitMillis, TimeUnit.MILLISECONDS)) {
                // One send hanging into its socket timeout gets cut off on purpose
                platform.logSevere("Could not send batch: no response from the API.");
                batchScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restore the interrupt status after stopping the executor.
            batchScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        closeJournal(deadline);
    }

    private void closeJournal(Deadline deadline) {
        if (journal != null) {
            // Gets what is left of the deadline, at least 250 ms.
            journal.close(Math.max(250, deadline.remainingMillis(JOURNAL_CLOSE_MILLIS)));
        }
    }

    /**
     * Final send on shutdown: the pending batch first, then one more batch
     * from the queue, without backoff.
     */
    private void flushBeforeShutdown(Deadline deadline) {
        PendingBatch open = pending;
        if (open != null) {
            // The outcome decides the journal marker just like in send()
            pending = null;
            if (open.isTooOld(now(), settings.maxAgeMillis())) {
                countDropped(open.size(), DropReason.TOO_OLD);
                finish(open);
            } else {
                SendOutcome outcome = api.sendInteractionBatch(open.interactions(), open.batchId(),
                        finalTimeout(deadline, queueSize.get() == 0 ? 1 : 2));
                settleLast(open, outcome);
                // The API is down and the journal holds everything: do not spend the deadline on
                // the queue too.
                if (outcome == SendOutcome.RETRY_LATER && keepsOnDisk()) {
                    // Both the batch and the queue are left on disk for the next start.
                    return;
                }
            }
        }
        // At most one more batch of MAX_PER_BATCH events. Anything beyond it stays queued.
        PendingBatch last = nextBatch();
        if (last != null) {
            settleLast(last, api.sendInteractionBatch(last.interactions(), last.batchId(),
                    finalTimeout(deadline, 1)));
        }
        // Events still queued are lost unless the journal keeps them
        int left = queueSize.get();
        if (left > 0 && !keepsOnDisk()) {
            countDropped(left, DropReason.SHUTDOWN);
        }
    }

    /**
     * Outcome of the one last delivery attempt on shutdown -- no retry.
     * Settles the journal marker the same way a regular send does.
     */
    private void settleLast(PendingBatch batch, SendOutcome outcome) {
        if (outcome == SendOutcome.DELIVERED) {
            finish(batch);
        } else if (outcome == SendOutcome.DISCARD) {
            countDropped(batch.size(), DropReason.REFUSED);
            finish(batch);
        } else if (!keepsOnDisk()) {
            // Kept in the journal when it is healthy; otherwise lost.
            countDropped(batch.size(), DropReason.SHUTDOWN);
        }
    }

    /**
     * Test door for a killed JVM: stops the ticker cold, without the final
     * flush and the journal close of shutdown(). What is then on disk decides
     * whether the next startup replays anything.
     */
    void haltForTest() {
        batchScheduler.shutdownNow();
        if (journal != null) {
            journal.close(JOURNAL_CLOSE_MILLIS);
        }
    }

    // What a shutdown request gets as its HTTP timeout: half the time left,
    // split across the requests still ahead, capped, with a floor above zero.
    static int finalTimeout(Deadline deadline, int requests) {
        // Half of what is left, split across the requests ahead. For example, 3000 ms for 2
        // requests gives 750 ms. 10000 ms for 1 request gives 5000 ms, capped to 2000.
        long shutdownShare = deadline.remainingMillis() / (2L * Math.max(1, requests));
        // With 0 ms left the floor gives 1. The cast cannot overflow after the cap.
        return (int) Math.max(1, Math.min(FINAL_REQUEST_TIMEOUT_MS, shutdownShare));
    }

    // Overridable so a test can age a backlog deterministically instead of
    // sleeping through the real maximum age.
    long now() {
        return System.currentTimeMillis();
    }

    /** One queued event with its queue time and journal identity (seq). */
    private static final class Queued {
        private final InteractionTO interaction;
        private final long queuedAt;
        private final long seq;
        // its journal line, for counting its bytes back out on a pop
        private final int bytes;

        private Queued(InteractionTO interaction, long queuedAt, long seq, int bytes) {
            this.interaction = interaction;
            this.queuedAt = queuedAt;
            this.seq = seq;
            this.bytes = bytes;
        }
    }

    private static final class Drained {
        private final List<InteractionTO> interactions;
        private final long oldestQueuedAt;
        // journal range of the handed-out events; 0 and -1 for an empty drain
        private final long firstSeq;
        private final long lastSeq;

        private Drained(List<InteractionTO> interactions,
                long oldestQueuedAt, long firstSeq, long lastSeq) {
            this.interactions = interactions;
            this.oldestQueuedAt = oldestQueuedAt;
            this.firstSeq = firstSeq;
            this.lastSeq = lastSeq;
        }
    }

    // Merges journal DONE markers for consecutive seqs into one range.
    private final class Runs {

        private long from = -1;
        private long to = -1;

        void add(long seq) {
            // from is -1 while no run is open; seqs start at 1. Adds are expected to come in
            // ascending order.
            if (from >= 0 && seq == to + 1) {
                to = seq;
                return;
            }
            // A gap writes the previous run and starts a new one.
            flush();
            from = seq;
            to = seq;
        }

        void flush() {
            if (from >= 0 && journal != null) {
                journal.done(from, to);
            }
            from = -1;
            to = -1;
        }
    }

    private static final class BatchThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mc-sync-batch");
            // Daemon, so this thread never keeps the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    }
}
