/*
 * Keeps one corner-pair selection per player UUID in a concurrent map and creates it when the
 * first corner is set. Queries return empty or false when no selection exists, and clearSelection
 * discards it.
 */
package dev.brasator.builds.manager;

import dev.brasator.builds.model.PlayerSelection;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SelectionManager {

    private final Map<UUID, PlayerSelection> selections = new ConcurrentHashMap<>();

    public void setPos1(Player player, Location location) {
        // A new selection starts with both corners null, so either corner may be set first.
        PlayerSelection sel = selections.computeIfAbsent(player.getUniqueId(),
            k -> new PlayerSelection(player.getUniqueId(), null, null));
        // Stores the block-aligned location, so a point at 10.7, 64.2, -3.5 is kept as 10, 64, -4.
        sel.setPos1(location.getBlock().getLocation());
    }

    public void setPos2(Player player, Location location) {
        PlayerSelection sel = selections.computeIfAbsent(player.getUniqueId(),
            k -> new PlayerSelection(player.getUniqueId(), null, null));
        sel.setPos2(location.getBlock().getLocation());
    }

    public Optional<PlayerSelection> getSelection(UUID playerUuid) {
        return Optional.ofNullable(selections.get(playerUuid));
    }

    public boolean hasCompleteSelection(UUID playerUuid) {
        PlayerSelection sel = selections.get(playerUuid);
        // False when no selection exists or when isComplete rejects it.
        return sel != null && sel.isComplete();
    }

    public void clearSelection(UUID playerUuid) {
        selections.remove(playerUuid);
    }
}
