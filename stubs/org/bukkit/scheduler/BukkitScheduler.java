// Stand-in for the Bukkit API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(task -> task.cancelled);
        return List.copyOf(tasks);
    }

    /**
     * Ignores the plugin argument, whereas Bukkit rejects a disabled plugin.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        for (BukkitTask task : getPendingTasks()) {
            if (!task.cancelled && --task.wait <= 0) {
                task.wait = task.period;
                task.task.run();
            }
        }
    }
}
