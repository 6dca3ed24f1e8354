package eu.mc.sync.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release number of MC-Sync as Modrinth and the build write it ({@code 1.4.0},
 * {@code v1.5}, {@code 1.5.0-beta.2}, {@code 1.5.0+1.20.4}), ordered the way a person
 * reads it.
 *
 * <p>The ordering follows semantic versioning, because that is how the project numbers
 * its releases: the numeric parts are compared as numbers (1.10 is newer than 1.9), a
 * missing part counts as zero (1.4 equals 1.4.0), a pre-release ({@code -beta.2},
 * {@code -SNAPSHOT}) comes before the release with the same numbers, and build metadata
 * after {@code +} (often the Minecraft version) takes no part in the order.
 */
public final class ModVersion {

    /** Optional "v", dotted numbers, optional "-pre.release", optional "+build". */
    private static final Pattern FORMAT = Pattern.compile(
            "[vV]?(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z.-]+))?(?:\\+[0-9A-Za-z.-]+)?");

    /**
     * The trimmed input, kept for toString only; ordering uses the parsed parts.
     */
    private final String text;
    private final List<Long> numbers;
    /** The dot-separated pre-release identifiers; empty for a release. */
    private final List<String> preRelease;

    private ModVersion(String text, List<Long> numbers, List<String> preRelease) {
        this.text = text;
        this.numbers = numbers;
        this.preRelease = preRelease;
    }

    /**
     * Reads a version number.
     *
     * @return the version, or null when the text is missing or no version number we can
     * compare -- callers then skip it rather than guess.
     */
    public static ModVersion parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        Matcher matcher = FORMAT.matcher(trimmed);
        // matches() needs the whole trimmed text to fit, so "1.4.0 final" or "release" gives null.
        if (!matcher.matches()) {
            return null;
        }
        List<Long> numbers = new ArrayList<Long>();
        for (String part : matcher.group(1).split("\\.")) {
            // More than 18 digits is no real version and would overflow a long.
            if (part.length() > 18) {
                return null;
            }
            // Leading zeros are allowed and dropped: "1.04" reads as [1, 4].
            numbers.add(Long.valueOf(part));
        }
        // Trailing zeros carry no meaning: 1.4 and 1.4.0 are the same release.
        while (numbers.size() > 1 && numbers.get(numbers.size() - 1) == 0L) {
            numbers.remove(numbers.size() - 1);
        }
        List<String> preRelease = new ArrayList<String>();
        if (matcher.group(2) != null) {
            for (String identifier : matcher.group(2).split("\\.")) {
                // An empty identifier, such as the one between the dots of "beta..2", makes the
                // whole version unreadable.
                if (identifier.isEmpty()) {
                    return null;
                }
                preRelease.add(identifier);
            }
        }
        return new ModVersion(trimmed, Collections.unmodifiableList(numbers),
                Collections.unmodifiableList(preRelease));
    }

    /** Whether this version is a later release than {@code other}. */
    public boolean isNewerThan(ModVersion other) {
        // A null other never counts as older.
        return other != null && compareTo(other) > 0;
    }

    private int compareTo(ModVersion other) {
        int length = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < length; i++) {
            long mine = i < numbers.size() ? numbers.get(i) : 0L;
            long theirs = i < other.numbers.size() ? other.numbers.get(i) : 0L;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        // Same numbers: the release itself is later than any of its pre-releases.
        if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
            // Exactly one side is a release here; true sorts above false, so 1.5.0 is newer than
            // 1.5.0-beta.2.
            return Boolean.compare(preRelease.isEmpty(), other.preRelease.isEmpty());
        }
        int shared = Math.min(preRelease.size(), other.preRelease.size());
        for (int i = 0; i < shared; i++) {
            int order = compareIdentifiers(preRelease.get(i), other.preRelease.get(i));
            if (order != 0) {
                return order;
            }
        }
        // beta < beta.1: more identifiers with an equal start is the later one.
        return Integer.compare(preRelease.size(), other.preRelease.size());
    }

    /** Numeric identifiers compare as numbers and before words; words compare as text. */
    private static int compareIdentifiers(String mine, String theirs) {
        boolean mineNumeric = isNumeric(mine);
        boolean theirsNumeric = isNumeric(theirs);
        if (mineNumeric && theirsNumeric) {
            // Compare by length first so long digit runs cannot overflow.
            String a = stripLeadingZeros(mine);
            String b = stripLeadingZeros(theirs);
            // "10" beats "9" on length; at equal length, digit-by-digit text order matches numeric
            // order.
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        if (mineNumeric != theirsNumeric) {
            // A numeric identifier sorts first: beta.1 < beta.rc.
            return mineNumeric ? -1 : 1;
        }
        // This is plain char-code order, so upper case sorts before lower: "RC" < "beta".
        return mine.compareTo(theirs);
    }

    private static boolean isNumeric(String identifier) {
        for (int i = 0; i < identifier.length(); i++) {
            // FORMAT lets only ASCII letters, digits, dots and hyphens into an identifier, and
            // parse rejects empty ones.
            if (!Character.isDigit(identifier.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        // The loop stops one short of the end, so "000" becomes "0" rather than an empty string.
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }

    /** The version as it was written, so log lines show what Modrinth and the build show. */
    @Override
    public String toString() {
        return text;
    }
}
