// Stand-in for the Paper server API: a click in an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {

    private final Entity whoClicked;
    private final InventoryType.SlotType slotType;
    private final InventoryAction action;
    private final ItemStack currentItem;
    private final ItemStack cursor;

    public InventoryClickEvent(Entity whoClicked, InventoryType.SlotType slotType, InventoryAction action,
                               ItemStack currentItem, ItemStack cursor) {
        this.whoClicked = whoClicked;
        this.slotType = slotType;
        this.action = action;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public Entity getWhoClicked() { return whoClicked; }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public InventoryAction getAction() { return action; }
    /**
     * Fixed when built, unlike Bukkit, which reads the clicked slot live and lets setCurrentItem
     * replace it.
     */
    public ItemStack getCurrentItem() { return currentItem; }
    public ItemStack getCursor() { return cursor; }
}
