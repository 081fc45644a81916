// Stand-in for the Paper server API: the mouse or key behind an inventory click.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK }
