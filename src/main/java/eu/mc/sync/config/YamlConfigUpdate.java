package eu.mc.sync.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the keys a newer MC-Sync version reads to an existing {@code config.yml}, and
 * leaves every line the administrator has written exactly as it was.
 *
 * <p>A file is split into its lines and only entries are added, each with its comment and
 * default, at the end of the section they belong to. Nothing that is already there is touched.
 */
public final class YamlConfigUpdate {

    private YamlConfigUpdate() {}

    /** Outcome of {@link #merge}. */
    public static final class Result {
        private final String text;
        private final List<String> added;

        Result(String text, List<String> added) {
            this.text = text;
            this.added = Collections.unmodifiableList(added);
        }

        /** The file afterwards; identical to the input when {@link #changed()} is false. */
        public String text() {
            return text;
        }

        /** The leaf keys that were added, dotted like {@code feature.replies.panel}. */
        public List<String> added() {
            return added;
        }

        public boolean changed() {
            return !added.isEmpty();
        }
    }

    /**
     * Adds every entry {@code defaults} has and {@code current} does not: top-level entries at
     * the end of the file, nested ones at the end of their parent section.
     *
     * <p>A key counts as present when it is written somewhere in {@code current}.
     *
     * @param current  the installed {@code config.yml}
     * @param defaults {@code config.yml} as shipped in the same jar
     */
    public static Result merge(String current, String defaults) {
        return merge(current, defaults, new Predicate<String>() {
            @Override
            public boolean test(String path) {
                return false; // a bare merge only sees what is written down
            }
        });
    }

    /**
     * Like {@link #merge(String, String)}, but a path for which {@code present} is true
     * counts as present as well.
     */
    public static Result merge(String current, String defaults, Predicate<String> present) {
        // If the file contains a single CRLF, the whole output uses CRLF.
        String newline = current.contains("\r\n") ? "\r\n" : "\n";
        List<String> mine = lines(current);
        List<String> shipped = lines(defaults);
        Node mineRoot = parse(mine);
        Node shippedRoot = parse(shipped);

        Set<String> found = new HashSet<>();
        // Every written path counts as present, sections included, not just leaves.
        collect(mineRoot.children, found);
        Predicate<String> there = new Predicate<String>() {
            @Override
            public boolean test(String path) {
                return found.contains(path) || present.test(path);
            }
        };

        // If the shipped file has no nested keys, two spaces is taken as its indentation.
        int shippedUnit = indentUnit(shippedRoot, 2);
        // Indent inserted lines the way the file already does, or as shipped if it has no
        // nesting yet.
        int mineUnit = indentUnit(mineRoot, shippedUnit);

        // anchor line index -> lines to insert after it (-1: at the top of the file)
        Map<Integer, List<String>> inserts = new TreeMap<>();
        List<String> added = new ArrayList<>();
        walk(shippedRoot, shipped, mineRoot, there, shippedUnit, mineUnit, mine.size() - 1,
                inserts, added);
        // With nothing to add, the input string is returned exactly, including a missing final
        // newline.
        if (added.isEmpty()) return new Result(current, added);

        List<String> out = new ArrayList<>(mine);
        // descending, so one insertion cannot shift a position still to be used
        List<Integer> positions = new ArrayList<>(inserts.keySet());
        Collections.reverse(positions);
        for (Integer after : positions) {
            // MAX_VALUE, the largest key, is handled first and appends after the last original
            // line.
            out.addAll(after == Integer.MAX_VALUE ? out.size() : after + 1, inserts.get(after));
        }
        StringBuilder text = new StringBuilder();
        for (String line : out) {
            text.append(line).append(newline);
        }
        return new Result(text.toString(), added);
    }

    private static void walk(Node shippedParent, List<String> shipped, Node mineParent,
                             Predicate<String> present, int shippedUnit, int mineUnit,
                             int endOfFile, Map<Integer, List<String>> inserts,
                             List<String> added) {
        // Lines already waiting at this section's end belong to sections enclosing it that end on
        // the same line: this section's entries go before them, or they would land inside those.
        List<String> outer = mineParent == null ? null : inserts.get(mineParent.end);
        int outerLines = outer == null ? 0 : outer.size();
        for (Node node : shippedParent.children) {
            // A present section is descended into only when the shipped entry has children of its
            // own.
            if (present.test(node.path)) {
                Node mineNode = mineParent == null ? null : mineParent.child(node.path);
                if (!node.children.isEmpty()) {
                    walk(node, shipped, mineNode, present, shippedUnit, mineUnit, endOfFile,
                            inserts, added);
                }
                continue;
            }
            int after;
            if (shippedParent.path == null) {
                after = Integer.MAX_VALUE; // top level: after everything, nested additions to the last section included
            } else if (mineParent != null && mineParent.isBlockSection) {
                after = mineParent.end; // after the section's last entry, where it belongs
            } else {
                // The parent is missing from the file or holds an inline value; appending
                // under it would make the file invalid.
                continue;
            }
            List<String> block = new ArrayList<>();
            int first = node.commentStart;
            // One blank line is kept in front of the block when the shipped file has one there.
            if (first > 0 && shipped.get(first - 1).trim().isEmpty()) block.add(""); // blank line before
            // The block is the entry's comment, its key line and all nested lines, moved to the
            // file's indentation.
            for (int i = first; i <= node.end; i++) {
                block.add(reindent(shipped.get(i), shippedUnit, mineUnit));
            }
            List<String> at = inserts.get(after);
            if (at == null) {
                at = new ArrayList<>();
                inserts.put(after, at);
            }
            // Blocks from this section keep their order among themselves and stay in front of any
            // enclosing section's lines.
            at.addAll(at.size() - outerLines, block);
            // Only leaves are reported; a whole added section is listed as its leaf keys.
            collectLeaves(node, added);
        }
    }

    /**
     * Moves one level of indentation from {@code from} spaces to {@code to}.
     *
     * <p>A line whose indentation is not a multiple of {@code from} is returned unchanged.
     */
    private static String reindent(String line, int from, int to) {
        if (from == to) return line;
        int indent = indentOf(line);
        // From 2 to 4, an indentation of 6 becomes 12. An indentation of 3 is not a multiple of 2
        // and is left as written.
        if (indent % from != 0) return line;
        StringBuilder spaces = new StringBuilder();
        for (int i = 0; i < indent / from * to; i++) spaces.append(' ');
        return spaces + line.substring(indent);
    }

    private static void collect(List<Node> nodes, Set<String> paths) {
        for (Node node : nodes) {
            paths.add(node.path);
            collect(node.children, paths);
        }
    }

    private static void collectLeaves(Node node, List<String> paths) {
        if (node.children.isEmpty()) {
            paths.add(node.path);
            return;
        }
        for (Node child : node.children) collectLeaves(child, paths);
    }

    /** The smallest key indentation used anywhere, or {@code fallback} if there is none. */
    private static int indentUnit(Node root, int fallback) {
        int unit = Integer.MAX_VALUE;
        List<Node> pending = new ArrayList<>(root.children);
        while (!pending.isEmpty()) {
            Node node = pending.remove(pending.size() - 1);
            // Top-level keys, at indentation 0, do not count; list-item holders are not in the
            // tree.
            if (node.indent > 0) unit = Math.min(unit, node.indent);
            pending.addAll(node.children);
        }
        return unit == Integer.MAX_VALUE ? fallback : unit;
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) return lines;
        // The -1 keeps trailing empty strings. "a\nb\n" gives [a, b], and "a\n\n" gives [a, ""].
        String[] split = text.split("\r?\n", -1);
        int count = split.length;
        if (count > 0 && split[count - 1].isEmpty()) count--; // no line after the final newline
        for (int i = 0; i < count; i++) lines.add(split[i]);
        return lines;
    }

    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        return i;
    }

    private static boolean isContent(String line) {
        String trimmed = line.trim();
        return !trimmed.isEmpty() && !trimmed.startsWith("#");
    }

    /** A {@code key:} line with a plain, double-quoted or single-quoted key. */
    private static final Pattern KEY =
            Pattern.compile("^(\\s*)([A-Za-z0-9_.\\-]+|\"[^\"]*\"|'[^']*')\\s*:(\\s.*|)$");

    /**
     * Parses YAML block structure down to single {@code key: value} lines -- no more, since
     * that is all a merge can work with. Flow mappings, anchors and tags are not understood.
     */
    static Node parse(List<String> lines) {
        Node root = new Node(null, -1, -1, -1, true);
        List<Node> stack = new ArrayList<>();
        stack.add(root);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!isContent(line)) continue;
            int indent = indentOf(line);
            String rest = line.substring(indent);
            Node top = stack.get(stack.size() - 1);
            // A list item at its key's own indentation must not close that key, or the key's end
            // would stop short of its items.
            if (rest.startsWith("-") && top.indent >= 0 && indent == top.indent) {
                // a list item at its key's own indentation still belongs to that key
                extend(stack, i);
                stack.add(listItem(indent, i));
                continue;
            }
            // Entries at the same or deeper indentation are closed; the root is never popped.
            while (stack.size() > 1 && stack.get(stack.size() - 1).indent >= indent) {
                stack.remove(stack.size() - 1);
            }
            Node parent = stack.get(stack.size() - 1);
            Matcher key = KEY.matcher(line);
            // A "- key: v" line is a list item, not a section entry.
            if (key.matches() && !rest.startsWith("-")) {
                String name = unquote(key.group(2));
                String value = key.group(3).trim();
                // no value on the key line: the entry's content follows on the next lines
                boolean blockSection = value.isEmpty() || value.startsWith("#");
                String path = parent.path == null ? name : parent.path + "." + name;
                Node node = new Node(path, indent, i, commentStart(lines, i), blockSection);
                parent.children.add(node);
                extend(stack, i);
                stack.add(node);
            } else {
                extend(stack, i);
                if (rest.startsWith("-")) stack.add(listItem(indent, i));
            }
        }
        return root;
    }

    /**
     * Holds the lines of a list item, so that keys written below it are the item's fields and
     * not entries of the section. It is no part of the tree.
     */
    private static Node listItem(int indent, int line) {
        // Its null path keeps it out of every path lookup.
        return new Node(null, indent, line, line, false);
    }

    /** Lets every open entry (not the root) reach down to {@code line}. */
    private static void extend(List<Node> stack, int line) {
        // The root, at index 0, is skipped, so its end stays at -1.
        for (int s = 1; s < stack.size(); s++) stack.get(s).end = line;
    }

    /** The first line of the comment block directly above {@code keyLine}, or the key line itself. */
    private static int commentStart(List<String> lines, int keyLine) {
        int start = keyLine;
        while (start > 0 && lines.get(start - 1).trim().startsWith("#")) start--;
        return start;
    }

    private static String unquote(String key) {
        // The quotes are stripped; escapes inside them are kept as written.
        if (key.length() >= 2 && (key.startsWith("\"") || key.startsWith("'"))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    static final class Node {
        final String path;
        final int indent;
        final int commentStart;
        final boolean isBlockSection;
        /** Index of the last line belonging to this entry, nested content included. */
        int end;
        final List<Node> children = new ArrayList<>();

        Node(String path, int indent, int keyLine, int commentStart, boolean isBlockSection) {
            this.path = path;
            this.indent = indent;
            this.end = keyLine;
            this.commentStart = commentStart;
            this.isBlockSection = isBlockSection;
        }

        Node child(String childPath) {
            for (Node child : children) {
                // Children are matched by their full dotted path, not by their own key alone.
                if (child.path.equals(childPath)) return child;
            }
            return null;
        }
    }
}
