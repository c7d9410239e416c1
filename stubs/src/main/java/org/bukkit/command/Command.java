// Stand-in for the Paper API (no Paper jar is served here): only what JALRONIA and the stand-in server call.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
