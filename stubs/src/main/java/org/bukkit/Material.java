// Stand-in for the Paper server API: the few materials the stand-in knows.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), STONE(true), COBBLESTONE(true), DIRT(true), GRASS_BLOCK(true), OAK_PLANKS(true),
    OAK_LOG(true), OAK_STAIRS(true), GLASS(true), BRICKS(true), PAPER(false), GOLDEN_HOE(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isAir() { return this == AIR; }

    /** Accepts "STONE", "stone" and "minecraft:stone"; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
