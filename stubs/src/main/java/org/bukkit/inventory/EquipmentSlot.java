// Stand-in for the Paper server API: the hand or other slot an action used.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
