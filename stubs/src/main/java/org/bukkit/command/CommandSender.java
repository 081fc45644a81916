// Stand-in for the Paper server API: the console or a player.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    /** A text that may hold § colour codes. */
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String name);
}
