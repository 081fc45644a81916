// Stand-in for the Paper server API: the mouse or key behind an inventory click.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP }
