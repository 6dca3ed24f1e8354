package eu.mc.sync.logic.model.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the command catalogue, posted to {@code /v1/commands/catalogue}:
 * {@code {"page": n, "pages": n, "total": n, "fingerprint": str, "commands": [str...]}}.
 *
 * <p>Every page carries the fingerprint of the whole catalogue, so the bot can tell pages of one
 * catalogue from those of an older one and knows when it has all of them.
 */
public class CommandCatalogueTO {

    /**
     * 1-based. Nothing here checks it against pages; the caller keeps page between 1 and pages.
     */
    private final int page;

    private final int pages;

    /**
     * The count across every page, not this page's size. The bot uses it to know when it has
     * everything.
     */
    private final int total;

    /**
     * The same value on every page of one catalogue; pages with different fingerprints belong to
     * different catalogues.
     */
    private final String fingerprint;

    private final List<String> commands;

    private CommandCatalogueTO(int page, int pages, int total, String fingerprint, List<String> commands) {
        this.page = page;
        this.pages = pages;
        this.total = total;
        this.fingerprint = fingerprint;
        // A copy, so the page sent is the page built even if the caller's list changes meanwhile.
        this.commands = commands == null ? new ArrayList<String>() : new ArrayList<String>(commands);
    }

    /**
     * @param page        1-based number of this page
     * @param pages       how many pages the catalogue has
     * @param total       how many commands the whole catalogue has
     * @param fingerprint the fingerprint of the whole catalogue
     * @param commands    the command usages on this page
     */
    public static CommandCatalogueTO of(int page, int pages, int total, String fingerprint, List<String> commands) {
        return new CommandCatalogueTO(page, pages, total, fingerprint, commands);
    }
}
