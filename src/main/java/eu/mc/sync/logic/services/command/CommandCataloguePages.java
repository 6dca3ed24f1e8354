package eu.mc.sync.logic.services.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * The command catalogue as a list of usages, and how it is cut into pages for the upload.
 *
 * <p>The catalogue text (what {@code PlatformAdapter.commandCatalogue} answers) holds one command
 * usage per line, e.g. {@code whitelist add <player>}; blank lines and lines starting with
 * {@code #} carry nothing.
 */
public final class CommandCataloguePages {

    /** Commands per uploaded page: small enough for one request, few pages for a big server. */
    static final int PAGE_SIZE = 100;

    /** Case-insensitive first, so the list reads alphabetically; exact order breaks the ties. */
    private static final Comparator<String> ORDER = new Comparator<String>() {
        @Override
        public int compare(String left, String right) {
            // Gives 0 only for equal strings, so the TreeSet drops exact duplicates but keeps both
            // "Ban" and "ban", "Ban" first.
            int ignoringCase = left.compareToIgnoreCase(right);
            return ignoringCase != 0 ? ignoringCase : left.compareTo(right);
        }
    };

    private CommandCataloguePages() {
    }

    /**
     * The usages of a catalogue text, sorted and without duplicates. The server's command map has
     * no stable order, and aliases repeat usages: sorted and de-duplicated, an unchanged catalogue
     * always gives the same list and so the same fingerprint.
     */
    public static List<String> linesOf(String catalogue) {
        // The TreeSet sorts and de-duplicates in one pass.
        TreeSet<String> lines = new TreeSet<String>(ORDER);
        if (catalogue != null) {
            // Splits at \r\n, \n or a lone \r, so every line-ending style breaks into the same
            // lines.
            for (String line : catalogue.split("\\r?\\n|\\r")) {
                String usage = line.trim();
                // Checked after trimming, so an indented "#" line is a comment too.
                if (!usage.isEmpty() && !usage.startsWith("#")) {
                    lines.add(usage);
                }
            }
        }
        return new ArrayList<String>(lines);
    }

    /** A SHA-256 hex digest of the whole list, which tells an unchanged catalogue from a changed one. */
    public static String fingerprint(List<String> commands) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String command : commands) {
                digest.update(command.getBytes(StandardCharsets.UTF_8));
                // A separator no usage holds, so ["ab", "c"] and ["a", "bc"] differ.
                digest.update((byte) '\n');
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte, the mask undoing the sign extension of b >> 4; the 32
                // bytes give 64 lowercase characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * How many pages {@code total} commands take. An empty catalogue still takes one (empty) page,
     * so the bot learns that nothing may be shown - say after {@code commands.mode} became off.
     */
    public static int pageCount(int total) {
        // Rounds up: 0 and 100 commands take 1 page, 101 take 2, 250 take 3.
        return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The commands on the 1-based {@code page}; empty past the end. */
    public static List<String> page(List<String> commands, int page) {
        // Page 1 starts at index 0, page 3 at 200.
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= commands.size()) {
            return Collections.emptyList();
        }
        // A copy rather than a subList view, so the page does not hang on to the full list.
        return new ArrayList<String>(commands.subList(from, Math.min(commands.size(), from + PAGE_SIZE)));
    }
}
