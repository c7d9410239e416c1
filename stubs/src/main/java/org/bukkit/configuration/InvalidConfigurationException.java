// Stand-in for the Paper API.
package org.bukkit.configuration;

/** A file that is not valid YAML. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
