// Stand-in for the Paper server API: an item's name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Bukkit, where ItemMeta is an interface, this stub is a plain class that any code can
 * construct directly.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private boolean unbreakable;
    private PersistentDataContainer container = new PersistentDataContainer();

    public Component displayName() { return displayName; }

    public void displayName(Component name) { displayName = name; }

    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }

    public void setCustomModelData(Integer data) { customModelData = data; }

    public void setUnbreakable(boolean value) { unbreakable = value; }

    public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
