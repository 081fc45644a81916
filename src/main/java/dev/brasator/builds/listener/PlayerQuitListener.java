/*
 * Clears a player's BuildManager state when they quit or are kicked, and cancels an in-progress
 * build when they change worlds.
 */
package dev.brasator.builds.listener;

import dev.brasator.builds.manager.BuildManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Cleans up player state on quit, kick, or world change.
 */
public final class PlayerQuitListener implements Listener {

    private final BuildManager buildManager;

    public PlayerQuitListener(BuildManager buildManager) {
        this.buildManager = buildManager;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // cleanup is called whether or not the player has active state, so it must cope with
        // players who have none.
        buildManager.cleanup(event.getPlayer());
    }

    @EventHandler
    public void onKick(PlayerKickEvent event) {
        buildManager.cleanup(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // Only a player with active state is affected, and the cancel goes through the same
        // cancelBuild call as typing cancel in chat.
        if (buildManager.hasActiveState(player.getUniqueId())) {
            // Player must stay in world during active state
            buildManager.cancelBuild(player);
        }
    }
}
