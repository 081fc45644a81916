/*
 * Turns chat replies into confirm or cancel calls on BuildManager for players it reports as
 * awaiting confirmation. Text is flattened to plain text, trimmed and lower-cased, so " Confirmar
 * " and "CONFIRM" both match. A matching message is cancelled so it is not broadcast, and the
 * BuildManager call is scheduled onto the main server thread because this chat event is
 * asynchronous.
 */
package dev.brasator.builds.listener;

import dev.brasator.builds.manager.BuildManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Captures chat messages for "confirmar"/"cancelar" when awaiting confirmation.
 * Uses Paper's AsyncChatEvent for non-blocking chat handling.
 */
public final class ChatConfirmListener implements Listener {

    private final BuildManager buildManager;
    private final JavaPlugin plugin;

    public ChatConfirmListener(BuildManager buildManager, JavaPlugin plugin) {
        this.buildManager = buildManager;
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this handler before others, so later chat handlers already see keyword
     * messages as cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Players who are not awaiting confirmation chat normally; for those who are, any text
        // other than the four keywords also passes through.
        if (!buildManager.isAwaitingConfirmation(uuid)) return;

        // Extract plain text from the adventure Component
        String message = PlainTextComponentSerializer.plainText()
                .serialize(event.message()).trim().toLowerCase();

        if (message.equals("confirmar") || message.equals("confirm")) {
            event.setCancelled(true);
            // Schedule sync task
            plugin.getServer().getScheduler().runTask(plugin, () -> buildManager.confirmBuild(player));
        } else if (message.equals("cancelar") || message.equals("cancel")) {
            event.setCancelled(true);
            plugin.getServer().getScheduler().runTask(plugin, () -> buildManager.cancelBuild(player));
        }
    }
}
