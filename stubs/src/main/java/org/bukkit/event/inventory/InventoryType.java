// Stand-in for the Paper server API: kinds of inventories and of their slots.
package org.bukkit.event.inventory;

public enum InventoryType {
    PLAYER, CRAFTING;

    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL }
}
