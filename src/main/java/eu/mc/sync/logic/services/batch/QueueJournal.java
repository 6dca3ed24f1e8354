package eu.mc.sync.logic.services.batch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The journal file of the outgoing queue: events are appended as JSONL lines
 * and marked as resolved by a {@code done} record over their sequence range,
 * so waiting events survive crashes and restarts. On open the file is read
 * back and rewritten with only the unresolved events.
 * <p>
 * All writes go through a single writer thread: callers submit their line
 * ({@link #append}) and return immediately. Once a write fails, the journal
 * is broken for the session ({@link #isHealthy()} turns false), the file is
 * deleted as a best effort, and until the next start events are kept in
 * memory only.
 */
final class QueueJournal
{

    static final String FILE = "journal.jsonl";
    static final String TEMP = FILE + ".tmp";
    static final String LOCK = "journal.lock";

    /** Maximum interval between two fsyncs while events keep arriving. */
    static final long FORCE_INTERVAL_MILLIS = 1000;

    /** A compaction is only considered above this size. */
    static final long COMPACT_MIN_BYTES = 256 * 1024;

    /**
     * Without HTML escaping, characters such as '<' are written as they are, so the bytes on disk
     * are exactly the serialized record.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final File directory;
    private final File file;
    private final PlatformAdapter platform;
    private final Recovered recovered;
    private final FileChannel lockChannel;
    private final FileLock lock;
    private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<>();
    private final Thread writer;

    /** Current size of the journal file; also read from other threads. */
    private final AtomicLong fileBytes = new AtomicLong();
    private volatile boolean closed;
    /** Set once a write or fsync failed: events are then kept in memory only. */
    private volatile boolean broken;

    // ---- writer thread exclusive: ----
    /** seq -> bytes written for the event -- the basis for the compaction decision. */
    private final TreeMap<Long, Integer> live = new TreeMap<>();
    private long liveBytes;
    private FileOutputStream stream;
    private OutputStream out;
    private boolean dirty;
    private long lastForce;

    private QueueJournal(File directory, PlatformAdapter platform, Recovered recovered,
            FileChannel lockChannel, FileLock lock)
    {
        this.directory = directory;
        this.file = new File(directory, FILE);
        this.platform = platform;
        this.recovered = recovered;
        this.lockChannel = lockChannel;
        this.lock = lock;
        // This is the size before the initial rewrite in the writer thread, which sets it again.
        fileBytes.set(file.length());
        writer = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                QueueJournal.this.write();
            }
        }, "mc-sync-queue-writer");
        // A daemon thread lets the VM exit without close(); lines still in the queue or buffer are
        // lost then.
        writer.setDaemon(true);
    }

    /**
     * Locks {@code directory} (only one sync per directory), loads what is
     * in the journal and starts the writer thread.
     */
    static QueueJournal open(File directory, PlatformAdapter platform) throws IOException
    {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("could not create " + directory);
        }
        // The lock sits on a separate file because the journal itself is replaced by a rename, and
        // a lock on it would not carry over to the new file.
        FileChannel lockChannel = new RandomAccessFile(new File(directory, LOCK), "rw").getChannel();
        FileLock lock;
        try {
            // tryLock returns null when another process holds the lock.
            lock = lockChannel.tryLock();
        } catch (OverlappingFileLockException e)
        {
            lock = null; // another journal in the same VM holds the lock
        } catch (IOException e)
        {
            lockChannel.close();
            throw e;
        }
        if (lock == null) {
            lockChannel.close();
            throw new IOException(directory + " is in use by another MC-Sync instance");
        }
        try {
            QueueJournal journal = new QueueJournal(directory, platform, load(new File(directory, FILE)),
                    lockChannel, lock);
            journal.writer.start();
            return journal;
        } catch (IOException | RuntimeException e)
        {
            // On failure the lock is released so a later open of the same directory can succeed.
            lock.release();
            lockChannel.close();
            throw e;
        }
    }

    Recovered recovered() { return recovered; }

    File directory() { return directory; }

    /** Hands the event line to the writer thread; it is fsynced asynchronously. */
    void append(long seq, byte[] line) { submit(new Command(Command.APPEND, seq, seq, line, null)); }

    /** Records the batch's sequence range so a restart can redeliver the batch. */
    void batch(String id, long from, long to)
    {
        JsonObject record = new JsonObject();
        record.addProperty("op", "batch");
        record.addProperty("id", id);
        record.addProperty("from", Long.valueOf(from));
        record.addProperty("to", Long.valueOf(to));
        submit(new Command(Command.RECORD, from, to, bytes(record), null));
    }

    /** Marks the sequence range as resolved; the writer may then compact the file. */
    void done(long from, long to)
    {
        JsonObject record = new JsonObject();
        record.addProperty("op", "done");
        record.addProperty("from", Long.valueOf(from));
        record.addProperty("to", Long.valueOf(to));
        submit(new Command(Command.DONE, from, to, bytes(record), null));
    }

    /** Waits until all writes issued up to now are flushed. {@code false} on timeout or a closed or broken journal. */
    boolean sync(long waitMillis)
    {
        CountDownLatch written = new CountDownLatch(1);
        // A barrier has no line, so submit accepts it even when the journal is broken; waiters are
        // still answered.
        if (!submit(new Command(Command.BARRIER, 0, 0, null, written))) {
            return false;
        }
        // The writer lets the barrier through a broken journal too; nothing was written then.
        return await(written, waitMillis) && !broken;
    }

    /** Drains the queue, fsyncs, closes the file and releases the directory lock. Repeatable. */
    void close(long waitMillis)
    {
        if (closed) {
            return;
        }
        CountDownLatch finished = new CountDownLatch(1);
        // The CLOSE command must be queued before closed is set, or submit would refuse it.
        submit(new Command(Command.CLOSE, 0, 0, null, finished));
        closed = true;
        // A timeout only stops the waiting; the writer still drains the queue and closes.
        await(finished, waitMillis);
    }

    long fileBytes() { return fileBytes.get(); }

    /** False once a write failed or the journal is closed. */
    boolean isHealthy() { return !broken && !closed; }

    private boolean submit(Command command)
    {
        // After a failure, commands that carry data are dropped, but barrier and close still pass
        // so their latches get counted down.
        if (closed || (broken && command.line != null)) {
            return false;
        }
        commands.add(command);
        return true;
    }

    private static boolean await(CountDownLatch latch, long waitMillis)
    {
        try {
            return latch.await(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // ---- writer thread: ----

    private void write()
    {
        try {
            // The file is compacted to the unresolved events at startup. If this fails, the
            // journal breaks, but the loop still runs so barriers and close are answered.
            rewrite(recovered);
        } catch (IOException | RuntimeException e)
        {
            fail(e);
        }
        List<Command> group = new ArrayList<>();
        boolean closing;
        do {
            Command first;
            try {
                // Example: lastForce 10_000 and now 10_700 give a 300 ms poll. A negative value is
                // raised to 1 ms. When nothing is dirty there is nothing to fsync, so take()
                // blocks.
                long untilForce = lastForce + FORCE_INTERVAL_MILLIS - System.currentTimeMillis();
                first = dirty ?
                        commands.poll(Math.max(1, untilForce), TimeUnit.MILLISECONDS) :
                        commands.take();
            } catch (InterruptedException e)
            {
                // On interrupt the lock is released but no latch is counted down; callers run into
                // their timeouts.
                release();
                return;
            }
            group.clear();
            // A poll timeout yields null; the group is then empty, but the step below still runs
            // the pending fsync.
            if (first != null) {
                group.add(first);
            }
            commands.drainTo(group);
            closing = false;
            for (Command command : group) {
                // Commands queued after CLOSE in the same group are not written.
                if (command.kind == Command.CLOSE) {
                    closing = true;
                } else if (!closing && command.line != null) {
                    apply(command);
                }
            }
            try {
                if (!broken) {
                    // The flush must come before tidy(): truncating or re-reading the file with
                    // lines still buffered would lose them or write them after the truncation.
                    out.flush();
                    tidy();
                    // While events keep arriving, this gives at most one fsync per interval
                    // (events every 100 ms mean one fsync a second). Closing always forces.
                    if (dirty && (closing || System.currentTimeMillis() - lastForce >= FORCE_INTERVAL_MILLIS)) {
                        force();
                    }
                }
            } catch (IOException | RuntimeException e)
            {
                fail(e);
            }
            // Barriers are released after the flush, so their lines have reached the OS but are
            // fsynced only if this round forced.
            for (Command command : group) {
                if (command.kind == Command.BARRIER) {
                    command.latch.countDown();
                }
            }
        } while (!closing);
        // The lock is released before the close latch counts down, so close() returns with the
        // directory free.
        release();
        for (Command command : group) {
            if (command.kind == Command.CLOSE) {
                command.latch.countDown();
            }
        }
    }

    private void apply(Command command)
    {
        if (broken) {
            return; // events are kept in memory only now
        }
        try {
            out.write(command.line);
            out.write('\n');
            // The +1 for the newline matches Entry.bytes, so bytes counted while writing and bytes
            // from load() agree.
            int length = command.line.length + 1;
            fileBytes.addAndGet(length);
            dirty = true;
            if (command.kind == Command.APPEND) {
                // Only event lines are tracked as live; batch and done records count toward
                // fileBytes alone, so compaction treats them as dead weight.
                live.put(Long.valueOf(command.from), Integer.valueOf(length));
                liveBytes += length;
            } else if (command.kind == Command.DONE)
            {
                // The range is inclusive at both ends. from must not exceed to: subMap throws
                // then, and the catch breaks the journal.
                NavigableMap<Long, Integer> finished = live.subMap(Long.valueOf(command.from), true,
                        Long.valueOf(command.to), true);
                for (Integer bytes : finished.values()) {
                    liveBytes -= bytes.intValue();
                }
                finished.clear();
            }
        } catch (IOException | RuntimeException e)
        {
            fail(e);
        }
    }

    /**
     * Compaction: once nothing is live anymore the file is truncated; it is
     * rewritten once it is larger than {@link #COMPACT_MIN_BYTES} and less
     * than half of it is still live.
     */
    private void tidy() throws IOException
    {
        long size = fileBytes.get();
        // With no unresolved event left, the remaining batch and done records carry no
        // information, so the file is cut to zero.
        if (live.isEmpty()) {
            if (size > 0) {
                stream.getChannel().truncate(0);
                fileBytes.set(0);
                dirty = false;
            }
        } else if (size > COMPACT_MIN_BYTES && size > 2 * liveBytes) {
            // This re-reads the file from disk, which is complete only because out was flushed
            // just before.
            rewrite(load(file));
        }
    }

    /**
     * Writes {@code state} as the new file ({@code journal.jsonl.tmp} is
     * written completely and forced, then atomically moved over) and reopens
     * it.
     */
    private void rewrite(Recovered state) throws IOException
    {
        // The old stream is flushed and closed first, so no buffered line is lost and the file is
        // not held open during the move.
        closeStream();
        File temp = new File(directory, TEMP);
        FileOutputStream tempStream = new FileOutputStream(temp);
        long size = 0;
        // live is rebuilt from the state being written; the batch record is not tracked in it.
        this.live.clear();
        liveBytes = 0;
        try {
            OutputStream tempOut = new BufferedOutputStream(tempStream);
            for (Entry entry : state.events) {
                tempOut.write(entry.line);
                tempOut.write('\n');
                live.put(Long.valueOf(entry.seq), Integer.valueOf(entry.bytes));
                liveBytes += entry.bytes;
                size += entry.bytes;
            }
            // The batch record is only kept while some of its events are still unresolved.
            if (state.batchId != null && !state.batchEvents().isEmpty()) {
                JsonObject record = new JsonObject();
                record.addProperty("op", "batch");
                record.addProperty("id", state.batchId);
                record.addProperty("from", Long.valueOf(state.batchFrom));
                record.addProperty("to", Long.valueOf(state.batchTo));
                byte[] line = bytes(record);
                tempOut.write(line);
                tempOut.write('\n');
                size += line.length + 1;
            }
            tempOut.flush();
            // The temp file is forced before the move, so a crash never leaves a renamed but
            // partly written journal.
            tempStream.getChannel().force(true);
        } finally
        {
            tempStream.close();
        }
        try {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e)
        {
            // Where the file system cannot rename atomically, a plain replace is used.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        forceDirectory(); // make the rename itself durable
        fileBytes.set(size);
        openStream();
        dirty = false;
        // The new file has just been forced, so nothing is dirty and the fsync interval starts
        // over.
        lastForce = System.currentTimeMillis();
    }

    /** Best effort: fsyncing a directory is not supported on every platform. */
    private void forceDirectory()
    {
        try {
            FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ);
            try {
                channel.force(true);
            } finally
            {
                channel.close();
            }
        } catch (IOException | RuntimeException e)
        {
            // ignored, best effort
        }
    }

    private void openStream() throws IOException
    {
        // Append mode sends every write to the current end, including after a truncate to 0.
        stream = new FileOutputStream(file, true);
        out = new BufferedOutputStream(stream);
    }

    private void closeStream() throws IOException
    {
        if (stream != null) {
            try {
                out.flush();
            } finally
            {
                stream.close();
                stream = null;
                out = null;
            }
        }
    }

    private void force() throws IOException
    {
        // force(false) syncs the content and may leave metadata such as the modification time
        // unsynced.
        stream.getChannel().force(false);
        dirty = false;
        lastForce = System.currentTimeMillis();
    }

    /**
     * Drops the broken journal: the file can no longer be trusted, so it is
     * deleted as a best effort and until the next start events are kept in
     * memory only.
     */
    private void fail(Exception e)
    {
        if (broken) {
            return;
        }
        broken = true;
        dirty = false;
        try {
            closeStream();
        } catch (IOException ignored)
        {
        }
        // An absent file counts as removed. A file that stays behind is replayed at the next
        // start, so events may be delivered twice.
        boolean removed = !file.exists() || file.delete();
        fileBytes.set(removed ? 0 : file.length());
        platform.logSevere("Could not write the outgoing queue to " + file + " (" + e.getMessage()
                + "). Until the next start, waiting events are kept in memory only"
                + (removed ? "." : " -- and the file could not be removed either, so some events may be sent twice after the next start."));
    }

    private void release()
    {
        try {
            // When broken, fail() has already closed the stream.
            if (!broken) {
                closeStream();
            }
        } catch (IOException | RuntimeException e)
        {
            fail(e);
        }
        try {
            lock.release();
            lockChannel.close();
        } catch (IOException ignored)
        {
        }
    }

    /**
     * Reads the journal file, tolerating unreadable lines and unknown
     * operations. Events resolved under {@code done} have dropped out of the
     * result.
     */
    static Recovered load(File file) throws IOException
    {
        TreeMap<Long, Entry> events = new TreeMap<>();
        String batchId = null;
        long batchFrom = 0;
        // from 0 with to -1 is an empty range.
        long batchTo = -1;
        long lastSeq = 0;
        int unreadable = 0;
        if (!file.isFile()) {
            // A fresh journal starts numbering at 1.
            return new Recovered(Collections.<Entry>emptyList(), null, 0, -1, 1, 0);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and not counted as unreadable.
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    JsonObject record = GSON.fromJson(line, JsonObject.class);
                    // A line holding the JSON literal null gives a null record; JSON that is not
                    // an object throws and is counted below.
                    String op = record == null ? null : string(record, "op");
                    if (op == null) {
                        unreadable++;
                    } else if ("event".equals(op)) {
                        Entry entry = decode(record, line);
                        // When a seq appears twice, the later line wins.
                        events.put(Long.valueOf(entry.seq), entry);
                        lastSeq = Math.max(lastSeq, entry.seq);
                    } else if ("batch".equals(op))
                    {
                        String id = string(record, "id");
                        if (id == null) {
                            unreadable++;
                        } else {
                            // Only the last batch record is kept.
                            batchId = id;
                            batchFrom = record.get("from").getAsLong();
                            batchTo = record.get("to").getAsLong();
                            lastSeq = Math.max(lastSeq, batchTo);
                        }
                    } else if ("done".equals(op))
                    {
                        long from = record.get("from").getAsLong();
                        long to = record.get("to").getAsLong();
                        if (from <= to) {
                            // A done record removes only the events read before it; an event line
                            // that comes after its done record stays unresolved.
                            events.subMap(Long.valueOf(from), true, Long.valueOf(to), true).clear();
                        }
                        // done and batch records advance lastSeq too, so the numbers of resolved
                        // events are not handed out again.
                        lastSeq = Math.max(lastSeq, to);
                    }
                } catch (RuntimeException e)
                {
                    unreadable++;
                }
            }
        } finally
        {
            reader.close();
        }
        // The batch is dropped once no unresolved event falls in its range.
        if (batchId != null && events.subMap(Long.valueOf(batchFrom), true, Long.valueOf(batchTo), true).isEmpty()) {
            batchId = null; // the whole batch has been resolved in the meantime
        }
        // Example: with events 3 and 4 left and a done up to 7, nextSeq is 8.
        return new Recovered(new ArrayList<>(events.values()), batchId, batchFrom, batchTo, lastSeq + 1, unreadable);
    }

    /** One {@code event} record (without line delimiter). */
    static byte[] eventLine(long seq, long queuedAt, InteractionTO interaction)
    {
        JsonObject record = new JsonObject();
        record.addProperty("op", "event");
        record.addProperty("seq", Long.valueOf(seq));
        record.addProperty("at", Long.valueOf(queuedAt));
        record.addProperty("user", interaction.getUsername());
        if (interaction.getTimestamp() != null) {
            record.addProperty("time", interaction.getTimestamp().toString());
        }
        record.addProperty("type", interaction.getInteractionType());
        record.addProperty("msg", interaction.getMessage());
        if (!interaction.getMeta().isEmpty()) {
            JsonObject meta = new JsonObject();
            // A null value becomes JSON null; decode() maps it back to null.
            for (java.util.Map.Entry<String, String> item : interaction.getMeta().entrySet()) {
                meta.addProperty(item.getKey(), item.getValue());
            }
            record.add("meta", meta);
        }
        return bytes(record);
    }

    private static Entry decode(JsonObject record, String line)
    {
        long seq = record.get("seq").getAsLong();
        long queuedAt = record.get("at").getAsLong();
        String time = string(record, "time");
        Map<String, String> meta = null;
        JsonElement metaElement = record.get("meta");
        if (metaElement != null && metaElement.isJsonObject()) {
            meta = new LinkedHashMap<>();
            for (java.util.Map.Entry<String, JsonElement> item : metaElement.getAsJsonObject().entrySet()) {
                meta.put(item.getKey(), item.getValue().isJsonNull() ? null : item.getValue().getAsString());
            }
        }
        // The time is written with toString() and read back with parse(). A DateTimeParseException
        // is a RuntimeException, so the line counts as unreadable.
        InteractionTO interaction = new InteractionTO(string(record, "user"),
                time == null ? null : ZonedDateTime.parse(time),
                string(record, "type"), string(record, "msg"), meta);
        // The original line is kept so that a rewrite copies it byte for byte instead of
        // re-serializing it.
        return new Entry(seq, queuedAt, interaction, line.getBytes(StandardCharsets.UTF_8));
    }

    private static String string(JsonObject record, String key)
    {
        JsonElement element = record.get(key);
        // getAsString throws on an object or array value, which makes the line unreadable.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static byte[] bytes(JsonObject record)
    {
        return GSON.toJson(record).getBytes(StandardCharsets.UTF_8);
    }

    /** An <i>unresolved</i> event of the journal -- the payload is the original {@code event} record line. */
    static final class Entry
    {
        final long seq;
        final long queuedAt;
        final InteractionTO interaction;
        /** Payload bytes without line delimiter (the "event" record's JSON). */
        final byte[] line;
        /** Bytes written in the journal file, including line delimiter (compaction bookkeeping). */
        final int bytes;

        Entry(long seq, long queuedAt, InteractionTO interaction, byte[] line)
        {
            this.seq = seq;
            this.queuedAt = queuedAt;
            this.interaction = interaction;
            this.line = line;
            bytes = line.length + 1;
        }
    }

    /**
     * The journal as found at open time. {@code unreadable} counts the lines
     * that could not be interpreted.
     */
    static final class Recovered
    {
        final List<Entry> events;
        /** The last recorded batch that still has unresolved events, {@code null} when there is none. */
        final String batchId;
        final long batchFrom;
        final long batchTo;
        /** The next sequence number to assign. */
        final long nextSeq;
        final int unreadable;

        Recovered(List<Entry> events, String batchId, long batchFrom, long batchTo,
                long nextSeq, int unreadable)
        {
            // A read-only view over the list that was passed in.
            this.events = Collections.unmodifiableList(events);
            this.batchId = batchId;
            this.batchFrom = batchFrom;
            this.batchTo = batchTo;
            this.nextSeq = nextSeq;
            this.unreadable = unreadable;
        }

        /** The unresolved events within the batch's range, oldest first. */
        List<Entry> batchEvents()
        {
            List<Entry> batch = new ArrayList<>();
            if (batchId == null) {
                return batch;
            }
            for (Entry entry : events) {
                // Both ends of the range are inclusive, as in load().
                if (entry.seq >= batchFrom && entry.seq <= batchTo) {
                    batch.add(entry);
                }
            }
            return batch;
        }
    }

    private static final class Command
    {
        static final int APPEND = 0;
        static final int RECORD = 1;
        static final int DONE = 2;
        static final int BARRIER = 3;
        static final int CLOSE = 4;

        final int kind;
        final long from;
        final long to;
        final byte[] line;
        final CountDownLatch latch;

        Command(int kind, long from, long to, byte[] line, CountDownLatch latch)
        {
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.line = line;
            this.latch = latch;
        }
    }

}
