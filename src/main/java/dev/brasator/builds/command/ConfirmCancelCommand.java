/*
 * Single executor for brasator-confirm and brasator-cancel that tells them apart by command name
 * and forwards to BuildManager once the player has something to act on. Confirm requires a
 * placement awaiting confirmation, while cancel accepts any active state, so a player can cancel
 * at stages where confirming is refused.
 */
package dev.brasator.builds.command;

import dev.brasator.builds.manager.BuildManager;
import dev.brasator.builds.util.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /brasator-confirm  and /brasator-cancel handlers.
 * Players use these commands to accept or decline a build placement.
 */
public final class ConfirmCancelCommand implements CommandExecutor {

    private final BuildManager buildManager;

    public ConfirmCancelCommand(BuildManager buildManager) {
        this.buildManager = buildManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cApenas jogadores podem usar este comando.");
            return true;
        }

        // getName is the registered command name, not the typed label, so aliases reach the same
        // case.
        switch (command.getName().toLowerCase()) {
            case "brasator-confirm" -> {
                if (!buildManager.isAwaitingConfirmation(player.getUniqueId())) {
                    MessageUtil.send(player, "&cVocê não tem nenhuma build para confirmar.");
                    return true;
                }
                buildManager.confirmBuild(player);
            }
            case "brasator-cancel" -> {
                if (!buildManager.hasActiveState(player.getUniqueId())) {
                    MessageUtil.send(player, "&cVocê não tem nenhuma build para cancelar.");
                    return true;
                }
                buildManager.cancelBuild(player);
            }
            // Reached only if this executor is bound to a command other than these two.
            default -> MessageUtil.send(player, "&cComando desconhecido.");
        }
        return true;
    }
}
