// Stand-in for the Minecraft server: loads the plug-in that plugin.yml names, ticks and runs console lines.
package org.bukkit;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public static final CommandSender console = new CommandSender("console") {
        @Override public boolean hasPermission(String permission) { return true; }
    };
    private static final Map<String, World> worlds = new HashMap<>();
    private static JavaPlugin plugin;
    private static String command;

    public static void main(String[] args) throws Exception {
        load(new File("plugins"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        }).start();
        // 20 ticks a second; the lines typed in between run on this same thread.
        for (long next = System.nanoTime();; next += 50_000_000) {
            for (String line; (line = lines.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                if (!run(line)) System.exit(0);
            }
            Bukkit.scheduler.tick();
        }
    }

    // Empties the server and loads the plug-in into pluginsFolder/<name>.
    public static void load(File pluginsFolder) throws Exception {
        // Loading starts fresh without calling the old plug-in's onDisable, unlike a Bukkit
        // reload, which disables plug-ins first.
        Bukkit.players.clear();
        worlds.clear();
        console.messages.clear();
        Bukkit.pluginManager = new PluginManager();
        Bukkit.scheduler = new BukkitScheduler();
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        // Only the first command listed in plugin.yml is dispatched, whereas a Bukkit server
        // registers every listed command.
        command = ((Map<?, ?>) description.get("commands")).keySet().iterator().next().toString();
        // Only the plug-in named by plugin.yml on the class path is loaded, not every plug-in in
        // pluginsFolder as a server would.
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
    }

    // Runs one console line; false after "stop".
    public static boolean run(String line) {
        String[] words = line.trim().split(" +");
        Player player = Bukkit.players.get(words.length > 1 ? words[1] : "");
        PluginManager events = Bukkit.pluginManager;
        switch (words[0]) {
            case "join" -> {
                player = Bukkit.players.computeIfAbsent(words[1], Player::new);
                player.online = true;
                player.world = worlds.computeIfAbsent(words.length > 2 ? words[2] : "world", World::new);
            }
            case "give" -> player.getInventory().addItem(new ItemStack(words[2], Integer.parseInt(words[3])));
            case "perm" -> player.permissions.add(words[2]);
            case "gamemode" -> player.gameMode = GameMode.valueOf(words[2]);
            case "hit" -> events.callEvent(new EntityDamageByEntityEvent(player, Bukkit.players.get(words[2])));
            case "shoot" -> events.callEvent(new EntityDamageByEntityEvent(new Projectile(player), Bukkit.players.get(words[2])));
            case "chat" -> {
                String message = line.substring(line.indexOf('/'));
                if (events.callEvent(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) console.sendMessage(words[1] + "'s command was cancelled");
                else dispatch(player, message.substring(1));
            }
            case "tp" -> {
                PlayerTeleportEvent event = events.callEvent(new PlayerTeleportEvent(player, PlayerTeleportEvent.TeleportCause.valueOf(words[2])));
                console.sendMessage(words[1] + "'s teleport was " + (event.isCancelled() ? "cancelled" : "done"));
            }
            case "quit" -> {
                events.callEvent(new PlayerQuitEvent(player));
                player.online = false;
                List<ItemStack> items = Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).toList();
                console.sendMessage(words[1] + " left: health " + player.getHealth() + ", items " + items + ", on the ground " + player.world.items);
            }
            case "stop" -> { plugin.onDisable(); return false; }
            default -> dispatch(console, line.trim());
        }
        return true;
    }

    private static void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" +");
        if (!words[0].equalsIgnoreCase(command)) sender.sendMessage("Unknown command.");
        else plugin.onCommand(sender, new Command(command), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
