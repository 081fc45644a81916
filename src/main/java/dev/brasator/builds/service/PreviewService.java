/*
 * Shows a player a ghost copy of a schematic using scaled, non-persistent BlockDisplay entities,
 * tracked per player so they can be removed later. showPreview clears the player's previous
 * preview first, spawns at most maxPreviewBlocks entities and records them. hidePreview and
 * clearAll remove the tracked entities that are still valid. validatePlacement is a separate check
 * that returns a message key, or null when placement may go ahead.
 */
package dev.brasator.builds.service;

import dev.brasator.builds.model.SchematicBlock;
import dev.brasator.builds.util.BrasatorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class PreviewService {

    /**
     * Holds only non-empty lists, so a player for whom nothing spawned has no entry and hasPreview
     * returns false.
     */
    private final Map<UUID, List<Entity>> activePreviewEntities = new ConcurrentHashMap<>();
    private final int maxPreviewBlocks;
    private final boolean previewEnabled;

    public PreviewService(FileConfiguration config) {
        this.previewEnabled = config.getBoolean("preview.enabled", true);
        this.maxPreviewBlocks = 2500; // Hardcoded limit
    }

    public void showPreview(Player player, List<SchematicBlock> blocks, Location anchor) {
        if (!previewEnabled) return;
        hidePreview(player);

        World world = anchor.getWorld();
        if (world == null) return;

        List<Entity> entities = new ArrayList<>();
        // Only the first count entries are shown, in list order, so larger schematics preview
        // partially.
        int count = Math.min(blocks.size(), maxPreviewBlocks);

        for (int i = 0; i < count; i++) {
            SchematicBlock sb = blocks.get(i);
            // The 0.1 shift in x and z centres the 0.8-scaled block horizontally in its cell (0.1
            // + 0.8 + 0.1 = 1). y is not shifted, so the block rests on the cell floor.
            Location spawnLoc = anchor.clone().add(sb.getRelX(), sb.getRelY(), sb.getRelZ()).add(0.1, 0, 0.1);
            try {
                Material mat = Material.matchMaterial(sb.getMaterialName());
                // Entries whose material is unknown or not a block are skipped without spawning.
                if (mat == null || !mat.isBlock()) continue;

                final BlockData blockData = Bukkit.createBlockData(sb.getBlockDataString());
                // The consumer configures the entity before it is added to the world.
                BlockDisplay display = world.spawn(spawnLoc, BlockDisplay.class, entity -> {
                    entity.setBlock(blockData);
                    entity.setGlowing(false);

                    // Configuração de transformação
                    Transformation transform = new Transformation(
                        new Vector3f(0.0f, 0.0f, 0.0f), // Translation
                        new AxisAngle4f(0.0f, 0.0f, 0.0f, 1.0f), // Left Rotation
                        new Vector3f(0.8f, 0.8f, 0.8f), // Scale
                        new AxisAngle4f(0.0f, 0.0f, 0.0f, 1.0f)  // Right Rotation
                    );
                    entity.setTransformation(transform);

                    entity.setViewRange(0.5f);
                    // Full block and sky light, so the preview looks the same in darkness.
                    entity.setBrightness(new Display.Brightness(15, 15));
                    // Non-persistent, so these entities are not saved with the chunk.
                    entity.setPersistent(false);
                    entity.setSilent(true);
                });
                entities.add(display);
            } catch (Exception e) {
                BrasatorLogger.debug("Preview block error at " + sb.getMaterialName() + ": " + e.getMessage());
            }
        }
        if (!entities.isEmpty()) activePreviewEntities.put(player.getUniqueId(), entities);
    }

    public void hidePreview(Player player) {
        List<Entity> entities = activePreviewEntities.remove(player.getUniqueId());
        if (entities != null) {
            for (Entity entity : entities) {
                // Entities that are no longer valid, such as ones already removed, are skipped.
                if (entity.isValid()) entity.remove();
            }
        }
    }

    public boolean hasPreview(UUID playerUuid) {
        return activePreviewEntities.containsKey(playerUuid);
    }

    public void clearAll() {
        for (List<Entity> entities : activePreviewEntities.values()) {
            for (Entity entity : entities) {
                if (entity.isValid()) entity.remove();
            }
        }
        // Tracking is cleared after removal, so hasPreview is false for every player.
        activePreviewEntities.clear();
    }

    public String validatePlacement(List<SchematicBlock> blocks, Location anchor, List<String> allowedWorlds) {
        World world = anchor.getWorld();
        if (world == null) return "build.world-not-allowed";
        // An empty allowedWorlds list allows every world.
        if (!allowedWorlds.isEmpty() && !allowedWorlds.contains(world.getName())) return "build.world-not-allowed";
        // Shifting right by 4 turns block coordinates into chunk coordinates, so x -1 is chunk -1
        // and x 33 is chunk 2. Only the anchor's chunk is checked.
        if (!world.isChunkLoaded(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4)) return "build.chunk-not-loaded";
        return null;
    }
}
