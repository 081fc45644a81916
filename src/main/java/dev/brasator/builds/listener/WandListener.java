/*
 * Sets selection corners from clicks with the wand held in the main hand: a left click stores
 * position 1 and a right click stores position 2 in SelectionManager, then the player is told the
 * block coordinates. A clicked block supplies the location; a click in air, or a block click that
 * reports no block, falls back to the player's own location. Both branches reject locations in
 * worlds that WandService does not allow.
 */
package dev.brasator.builds.listener;

import dev.brasator.builds.manager.SelectionManager;
import dev.brasator.builds.service.WandService;
import dev.brasator.builds.util.MessageUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles right/left-click on the wand item to set positions.
 */
public final class WandListener implements Listener {

    private final SelectionManager selectionManager;
    private final WandService wandService;

    public WandListener(SelectionManager selectionManager, WandService wandService) {
        this.selectionManager = selectionManager;
        this.wandService = wandService;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        if (!wandService.isWand(item)) return;

        Player player = event.getPlayer();

        if (!player.hasPermission("brasator.wand")) {
            MessageUtil.sendConfigMessage(player, "no-permission");
            // Without brasator.wand the click is still cancelled, so the wand does nothing to the
            // world.
            event.setCancelled(true);
            return;
        }

        Action action = event.getAction();

        // Other actions, such as physical ones, fall through with the event left uncancelled.
        if (action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
            event.setCancelled(true);

            Location loc;
            if (action == Action.LEFT_CLICK_BLOCK && event.getClickedBlock() != null) {
                loc = event.getClickedBlock().getLocation();
            } else {
                // Falling back to the player's location means fractional coordinates are floored
                // in the message, so x -0.5 is reported as block x -1.
                loc = player.getLocation();
            }

            // Check world
            if (!wandService.isWorldAllowed(loc.getWorld().getName())) {
                MessageUtil.sendConfigMessage(player, "wand.wrong-world");
                return;
            }

            selectionManager.setPos1(player, loc);
            MessageUtil.send(player, MessageUtil.get("wand.pos1-set",
                    "{x}", String.valueOf(loc.getBlockX()),
                    "{y}", String.valueOf(loc.getBlockY()),
                    "{z}", String.valueOf(loc.getBlockZ())));

        } else if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
            // Mirrors the left-click branch, except that it stores position 2 and sends the
            // pos2-set message.
            event.setCancelled(true);

            Location loc;
            if (action == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
                loc = event.getClickedBlock().getLocation();
            } else {
                loc = player.getLocation();
            }

            // Check world
            if (!wandService.isWorldAllowed(loc.getWorld().getName())) {
                MessageUtil.sendConfigMessage(player, "wand.wrong-world");
                return;
            }

            selectionManager.setPos2(player, loc);
            MessageUtil.send(player, MessageUtil.get("wand.pos2-set",
                    "{x}", String.valueOf(loc.getBlockX()),
                    "{y}", String.valueOf(loc.getBlockY()),
                    "{z}", String.valueOf(loc.getBlockZ())));
        }
    }
}
