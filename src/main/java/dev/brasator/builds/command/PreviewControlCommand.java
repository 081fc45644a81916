/*
 * Single executor for brasator-move and brasator-rotate that checks the player has a preview
 * awaiting confirmation, then forwards a move direction or a rotation to BuildManager.
 */
package dev.brasator.builds.command;

import dev.brasator.builds.manager.BuildManager;
import dev.brasator.builds.util.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /brasator-move  &lt;direção&gt;  and  /brasator-rotate  — preview manipulation.
 */
public final class PreviewControlCommand implements CommandExecutor {

    private final BuildManager buildManager;

    public PreviewControlCommand(BuildManager buildManager) {
        this.buildManager = buildManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cApenas jogadores podem usar este comando.");
            return true;
        }

        if (!buildManager.isAwaitingConfirmation(player.getUniqueId())) {
            MessageUtil.send(player, "&cVocê não tem nenhuma build em preview.");
            return true;
        }

        switch (command.getName().toLowerCase()) {
            case "brasator-move" -> {
                // With no direction the command does nothing and sends no message; the lowercased
                // direction is passed on unchecked.
                if (args.length < 1) return true;
                buildManager.movePreview(player, args[0].toLowerCase());
            }
            // Any other command name falls through with no action and still returns true.
            case "brasator-rotate" -> buildManager.rotatePreview(player);
        }
        return true;
    }
}
