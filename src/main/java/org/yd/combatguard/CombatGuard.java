/*
 * Combat-tags players when one player hurts another, either directly or through a projectile, and
 * stores each tag as an expiry time in milliseconds keyed by player UUID. While a player is
 * tagged, the configured commands and teleport causes are cancelled. Quitting while tagged applies
 * the configured logout punishment and can broadcast a message. loadSettings copies the config
 * into fields and restarts a timer that calls expireTags every second to drop lapsed tags and tell
 * their players. isTagged also drops a lapsed tag when it finds one.
 */
package org.yd.combatguard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class CombatGuard extends JavaPlugin implements Listener {

    private boolean enabled;
    private boolean tagAttacker;
    private boolean tagVictim;
    private boolean tagProjectileShooters;
    private boolean blockCommandsWhileTagged;
    private boolean blockTeleportWhileTagged;
    private boolean broadcastLogout;
    private int durationSeconds;
    private String logoutPunishment;
    /**
     * Kept so that a reload can cancel the running timer before starting a new one; without this,
     * each reload would add another expiry timer.
     */
    private BukkitTask expireTask;
    /**
     * A player counts as tagged only while their entry holds a time later than now; entries at or
     * before now are lapsed and get removed.
     */
    private final Map<UUID, Long> taggedUntil = new HashMap<>();
    /**
     * These sets are stored already normalized (worlds in lower case, gamemodes and causes in
     * upper case, commands in lower case with no slashes), so the lookups elsewhere must use the
     * same case.
     */
    private final Set<String> disabledWorlds = new HashSet<>();
    private final Set<String> allowedGamemodes = new HashSet<>();
    private final Set<String> blockedCommands = new HashSet<>();
    private final Set<String> blockedTeleportCauses = new HashSet<>();

    @Override
    public void onEnable() {
        // The default config is written before loadSettings reads it, and loadSettings must run
        // before events are registered so the handlers see their settings and the timer is
        // running.
        saveDefaultConfig();
        loadSettings();
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        // Clearing the map means no tag carries over into a later enable.
        if (expireTask != null) expireTask.cancel();
        taggedUntil.clear();
    }

    /**
     * Hits already cancelled by other listeners do not tag anyone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        Player attacker = getAttacker(event.getDamager());
        // Hurting yourself, for example with your own arrow, tags no one.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) return;
        // tag checks bypass and world/gamemode for each player on its own, so only one side of a
        // fight may end up tagged.
        if (tagVictim) tag(victim);
        if (tagAttacker) tag(attacker);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!enabled || !blockCommandsWhileTagged) return;
        Player player = event.getPlayer();
        if (!isTagged(player) || player.hasPermission("combatguard.bypass")) return;
        String message = event.getMessage();
        // A bare "/" has nothing after the slash, so it is let through before the split.
        if (message.length() <= 1) return;
        // For "/Essentials:Home bed" this gives root "essentials:home".
        String root = message.substring(1).split(" ")[0].toLowerCase(Locale.ROOT);
        // The greedy pattern strips everything up to the last colon, so "essentials:home" is also
        // checked as "home"; an entry of "*" or "all" blocks every command.
        if (blockedCommands.contains("*") || blockedCommands.contains("all") || blockedCommands.contains(root) || blockedCommands.contains(root.replaceFirst(".*:", ""))) {
            event.setCancelled(true);
            send(player, "command-blocked", Map.of());
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        if (!enabled || !blockTeleportWhileTagged) return;
        Player player = event.getPlayer();
        if (!isTagged(player) || player.hasPermission("combatguard.bypass")) return;
        String cause = event.getCause().name().toUpperCase(Locale.ROOT);
        // An "ALL" entry matches every teleport cause.
        if (blockedTeleportCauses.contains("ALL") || blockedTeleportCauses.contains(cause)) {
            event.setCancelled(true);
            send(player, "teleport-blocked", Map.of());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if (!isTagged(player) || player.hasPermission("combatguard.bypass")) return;

        // The tag is removed before the punishment runs, so the player is untagged when they
        // rejoin.
        taggedUntil.remove(player.getUniqueId());
        if (broadcastLogout) {
            Bukkit.broadcastMessage(color(prefix() + getConfig().getString("messages.logout-broadcast", "")
                    .replace("%player%", player.getName())));
        }

        // The value was uppercased at load; any unknown value, including "NONE", falls to default
        // and applies no punishment.
        switch (logoutPunishment) {
            case "KILL" -> {
                // An IllegalArgumentException from setHealth is swallowed so that quit handling
                // goes on.
                try { player.setHealth(0); } catch (IllegalArgumentException ignored) { }
            }
            case "CLEAR_INVENTORY" -> clearInventory(player);
            case "DROP_INVENTORY" -> dropInventory(player);
            default -> {
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for other command names lets Bukkit handle them.
        if (!command.getName().equalsIgnoreCase("combatguard")) return false;
        if (args.length == 1 && args[0].equalsIgnoreCase("reloadconfig")) {
            if (!sender.hasPermission("combatguard.reload")) {
                send(sender, "no-permission", Map.of());
                return true;
            }
            reloadConfig();
            loadSettings();
            send(sender, "reloaded", Map.of());
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("untag")) {
            if (!sender.hasPermission("combatguard.untag")) {
                send(sender, "no-permission", Map.of());
                return true;
            }
            // "all" is checked before the name lookup, so a player literally named "all" cannot be
            // untagged alone.
            if (args[1].equalsIgnoreCase("all")) {
                taggedUntil.clear();
                send(sender, "untagged-all", Map.of());
                return true;
            }
            // Only online players whose name matches exactly are found; an unknown name falls
            // through to the usage lines.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target != null) {
                taggedUntil.remove(target.getUniqueId());
                send(sender, "untagged-player", Map.of("%player%", target.getName()));
                return true;
            }
        }
        sender.sendMessage(color(prefix() + "&f/combatguard reloadconfig"));
        sender.sendMessage(color(prefix() + "&f/combatguard untag <player|all>"));
        return true;
    }

    private void loadSettings() {
        FileConfiguration cfg = getConfig();
        enabled = cfg.getBoolean("enabled", true);
        durationSeconds = cfg.getInt("tagging.duration-seconds", 20);
        tagAttacker = cfg.getBoolean("tagging.tag-attacker", true);
        tagVictim = cfg.getBoolean("tagging.tag-victim", true);
        tagProjectileShooters = cfg.getBoolean("tagging.tag-projectile-shooters", true);
        blockCommandsWhileTagged = cfg.getBoolean("commands.block-while-tagged", true);
        blockTeleportWhileTagged = cfg.getBoolean("teleport.block-while-tagged", true);
        // "kill" and "Kill" both become "KILL" to match the switch in onQuit.
        logoutPunishment = cfg.getString("logout.punishment", "KILL").toUpperCase(Locale.ROOT);
        broadcastLogout = cfg.getBoolean("logout.broadcast", true);

        disabledWorlds.clear();
        for (String world : cfg.getStringList("restrictions.disabled-worlds")) disabledWorlds.add(world.toLowerCase(Locale.ROOT));
        allowedGamemodes.clear();
        for (String gm : cfg.getStringList("restrictions.allowed-gamemodes")) allowedGamemodes.add(gm.toUpperCase(Locale.ROOT));
        blockedCommands.clear();
        // Every slash is removed, so "/spawn" is stored as "spawn", the same form as the root
        // built in onCommand.
        for (String command : cfg.getStringList("commands.blocked-commands")) blockedCommands.add(command.toLowerCase(Locale.ROOT).replace("/", ""));
        blockedTeleportCauses.clear();
        for (String cause : cfg.getStringList("teleport.blocked-causes")) blockedTeleportCauses.add(cause.toUpperCase(Locale.ROOT));

        if (expireTask != null) expireTask.cancel();
        // The timer starts after 20 ticks and repeats every 20 ticks, which is about once a second
        // at the normal tick rate.
        expireTask = Bukkit.getScheduler().runTaskTimer(this, this::expireTags, 20L, 20L);
    }

    private void tag(Player player) {
        if (!enabled || player.hasPermission("combatguard.bypass") || !isContextAllowed(player)) return;
        long now = System.currentTimeMillis();
        long old = taggedUntil.getOrDefault(player.getUniqueId(), 0L);
        // The 1000L makes the product long, so a large duration cannot overflow int; with 20
        // seconds the expiry is now + 20000.
        long expiry = now + durationSeconds * 1000L;
        taggedUntil.put(player.getUniqueId(), expiry);
        // The "tagged" message is sent only when the player was not tagged or their tag had
        // lapsed; further hits just push the expiry later without a message.
        if (old <= now) {
            send(player, "tagged", Map.of("%seconds%", String.valueOf(durationSeconds)));
        }
    }

    private void expireTags() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = taggedUntil.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // This uses the same boundary as isTagged: a tag expiring exactly now counts as
            // lapsed.
            if (entry.getValue() > now) continue;
            iterator.remove();
            // getPlayer returns null for offline players, and their entries are removed without a
            // message.
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                send(player, "expired", Map.of());
            }
        }
    }

    private boolean isTagged(Player player) {
        Long expiry = taggedUntil.get(player.getUniqueId());
        if (expiry == null) return false;
        // A lapsed tag removed here is gone before the timer sees it, so that player gets no
        // "expired" message.
        if (expiry <= System.currentTimeMillis()) {
            taggedUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    private boolean isContextAllowed(Player player) {
        if (disabledWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT))) return false;
        // An empty allowed-gamemodes list allows every gamemode.
        return allowedGamemodes.isEmpty() || allowedGamemodes.contains(player.getGameMode().name());
    }

    private Player getAttacker(Entity damager) {
        if (damager instanceof Player player) return player;
        // Projectiles from non-player shooters, or any projectile when the option is off, give
        // null, so no one is tagged.
        if (tagProjectileShooters && damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    private void clearInventory(Player player) {
        player.getInventory().clear();
        // An array of four nulls empties every armor slot.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);
    }

    private void dropInventory(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            // Each non-null stack is dropped at the player's location before clearInventory
            // removes it.
            if (item != null) player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        clearInventory(player);
    }

    private void send(CommandSender sender, String key, Map<String, String> replacements) {
        String message = getConfig().getString("messages." + key, "");
        // A message that is missing or empty in the config is switched off and nothing is sent.
        if (message.isEmpty()) return;
        // Placeholders such as "%player%" are swapped in as plain text, not as patterns.
        for (Map.Entry<String, String> entry : replacements.entrySet()) message = message.replace(entry.getKey(), entry.getValue());
        sender.sendMessage(color(prefix() + message));
    }

    private String prefix() { return getConfig().getString("messages.prefix", ""); }

    private String color(String text) {
        // '&' color codes become section-sign codes, and null becomes an empty string.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
