/*
 * Cancels inventory interactions that could multiply build items and caps build stacks at one.
 * Clicks with clone, collect-to-cursor or hotbar-swap actions are cancelled whenever a build item
 * is on the cursor or in the clicked slot, and so are clicks on crafting slots. Drags that spread
 * a build item over several slots are also cancelled, and dropped or picked-up build stacks are
 * set to an amount of one. Every check relies on CustomItemService.isBuildItem.
 */
package dev.brasator.builds.listener;

import dev.brasator.builds.service.CustomItemService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Anti-dupe layer.
 * Cancels impossible interactions for build items (clone, double-click collect, number-key swap).
 * Resets stacked build items to 1 on pickup.
 */
public final class AntiDupeListener implements Listener {

    private final CustomItemService customItemService;

    public AntiDupeListener(CustomItemService customItemService) {
        this.customItemService = customItemService;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Runs at HIGH priority and skips clicks that are already cancelled; clicks by non-player
        // entities are ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;

        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();

        boolean cursorIsBuild = customItemService.isBuildItem(cursor);
        boolean currentIsBuild = customItemService.isBuildItem(current);

        // When neither the cursor item nor the clicked item is a build item, the click passes
        // through untouched.
        if (!cursorIsBuild && !currentIsBuild) return;

        InventoryAction action = event.getAction();

        // These three actions are cancelled and return before the crafting-slot check; every other
        // action falls through to it.
        switch (action) {
            case CLONE_STACK -> { event.setCancelled(true); return; }
            case COLLECT_TO_CURSOR -> { event.setCancelled(true); return; }
            case HOTBAR_MOVE_AND_READD -> { event.setCancelled(true); return; }
            default -> {}
        }

        // Block any placement into crafting slots
        if (event.getSlotType() == InventoryType.SlotType.CRAFTING &&
            (cursorIsBuild || currentIsBuild)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        ItemStack dragged = event.getOldCursor();
        if (customItemService.isBuildItem(dragged)) {
            // A drag with a build item on the cursor is cancelled only when it would fill more
            // than one slot; a drag into a single slot is allowed.
            if (event.getNewItems().size() > 1) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Resets build item stack to 1 when dropped.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onItemDrop(PlayerDropItemEvent event) {
        // Runs at NORMAL priority without ignoreCancelled, so the amount is reset even when
        // another handler has cancelled the drop.
        ItemStack dropped = event.getItemDrop().getItemStack();
        if (customItemService.isBuildItem(dropped)) {
            // Any amount, for example 5, is set to 1 on the stack read again from the dropped item
            // entity.
            event.getItemDrop().getItemStack().setAmount(1);
        }
    }

    /**
     * Normalizes stacked build items to 1 on pickup.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onItemPickup(EntityPickupItemEvent event) {
        // Only players are covered; mobs that pick up build items are not handled here.
        if (!(event.getEntity() instanceof Player)) return;
        ItemStack item = event.getItem().getItemStack();
        if (customItemService.isBuildItem(item)) {
            item.setAmount(1);
        }
    }
}
