// Stand-in for the Paper server API: a block's material and states, as in "minecraft:oak_stairs[facing=north]".
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public final class BlockData {

    private final Material material;
    /** The states as written, brackets included, or empty. */
    private final String states;

    public BlockData(String data) {
        int bracket = data.indexOf('[');
        Material parsed = Material.matchMaterial(bracket < 0 ? data : data.substring(0, bracket));
        if (parsed == null || !parsed.isBlock() || (bracket >= 0 && !data.endsWith("]"))) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        material = parsed;
        states = bracket < 0 ? "" : data.substring(bracket);
    }

    public Material getMaterial() { return material; }

    public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + states; }
}
