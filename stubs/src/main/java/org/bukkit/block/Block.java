// Stand-in for the Paper server API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return getBlockData().getMaterial(); }

    public BlockData getBlockData() { return world.getBlockData(x, y, z); }

    /** There is no physics in the stand-in, so applyPhysics changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public Location getLocation() { return new Location(world, x, y, z); }
}
