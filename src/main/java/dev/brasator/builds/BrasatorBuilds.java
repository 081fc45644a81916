/*
 * Bukkit entry point that writes the default config, hands startup to a BrasatorPlugin instance,
 * and disables itself if that startup throws.
 */
package dev.brasator.builds;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thin bootstrap class — delegates all initialization to BrasatorPlugin.
 */
public final class BrasatorBuilds extends JavaPlugin {

    private final BrasatorPlugin brasatorPlugin = new BrasatorPlugin();

    @Override
    public void onEnable() {
        // Persist default config.yml from resources
        saveDefaultConfig();

        try {
            brasatorPlugin.startup(this);
        } catch (Exception e) {
            getLogger().severe("Failed to initialize BrasatorBuilds: " + e.getMessage());
            // Only the exception message is logged here, not its stack trace.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // BrasatorPlugin.shutdown checks each service for null, so it copes with a startup that
        // stopped partway.
        brasatorPlugin.shutdown();
    }
}
