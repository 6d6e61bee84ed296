/*
 * Drives the combat-tag plug-in end to end through the Server harness and checks what players and
 * the console are told. Each test calls start, which regenerates config.yml, patches it by text
 * replacement, loads the plug-in and has alice and bob join. run then feeds console lines such as
 * hit, shoot, chat, tp and quit. Server.load rebuilds players, worlds and the scheduler, so the
 * counts from seen restart at every start, while config.yml on disk stays until the next start
 * deletes it.
 */
package org.yd.combatguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CombatGuardTest {
    static final File plugins = new File("target/plugins");
    /**
     * Server.load puts the data folder under the name given in plugin.yml, so this path assumes
     * that name is CombatGuard.
     */
    static final Path config = Path.of("target/plugins/CombatGuard/config.yml");

    // Loads the plug-in with each pair of strings replaced in config.yml; alice and bob join.
    static void start(String... edits) throws Exception {
        Files.deleteIfExists(config);
        Server.load(plugins);
        // Each pair replaces every occurrence of the old text with the new. The first load must
        // have produced config.yml, or readString throws. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 2) Files.writeString(config, Files.readString(config).replace(edits[i], edits[i + 1]));
        Server.load(plugins);
        run("join alice", "join bob");
    }

    static void run(String... lines) { for (String line : lines) Server.run(line); }

    static long seen(String name, String text) {
        // Counts matching messages, repeats included. A name that is not online gives null from
        // getPlayerExact, which leads to a NullPointerException.
        return (name.equals("console") ? Server.console : Bukkit.getPlayerExact(name)).messages.stream().filter(m -> m.contains(text)).count();
    }

    @Test void startWritesConfigAndSchedulesSweep() throws Exception {
        start();
        assertTrue(Files.exists(config));
        assertEquals(1, Bukkit.getScheduler().getPendingTasks().size());
    }

    @Test void hitTagsBothOnce() throws Exception {
        start();
        run("hit alice bob", "hit bob alice");
        assertEquals(1, seen("alice", "In combat for 20"));
        assertEquals(1, seen("bob", "In combat for 20"));
    }

    @Test void tagsOnlyOpponentsInAllowedPlaces() throws Exception {
        start("disabled-worlds: []", "disabled-worlds: [Arena]", "allowed-gamemodes: []", "allowed-gamemodes: [survival]");
        run("join carol arena", "join dave", "gamemode dave CREATIVE", "join erin", "perm erin combatguard.bypass");
        // Expected: a self-shot tags nobody, and shooting carol in the disabled world tags only
        // alice. Dave in creative and erin with the bypass permission stay untagged.
        run("shoot bob bob", "shoot alice carol");
        assertEquals(1, seen("alice", "In combat"));
        run("hit alice dave", "hit alice erin");
        for (String name : new String[] {"bob", "carol", "dave", "erin"}) assertEquals(0, seen(name, "In combat"), name);
    }

    @Test void tagsExpireAtNextSweep() throws Exception {
        start("duration-seconds: 20", "duration-seconds: 0");
        run("hit alice bob");
        // The expectation puts the first sweep at tick 20. A zero-second tag still stands for
        // ticks 1 to 19 and is lifted at tick 20, and no later tick repeats the message.
        for (int tick = 1; tick <= 40; tick++) {
            Bukkit.getScheduler().tick();
            assertEquals(tick < 20 ? 0 : 1, seen("bob", "No longer"));
        }
    }

    @Test void blocksListedCommands() throws Exception {
        start("[spawn", "[/spawn");
        // Expected: the untagged /spawn and the tagged /msg reach Unknown, while the tagged /Spawn
        // home and /ess:spawn are blocked. The second start resets the counts, and '*' then blocks
        // /msg as well.
        run("chat bob /spawn", "hit alice bob", "chat bob /Spawn home", "chat bob /ess:spawn", "chat bob /msg alice");
        assertEquals(2, seen("bob", "is blocked"));
        assertEquals(2, seen("bob", "Unknown"));
        start("[spawn", "['*', spawn");
        run("hit alice bob", "chat bob /msg alice");
        assertEquals(1, seen("bob", "is blocked"));
    }

    @Test void blocksListedTeleports() throws Exception {
        start();
        // Under the default config, the tagged bob's ender pearl is cancelled with one warning,
        // while the nether portal goes through.
        run("hit alice bob", "tp bob ENDER_PEARL", "tp bob NETHER_PORTAL");
        assertEquals(1, seen("console", "teleport was cancelled"));
        assertEquals(1, seen("console", "teleport was done"));
        assertEquals(1, seen("bob", "No teleporting"));
    }

    @Test void logoutIsBroadcastAndPunished() throws Exception {
        for (String punishment : new String[] {"KILL", "CLEAR_INVENTORY", "DROP_INVENTORY"}) {
            start("KILL", punishment);
            Player bob = Bukkit.getPlayerExact("bob");
            // The helmet and shield lie outside the 36 storage slots, so each punishment must
            // reach armour and off-hand too. With the diamonds as one stack, dropping leaves 3
            // stacks.
            bob.getInventory().setArmorContents(new ItemStack[] {new ItemStack("IRON_HELMET", 1), null, null, null});
            bob.getInventory().setItemInOffHand(new ItemStack("SHIELD", 1));
            run("give bob DIAMOND 3", "hit alice bob", "quit bob", "join bob", "chat bob /spawn");
            assertEquals(1, seen("alice", "bob logged out"));
            assertEquals(1, seen("bob", "Unknown"));
            assertEquals(1, seen("console", punishment.equals("KILL") ? "health 0.0" : "health 20.0, items [],"));
            assertEquals(punishment.equals("DROP_INVENTORY") ? 3 : 0, bob.world.items.size(), punishment);
        }
    }

    @Test void reloadNeedsPermission() throws Exception {
        start();
        // The config is changed on disk only. The console's reloadconfig must apply it, so the hit
        // tags nobody, and the reload must not schedule a second sweep.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        run("chat bob /combatguard reloadconfig", "combatguard reloadconfig", "hit alice bob");
        assertEquals(1, seen("bob", "No permission"));
        assertEquals(1, seen("console", "reloaded"));
        assertEquals(0, seen("bob", "In combat"));
        assertEquals(1, Bukkit.getScheduler().getPendingTasks().size());
    }

    @Test void untagNeedsPermission() throws Exception {
        start();
        run("hit alice bob", "chat bob /combatguard untag bob", "combatguard untag nobody", "combatguard untag bob");
        // Once bob is untagged, only alice stays blocked, until untag all.
        run("chat bob /spawn", "chat alice /spawn", "combatguard untag all", "chat alice /spawn");
        assertEquals(1, seen("bob", "No permission"));
        assertEquals(2, seen("console", "/combatguard "));
        assertEquals(1, seen("console", "bob is out"));
        assertEquals(1, seen("bob", "Unknown"));
        assertEquals(1, seen("alice", "Unknown"));
    }

    @Test void stopDropsTagsAndSweep() throws Exception {
        start();
        // stop calls onDisable, which must cancel the sweep and drop bob's tag.
        run("hit alice bob", "stop", "chat bob /spawn");
        assertTrue(Bukkit.getScheduler().getPendingTasks().isEmpty());
        assertEquals(1, seen("bob", "Unknown"));
    }
}
