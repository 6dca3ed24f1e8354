package eu.mc.sync.logic.services.console;

import java.util.function.LongSupplier;

/**
 * The live console's watch window: open for a number of seconds, then closed again without anyone
 * having to close it. A Discord user who stops watching therefore never leaves the upload running.
 *
 * <p>Time is taken from a monotonic clock, so a change of the wall clock neither ends nor stretches
 * an open window.
 */
public final class ConsoleWatch {

    private final LongSupplier clockMillis;

    /** When the window closes, in clock millis; {@link Long#MIN_VALUE} = never opened. */
    private long closesAt = Long.MIN_VALUE;

    public ConsoleWatch() {
        this(new LongSupplier() {
            @Override
            public long getAsLong() {
                // nanoTime has an arbitrary origin, so these millis only mean something as
                // differences between two readings of this clock.
                return System.nanoTime() / 1_000_000L;
            }
        });
    }

    /** @param clockMillis time source in milliseconds; replaceable in tests */
    ConsoleWatch(LongSupplier clockMillis) {
        this.clockMillis = clockMillis;
    }

    /**
     * Opens the window for {@code seconds} from now. A new call replaces the previous window, so a
     * shorter or zero length also shortens or closes one that is open.
     */
    public synchronized void open(int seconds) {
        long now = clockMillis.getAsLong();
        // The multiply is done in long, so even Integer.MAX_VALUE seconds cannot overflow; zero or
        // less sets the end to now, which isOpen already reads as closed.
        closesAt = seconds > 0 ? now + seconds * 1000L : now;
    }

    public synchronized boolean isOpen() {
        // Strict less-than: the window is closed at closesAt itself, and never open before the
        // first open call.
        return clockMillis.getAsLong() < closesAt;
    }

    /** Whole seconds left, rounded up; zero when the window is closed. */
    public synchronized int remainingSeconds() {
        long now = clockMillis.getAsLong();
        if (now >= closesAt) {
            return 0; // also guards the subtraction below against the never-opened sentinel
        }
        // Rounds up: 1,001 ms left gives (1001 + 999) / 1000 = 2 seconds.
        long left = (closesAt - now + 999L) / 1000L;
        return (int) Math.min(Integer.MAX_VALUE, left);
    }
}
