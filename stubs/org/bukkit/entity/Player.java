// Stand-in for the Bukkit API: the server sets its public fields.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends CommandSender implements Entity {
    public World world;
    public boolean online;
    public GameMode gameMode = GameMode.SURVIVAL;
    private final UUID uniqueId = UUID.randomUUID();
    private final PlayerInventory inventory = new PlayerInventory();
    private double health = 20;

    public Player(String name) { super(name); }
    public UUID getUniqueId() { return uniqueId; }
    public World getWorld() { return world; }
    public Location getLocation() { return new Location(world); }
    public GameMode getGameMode() { return gameMode; }
    public double getHealth() { return health; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean isOnline() { return online; }

    /**
     * A value of 0 is just stored here, whereas in Bukkit the player dies.
     */
    public void setHealth(double health) {
        if (health < 0 || health > 20) throw new IllegalArgumentException();
        this.health = health;
    }
}
