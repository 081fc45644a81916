/*
 * Turns a build instance into a paper item that carries its identity in persistent data tags, and
 * reads those tags back. createBuildItem writes a marker plus the id, template, type and level
 * under keys made once per service in the plugin's namespace. isBuildItem checks only the marker,
 * and each parse method requires it first, then returns empty when its own tag is missing or
 * malformed. A separate selection wand item is marked under its own key.
 */
package dev.brasator.builds.service;

import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.model.BuildType;
import dev.brasator.builds.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class CustomItemService {

    /**
     * Keys are instance fields set in the constructor because NamespacedKey(plugin, ...) needs the
     * plugin instance.
     */
    private final NamespacedKey KEY_BUILD_ID;
    private final NamespacedKey KEY_TEMPLATE_ID;
    private final NamespacedKey KEY_BUILD_TYPE;
    private final NamespacedKey KEY_LEVEL;
    private final NamespacedKey KEY_IS_BUILD_ITEM;

    public CustomItemService(JavaPlugin plugin) {
        this.KEY_BUILD_ID = new NamespacedKey(plugin, "build_id");
        this.KEY_TEMPLATE_ID = new NamespacedKey(plugin, "template_id");
        this.KEY_BUILD_TYPE = new NamespacedKey(plugin, "build_type");
        this.KEY_LEVEL = new NamespacedKey(plugin, "level");
        this.KEY_IS_BUILD_ITEM = new NamespacedKey(plugin, "is_build_item");
    }

    public ItemStack createBuildItem(BuildInstance instance, BuildTemplate template) {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();

        Component name = MessageUtil.color(template.getDisplayName());
        meta.displayName(name);

        // Lore order is the template's lines, then a blank line, then the id and type lines.
        List<Component> lore = new ArrayList<>();
        if (template.getLore() != null) {
            for (String line : template.getLore()) {
                lore.add(MessageUtil.color(line));
            }
        }
        lore.add(Component.empty());
        // Only the first eight characters of the id string are shown, so
        // 123e4567-e89b-12d3-a456-426614174000 appears as 123e4567...; the full id is kept in the
        // tag below.
        lore.add(MessageUtil.color("&8UUID: &7" + instance.getId().toString().substring(0, 8) + "..."));
        // SHOP gets one label, and every other build type gets the other.
        lore.add(MessageUtil.color("&8Tipo: &7" + (instance.getBuildType() == BuildType.SHOP ? "&aLoja" : "&bJogador")));
        meta.lore(lore);

        // A value of 0 or less leaves the item's custom model data unset.
        if (template.getCustomModelData() > 0) {
            meta.setCustomModelData(template.getCustomModelData());
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(KEY_BUILD_ID, PersistentDataType.STRING, instance.getId().toString());
        pdc.set(KEY_TEMPLATE_ID, PersistentDataType.STRING, instance.getTemplateId());
        // The type is stored by enum name, which parseBuildType reads back with valueOf.
        pdc.set(KEY_BUILD_TYPE, PersistentDataType.STRING, instance.getBuildType().name());
        pdc.set(KEY_LEVEL, PersistentDataType.INTEGER, template.getLevel());
        // The presence of this byte, not its value, is what marks a build item.
        pdc.set(KEY_IS_BUILD_ITEM, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        item.setAmount(1);
        return item;
    }

    public boolean isBuildItem(ItemStack item) {
        // Null, air and items without meta are never build items.
        if (item == null || item.getType() == Material.AIR) return false;
        if (!item.hasItemMeta()) return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(KEY_IS_BUILD_ITEM, PersistentDataType.BYTE);
    }

    public Optional<UUID> parseBuildId(ItemStack item) {
        if (!isBuildItem(item)) return Optional.empty();
        // An item with the marker but a missing or non-UUID id tag yields empty instead of
        // throwing.
        String raw = item.getItemMeta().getPersistentDataContainer().get(KEY_BUILD_ID, PersistentDataType.STRING);
        if (raw == null) return Optional.empty();
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public Optional<String> parseTemplateId(ItemStack item) {
        if (!isBuildItem(item)) return Optional.empty();
        return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer().get(KEY_TEMPLATE_ID, PersistentDataType.STRING));
    }

    public Optional<BuildType> parseBuildType(ItemStack item) {
        if (!isBuildItem(item)) return Optional.empty();
        String raw = item.getItemMeta().getPersistentDataContainer().get(KEY_BUILD_TYPE, PersistentDataType.STRING);
        if (raw == null) return Optional.empty();
        try {
            // A stored name that matches no BuildType constant yields empty.
            return Optional.of(BuildType.valueOf(raw));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public ItemStack createWandItem() {
        ItemStack wand = new ItemStack(Material.GOLDEN_HOE, 1);
        ItemMeta meta = wand.getItemMeta();

        meta.displayName(MessageUtil.color("&6&lFerramenta de Seleção &8(BrasatorBuilds)"));
        List<Component> lore = new ArrayList<>();
        lore.add(MessageUtil.color("&7Clique &aesquerdo&7 → Definir &aPosição 1"));
        lore.add(MessageUtil.color("&7Clique &cDireito&7 → Definir &cPosição 2"));
        lore.add(Component.empty());
        lore.add(MessageUtil.color("&8Use &e/brasator create <nome>&8 para salvar"));
        meta.lore(lore);
        // Unbreakable keeps the hoe from losing durability when it is used.
        meta.setUnbreakable(true);

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The namespace is the plugin's name lower-cased, as in WandService's key. The wand has no
        // is_build_item marker, so isBuildItem returns false for it.
        pdc.set(new NamespacedKey("brasatorbuilds", "is_wand"), PersistentDataType.BYTE, (byte) 1);

        wand.setItemMeta(meta);
        return wand;
    }
}
