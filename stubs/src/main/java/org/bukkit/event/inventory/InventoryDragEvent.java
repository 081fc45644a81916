// Stand-in for the Paper server API: the cursor's stack dragged over slots.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends CancellableEvent {

    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public ItemStack getOldCursor() { return oldCursor; }

    /** What each dragged-over slot would hold, by slot. */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
}
