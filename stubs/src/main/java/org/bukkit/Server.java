// Stand-in for the Paper server API: what plugins ask of the server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** Online player with this name, ignoring case, or null. */
    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();
}
