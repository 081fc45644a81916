// Stand-in for the Paper server API: static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the server when it starts; a later server replaces an earlier one. */
    public static void setServer(Server newServer) { server = newServer; }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static BlockData createBlockData(String data) { return new BlockData(data); }
}
