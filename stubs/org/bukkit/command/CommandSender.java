// Stand-in for the Bukkit API: messages are kept and printed.
package org.bukkit.command;

import java.util.*;

public class CommandSender {
    public final List<String> messages = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    private final String name;

    public CommandSender(String name) { this.name = name; }
    public String getName() { return name; }
    /**
     * Only added permissions count here, whereas Bukkit also weighs operator status and defaults.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }
}
