/*
 * Reads selection limits and an allowed-world list from the plugin config once, at construction,
 * and then checks items and selections against them. An item counts as a wand when its persistent
 * data container holds a byte under a key scoped to this plugin. Selection validation runs the
 * completeness, world and size checks in that order and returns the first failing message, so
 * callers must treat null as success.
 */
package dev.brasator.builds.service;

import dev.brasator.builds.model.PlayerSelection;
import dev.brasator.builds.util.MessageUtil;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles wand item identification and selection size validation.
 */
public final class WandService {

    private final NamespacedKey KEY_IS_WAND;

    private final int maxSizeX;
    private final int maxSizeY;
    private final int maxSizeZ;
    private final List<String> allowedWorlds;

    public WandService(JavaPlugin plugin, FileConfiguration config) {
        this.KEY_IS_WAND = new NamespacedKey(plugin, "is_wand");
        // Limits default to 100, 64 and 100 when their keys are absent.
        this.maxSizeX      = config.getInt("wand.max-selection.x", 100);
        this.maxSizeY      = config.getInt("wand.max-selection.y", 64);
        this.maxSizeZ      = config.getInt("wand.max-selection.z", 100);
        this.allowedWorlds = config.getStringList("worlds.allowed");
    }

    public boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                   .has(KEY_IS_WAND, PersistentDataType.BYTE);
    }

    public boolean isWorldAllowed(String worldName) {
        // An empty list admits every world; otherwise the name must match exactly.
        return allowedWorlds.isEmpty() || allowedWorlds.contains(worldName);
    }

    /**
     * Validates a selection. Returns null on success, or an error message.
     */
    public String validateSelection(PlayerSelection selection) {
        if (!selection.isComplete()) {
            return MessageUtil.get("wand.no-selection");
        }

        // Only the world of pos1 is read, and only after completeness has been confirmed.
        String worldName = selection.getPos1().getWorld().getName();
        if (!isWorldAllowed(worldName)) {
            return MessageUtil.get("wand.wrong-world");
        }

        // Each axis is compared on its own, so a 101x1x1 selection fails on x even though its
        // volume is small.
        if (selection.getSizeX() > maxSizeX
                || selection.getSizeY() > maxSizeY
                || selection.getSizeZ() > maxSizeZ) {
            return MessageUtil.get("wand.too-large",
                    "{max}", maxSizeX + "x" + maxSizeY + "x" + maxSizeZ);
        }

        return null; // valid
    }

    public static String formatLocation(Location loc) {
        // The block coordinates are floored, so an x of -0.5 prints as -1.
        return loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
    }
}
