// Stand-in for the Paper API.
package org.bukkit.configuration;

/** The options of a configuration, shared by all its sections; only the path separator is used. */
public class ConfigurationOptions {
    private char pathSeparator = '.';

    public char pathSeparator() {
        return pathSeparator;
    }

    public ConfigurationOptions pathSeparator(char value) {
        pathSeparator = value;
        return this;
    }
}
