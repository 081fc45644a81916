package dev.brasator.builds.util;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work on the server's main thread or off it, through the server scheduler.
 */
public final class AsyncUtil {

    private static JavaPlugin plugin;

    private AsyncUtil() {}

    public static void init(JavaPlugin javaPlugin) {
        plugin = javaPlugin;
    }

    /** Runs on the main thread on the next tick. */
    public static void runSync(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    public static void runAsync(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** The supplier runs off the main thread; so do the future's non-async stages. */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier, AsyncUtil::runAsync);
    }

    /** Runs on the main thread after delayTicks, then every periodTicks until cancelled. */
    public static BukkitTask runRepeating(Runnable task, long delayTicks, long periodTicks) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }
}
