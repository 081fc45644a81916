/*
 * Wraps the plugin's java.util.logging logger behind static methods. init must run before any
 * logging call, because the logger field stays null until then. Debug lines go out at INFO level
 * with a "[DEBUG]" prefix, and only while debug mode is on.
 */
package dev.brasator.builds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's logger, with debug lines shown only in debug mode.
 */
public final class BrasatorLogger {

    private static Logger logger;
    /**
     * volatile so a switch made on one thread is seen by debug calls from scheduler threads.
     */
    private static volatile boolean debugMode;

    private BrasatorLogger() {}

    public static void init(JavaPlugin plugin) {
        logger = plugin.getLogger();
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void warn(String message) {
        logger.warning(message);
    }

    public static void debug(String message) {
        if (debugMode) logger.info("[DEBUG] " + message);
    }

    public static void severe(String message) {
        logger.severe(message);
    }

    public static void severe(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
