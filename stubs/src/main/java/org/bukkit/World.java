// Stand-in for the Paper server API: a world that keeps its blocks and entities.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {

    private static final BlockData AIR = new BlockData("minecraft:air");

    private final String name;
    /** Non-air blocks by their coordinates. */
    private final Map<List<Integer>, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public BlockData getBlockData(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), AIR); }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) blocks.remove(List.of(x, y, z));
        else blocks.put(List.of(x, y, z), data);
    }

    /** Every chunk of a stand-in world is loaded. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    /** The live list: removing an entity takes it out of the world. */
    public List<Entity> getEntities() { return entities; }

    /** Creates the entity, lets the function set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(location.clone());
            function.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
    }

    public Item dropItem(Location location, ItemStack item) {
        Item drop = new Item(location.clone(), item);
        entities.add(drop);
        return drop;
    }
}
