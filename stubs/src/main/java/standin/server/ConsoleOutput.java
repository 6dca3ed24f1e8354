/*
 * Stand-in for a Paper/Spigot server: the server's terminal. Part of the plain stand-in server
 * that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the stand-in server shows on its terminal: the formatted log lines and what players
 * receive. Every line is also kept, so a test can read or wait for what a person would have seen.
 */
final class ConsoleOutput {

    private final PrintStream terminal;

    /** Every line shown so far, in order; guarded by its own monitor, which also wakes waiters. */
    private final List<String> lines = new ArrayList<>();

    ConsoleOutput(final PrintStream terminal) {
        this.terminal = terminal;
    }

    /**
     * Shows the text; text with line breaks (a stack trace) is kept as one entry per line.
     */
    void print(final String text) {
        final String[] parts = text.split("\r?\n", -1);
        synchronized (lines) {
            // The trailing empty part after a final line break is no line of its own.
            final int count = parts.length > 1 && parts[parts.length - 1].isEmpty()
                ? parts.length - 1 : parts.length;
            for (int i = 0; i < count; i++) {
                terminal.println(parts[i]);
                lines.add(parts[i]);
            }
            lines.notifyAll();
        }
        terminal.flush();
    }

    /** A copy of every line shown so far. */
    List<String> printed() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * Waits until some line shown since the start contains the fragment.
     *
     * @return false when no such line appeared within the time.
     */
    boolean awaitPrinted(final String fragment, final long millis) {
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        synchronized (lines) {
            int checked = 0;
            while (true) {
                // Only the lines added since the last look need checking.
                for (; checked < lines.size(); checked++) {
                    if (lines.get(checked).contains(fragment)) {
                        return true;
                    }
                }
                final long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    return false;
                }
                try {
                    lines.wait(left);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * Minecraft's formatting codes (a section sign and one character) are dropped; a terminal
     * shows the words, not the colours.
     */
    static String withoutFormatting(final String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder plain = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            plain.append(c);
        }
        return plain.toString();
    }
}
