// Stand-in for the Bukkit API's InvalidDescriptionException: a plugin.yml that cannot be used.
package org.bukkit.plugin;

/**
 * A plugin.yml that cannot be read or lacks what a plugin needs.
 */
public class InvalidDescriptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDescriptionException(final String message) {
        super(message);
    }

    public InvalidDescriptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
