// Stand-in for the Bukkit API's InvalidConfigurationException: text that is no usable configuration.
package org.bukkit.configuration;

/**
 * Configuration text that cannot be parsed, or whose top level is no mapping.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(final String message) {
        super(message);
    }

    public InvalidConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
