package eu.mc.sync.logic.services.command;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names from a server's {@code whitelist.json}: {@code [{"uuid": ..., "name": ...}, ...]}.
 * For platforms that offer no whitelist of their own; the file is what the vanilla server keeps.
 */
public final class WhitelistFile {

    private WhitelistFile() {
    }

    /**
     * @return the whitelisted names in file order; empty when the file is missing or unreadable,
     * since "nobody known" is all a broken file can tell
     */
    public static List<String> read(File file) {
        List<String> names = new ArrayList<String>();
        // A null file and a missing file both give an empty list.
        if (file == null || !file.isFile()) {
            return names;
        }
        JsonElement root;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            // An empty file gives null here; the check below returns the empty list for it.
            root = new Gson().fromJson(reader, JsonElement.class);
        } catch (IOException | JsonParseException e) {
            return names;
        }
        if (root == null || !root.isJsonArray()) {
            return names;
        }
        for (JsonElement entry : root.getAsJsonArray()) {
            String name = StatsFiles.text(entry, "name");
            // Blank names are skipped and the rest are trimmed. Duplicates are kept as often as
            // the file lists them.
            if (name != null && !name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
