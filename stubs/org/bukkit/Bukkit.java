// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.*;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static final Map<String, Player> players = new HashMap<>();
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;

    public static PluginManager getPluginManager() { return pluginManager; }
    public static BukkitScheduler getScheduler() { return scheduler; }
    public static Player getPlayerExact(String name) { return online().filter(p -> p.getName().equalsIgnoreCase(name)).findAny().orElse(null); }
    public static Player getPlayer(UUID id) { return online().filter(p -> p.getUniqueId().equals(id)).findAny().orElse(null); }
    private static Stream<Player> online() { return players.values().stream().filter(Player::isOnline); }

    /**
     * Returns nothing here, whereas Bukkit returns an int count of recipients.
     */
    public static void broadcastMessage(String message) {
        System.out.println("[broadcast] " + message);
        online().forEach(p -> p.sendMessage(message));
    }
}
