// Stand-in for the Paper server API: a player is about to be kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class PlayerKickEvent extends CancellableEvent {

    private final Player player;

    public PlayerKickEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
