/*
 * Holds one player's two selected corners and derives the box between them: whether it is usable,
 * its min and max corners, its per-axis sizes and its block count. Each derived value is 0 or null
 * until the selection is complete.
 */
package dev.brasator.builds.model;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bukkit.Location;
import org.bukkit.World;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlayerSelection {
    private UUID playerUuid;
    private Location pos1;
    private Location pos2;

    /**
     * Complete means both corners are set, both have a world, and the two worlds are equal; every
     * other method here checks this first.
     */
    public boolean isComplete() {
        return pos1 != null && pos2 != null 
                && pos1.getWorld() != null && pos2.getWorld() != null
                && pos1.getWorld().equals(pos2.getWorld());
    }

    public long getBlockCount() {
        if (!isComplete()) return 0;
        // Sizes are inclusive, so corners at x 0 and x 2 span 3 blocks. With y 64 to 66 and z 0 to
        // 4, the count is 3 * 3 * 5 = 45, multiplied as long.
        long dx = Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
        long dy = Math.abs(pos1.getBlockY() - pos2.getBlockY()) + 1;
        long dz = Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
        return dx * dy * dz;
    }

    /**
     * Built from block coordinates, so fractional positions snap to whole-block corners;
     * getMaxPoint does the same with max.
     */
    public Location getMinPoint() {
        if (!isComplete()) return null;
        World world = pos1.getWorld();
        return new Location(world,
                Math.min(pos1.getBlockX(), pos2.getBlockX()),
                Math.min(pos1.getBlockY(), pos2.getBlockY()),
                Math.min(pos1.getBlockZ(), pos2.getBlockZ()));
    }

    public Location getMaxPoint() {
        if (!isComplete()) return null;
        World world = pos1.getWorld();
        return new Location(world,
                Math.max(pos1.getBlockX(), pos2.getBlockX()),
                Math.max(pos1.getBlockY(), pos2.getBlockY()),
                Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
    }

    public int getSizeX() {
        if (!isComplete()) return 0;
        return Math.abs(pos1.getBlockX() - pos2.getBlockX()) + 1;
    }

    public int getSizeY() {
        if (!isComplete()) return 0;
        return Math.abs(pos1.getBlockY() - pos2.getBlockY()) + 1;
    }

    public int getSizeZ() {
        if (!isComplete()) return 0;
        return Math.abs(pos1.getBlockZ() - pos2.getBlockZ()) + 1;
    }
}
