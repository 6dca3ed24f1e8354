package eu.mc.sync.logic.services.message;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Decides whether a JSON text component from Discord may be shown through {@code tellraw}, and
 * builds that command.
 *
 * <h3>What counts as safe</h3>
 * The component arrives from outside and runs as a console command, so it is checked against an
 * allowlist of plain text formatting, token by token:
 * <ul>
 *   <li>a JSON string (plain text), a non-empty array of components, or an object with a string
 *       {@code text} and nothing but {@code color} (a named colour or {@code #RRGGBB}),
 *       {@code bold}/{@code italic}/{@code underlined}/{@code strikethrough}/{@code obfuscated}
 *       (booleans), {@code font} (a resource location, for emoji glyphs), {@code type} ("text") and
 *       {@code extra} (a non-empty array of components);</li>
 *   <li>so no click or hover events (they run commands, open URLs or show made-up items), no
 *       {@code selector}, {@code score}, {@code nbt}, {@code keybind}, {@code translate} or
 *       {@code insertion}: nothing that runs, resolves or reveals anything on the server;</li>
 *   <li>strict JSON only, with every duplicate key checked, no control characters in the raw text
 *       (a line break would end the console line), at most {@value #MAX_LENGTH} characters and
 *       {@value #MAX_DEPTH} levels of nesting.</li>
 * </ul>
 * Anything else is shown as the message's plain text instead.
 */
public final class EmojiComponent {

    /** Longer components are not shown as components; Discord messages are far shorter. */
    static final int MAX_LENGTH = 32000;

    /** Deeper nesting has no use in a chat line and would only cost stack. */
    static final int MAX_DEPTH = 16;

    /**
     * Matched whole with matches(), so exactly six hex digits follow the '#': "#FF00aa" passes,
     * "#FFF" and "#FF00aa1" do not.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

    /**
     * With matches() a name must equal one alternative entirely, so "blue" passes and "blue2" or
     * "Blue" do not.
     */
    private static final Pattern NAMED_COLOR = Pattern.compile("black|dark_blue|dark_green|dark_aqua|dark_red"
            + "|dark_purple|gold|gray|dark_gray|blue|green|aqua|red|light_purple|yellow|white|reset");

    /**
     * An optional lower-case namespace and colon, then a lower-case path: "minecraft:default" and
     * "default" pass, anything with a space or capital does not.
     */
    private static final Pattern RESOURCE_LOCATION = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /** Characters a selector argument may hold without quotes. */
    private static final Pattern UNQUOTED = Pattern.compile("[0-9A-Za-z_.+-]+");

    private EmojiComponent() {
    }

    /** Whether {@code component} is a JSON text component of plain formatting only (see the class comment). */
    public static boolean isSafe(String component) {
        // The length is checked before the character scan, so no more than MAX_LENGTH characters
        // are ever scanned or parsed. Whitespace alone is rejected.
        if (component == null || component.trim().isEmpty() || component.length() > MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < component.length(); i++) {
            char character = component.charAt(i);
            // Only raw characters count here: an escaped "\n" inside a JSON string is a backslash
            // and a letter and passes, since it cannot break the console line.
            if (character < 0x20 || character == 0x7f) {
                return false;
            }
        }
        JsonReader reader = new JsonReader(new StringReader(component));
        // Strict mode rejects comments, single quotes and unquoted names, which lenient parsing
        // would accept.
        reader.setLenient(false);
        try {
            // Anything after the first value, such as a second value or stray text, makes this
            // false or throws; both reject the component.
            return component(reader, 0) && reader.peek() == JsonToken.END_DOCUMENT;
        } catch (IOException | RuntimeException malformed) {
            // Gson reports malformed JSON as MalformedJsonException (an IOException) or IllegalStateException.
            return false;
        }
    }

    /**
     * The console command that shows {@code component} to every online player except the muted ones:
     * {@code tellraw @a[name=!Alex,name=!"odd name"] <component>}.
     *
     * @throws IllegalArgumentException for a component that is not {@link #isSafe safe}; nothing
     *                                  unchecked reaches the console
     */
    public static String tellraw(String component, Set<String> mutedNames) {
        if (!isSafe(component)) {
            throw new IllegalArgumentException("unsafe text component");
        }
        // The selector follows "@a" directly with no space, as the selector syntax requires.
        StringBuilder command = new StringBuilder("tellraw @a");
        StringBuilder selector = new StringBuilder();
        // Sorted: the same mutes always give the same command.
        Set<String> names = mutedNames == null ? new TreeSet<String>() : new TreeSet<String>(mutedNames);
        for (String name : names) {
            if (name == null || name.trim().isEmpty() || hasControlCharacter(name)) {
                continue; // no player can carry such a name
            }
            // For the names {"Alex", "odd name"} this builds [name=!Alex,name=!"odd name"]; the
            // name is trimmed, as the mutes store keeps it.
            selector.append(selector.length() == 0 ? "[" : ",").append("name=!").append(selectorValue(name.trim()));
        }
        if (selector.length() > 0) {
            command.append(selector).append(']');
        }
        // The component was checked untrimmed; trimming only drops outer whitespace, which leaves
        // the checked JSON unchanged.
        return command.append(' ').append(component.trim()).toString();
    }

    /** A name as a selector value: bare when the parser takes it bare, otherwise quoted and escaped. */
    private static String selectorValue(String name) {
        // "Steve_1" stays bare; a name with a space or another character outside the set is
        // quoted.
        if (UNQUOTED.matcher(name).matches()) {
            return name;
        }
        // Backslashes are doubled before quotes are escaped, or the backslash added for a quote
        // would be doubled too: a"b becomes "a\"b".
        return '"' + name.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static boolean hasControlCharacter(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < 0x20 || text.charAt(i) == 0x7f) {
                return true;
            }
        }
        return false;
    }

    /** Reads one component; false as soon as anything outside the allowlist turns up. */
    private static boolean component(JsonReader reader, int depth) throws IOException {
        // Depth grows by one per array, whether top-level or extra; an object adds no level of its
        // own.
        if (depth > MAX_DEPTH) {
            return false;
        }
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
            reader.nextString();
            return true;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            return list(reader, depth);
        }
        if (token != JsonToken.BEGIN_OBJECT) {
            return false;
        }
        // Every key is checked as it comes, so a duplicate key has to pass the allowlist again and
        // cannot slip in a second value.
        reader.beginObject();
        boolean hasText = false;
        while (reader.hasNext()) {
            String key = reader.nextName();
            boolean valid;
            if ("text".equals(key)) {
                valid = reader.peek() == JsonToken.STRING;
                if (valid) {
                    reader.nextString();
                    hasText = true;
                }
            } else if ("color".equals(key)) {
                valid = string(reader, HEX_COLOR, NAMED_COLOR);
            } else if ("font".equals(key)) {
                valid = string(reader, RESOURCE_LOCATION, RESOURCE_LOCATION);
            } else if ("type".equals(key)) {
                // nextString runs only when the value is a string, because && stops at the first
                // false.
                valid = reader.peek() == JsonToken.STRING && "text".equals(reader.nextString());
            } else if ("bold".equals(key) || "italic".equals(key) || "underlined".equals(key)
                    || "strikethrough".equals(key) || "obfuscated".equals(key)) {
                valid = reader.peek() == JsonToken.BOOLEAN;
                if (valid) {
                    reader.nextBoolean();
                }
            } else if ("extra".equals(key)) {
                valid = reader.peek() == JsonToken.BEGIN_ARRAY && list(reader, depth);
            } else {
                // Unknown keys reject the whole component rather than being skipped, so their
                // values are never read.
                valid = false;
            }
            if (!valid) {
                return false;
            }
        }
        reader.endObject();
        // An object without text, such as {"color":"red"}, is rejected even when every key it has
        // is allowed.
        return hasText;
    }

    /** A non-empty array of components; Minecraft refuses an empty one. */
    private static boolean list(JsonReader reader, int depth) throws IOException {
        reader.beginArray();
        // An empty array is rejected at once; the unread end of the array does not matter, because
        // the whole check fails.
        if (!reader.hasNext()) {
            return false;
        }
        while (reader.hasNext()) {
            if (!component(reader, depth + 1)) {
                return false;
            }
        }
        reader.endArray();
        return true;
    }

    /** A string value matching one of two patterns. */
    private static boolean string(JsonReader reader, Pattern one, Pattern other) throws IOException {
        if (reader.peek() != JsonToken.STRING) {
            return false;
        }
        String value = reader.nextString();
        // For the font both patterns are the same; the two-pattern form exists for colours.
        return one.matcher(value).matches() || other.matcher(value).matches();
    }
}
