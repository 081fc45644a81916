/*
 * Claims a build record and pastes its schematic into the world for a player. Loading the blocks
 * and claiming the build run off the main thread, and the outcome is mapped to a PlacementError.
 * The result then returns to the main thread, where the per-player lock is released and blocks are
 * set in batches by a repeating task before the callback reports success. Registering a new build
 * record follows the same off-thread-then-sync pattern.
 */
package dev.brasator.builds.service;

import dev.brasator.builds.database.BuildRepository;
import dev.brasator.builds.exception.BuildNotFoundException;
import dev.brasator.builds.exception.DuplicateBuildException;
import dev.brasator.builds.exception.SchematicNotFoundException;
import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.SchematicBlock;
import dev.brasator.builds.util.AsyncUtil;
import dev.brasator.builds.util.BrasatorLogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class BuildService {

    private final BuildRepository buildRepository;
    private final SchematicService schematicService;
    private final FileConfiguration config;

    /**
     * Per-player in-flight marker; only the key matters, since the value is always TRUE.
     */
    private final Map<UUID, Boolean> processingPlayers = new ConcurrentHashMap<>();

    public BuildService(BuildRepository buildRepository, SchematicService schematicService,
                        FileConfiguration config) {
        this.buildRepository = buildRepository;
        this.schematicService = schematicService;
        this.config = config;
    }

    public void placeBuild(Player player, UUID buildId, String templateId, Location anchor,
                            PlacementCallback onComplete) {
        placeBuild(player, buildId, templateId, null, anchor, onComplete);
    }

    public void placeBuild(Player player, UUID buildId, String templateId, List<SchematicBlock> preRotatedBlocks, 
                            Location anchor, PlacementCallback onComplete) {
        UUID playerUuid = player.getUniqueId();
        // A second call for the same player while one is running returns here without ever
        // invoking onComplete.
        if (processingPlayers.putIfAbsent(playerUuid, Boolean.TRUE) != null) return; // Lock

        AsyncUtil.supplyAsync(() -> {
            try {
                // A non-null preRotatedBlocks list is pasted as given and the template is not
                // loaded. The schematic is loaded before the claim, so a missing or unreadable one
                // leaves the build unclaimed.
                List<SchematicBlock> blocks = preRotatedBlocks != null ? preRotatedBlocks : schematicService.loadSchematic(templateId);
                buildRepository.claimBuild(buildId, anchor);
                BrasatorLogger.info("[AntiDupe] Build " + buildId + " claimed for " + player.getName());
                return new PlacementData(blocks, null);
            } catch (DuplicateBuildException e) {
                BrasatorLogger.warn("[AntiDupe] DUPLICATE detected for UUID " + buildId + " by player " + player.getName());
                return new PlacementData(null, PlacementError.DUPLICATE);
            } catch (BuildNotFoundException e) {
                BrasatorLogger.warn("[AntiDupe] UUID not in DB: " + buildId + " (player=" + player.getName() + ")");
                return new PlacementData(null, PlacementError.NOT_FOUND);
            } catch (SchematicNotFoundException e) {
                BrasatorLogger.severe("Schematic not found for template: " + templateId);
                return new PlacementData(null, PlacementError.SCHEMATIC_MISSING);
            } catch (IOException e) {
                BrasatorLogger.severe("IO error loading schematic: " + e.getMessage(), e);
                return new PlacementData(null, PlacementError.IO_ERROR);
            } catch (SQLException e) {
                BrasatorLogger.severe("Database error during build claim: " + e.getMessage(), e);
                return new PlacementData(null, PlacementError.DB_ERROR);
            }
        }).thenAccept(result -> AsyncUtil.runSync(() -> {
            // Both the success and error branches release the lock before calling back, so it
            // covers only loading and claiming, not the later paste.
            processingPlayers.remove(playerUuid);
            if (result.error != null) {
                onComplete.onResult(false, result.error);
                return;
            }
            pasteBlocksTickSpread(result.blocks, anchor, () -> onComplete.onResult(true, null));
        })).exceptionally(throwable -> {
            AsyncUtil.runSync(() -> {
                processingPlayers.remove(playerUuid);
                BrasatorLogger.severe("Unexpected error in placeBuild: " + throwable.getMessage(), throwable);
                onComplete.onResult(false, PlacementError.UNKNOWN);
            });
            return null;
        });
    }

    private void pasteBlocksTickSpread(List<SchematicBlock> blocks, Location anchor, Runnable onFinish) {
        // At 50 blocks per run, 120 blocks take three runs of 50, 50 and 20 before the task
        // cancels itself and calls onFinish. An empty list finishes on the first run.
        final int BLOCKS_PER_TICK = 50;
        int[] index = {0};
        World world = anchor.getWorld();
        // With no world nothing is pasted, yet onFinish still runs, so the caller reports success.
        if (world == null) { onFinish.run(); return; }

        // The handle is kept in an array so the running lambda can cancel the very task created to
        // run it.
        final BukkitTask[] taskRef = new BukkitTask[1];
        taskRef[0] = AsyncUtil.runRepeating(() -> {
            int processed = 0;
            while (index[0] < blocks.size() && processed < BLOCKS_PER_TICK) {
                SchematicBlock sb = blocks.get(index[0]++);
                Block block = world.getBlockAt(anchor.getBlockX() + sb.getRelX(), anchor.getBlockY() + sb.getRelY(), anchor.getBlockZ() + sb.getRelZ());
                // Only entries whose material name resolves to a block type are set, using the
                // parsed block data string, and false skips physics updates. A failing entry is
                // logged at debug level, skipped, and still counts toward the batch of 50.
                try {
                    Material mat = Material.matchMaterial(sb.getMaterialName());
                    if (mat != null && mat.isBlock()) block.setBlockData(Bukkit.createBlockData(sb.getBlockDataString()), false);
                } catch (Exception e) { BrasatorLogger.debug("Error pasting block " + sb.getMaterialName() + ": " + e.getMessage()); }
                processed++;
            }
            if (index[0] >= blocks.size()) {
                taskRef[0].cancel();
                onFinish.run();
            }
        }, 1L, 1L);
    }

    /**
     * Persists the instance off the main thread, then runs onSuccess or onError on the main
     * thread; only an SQLException leads to onError.
     */
    public void registerBuildAsync(BuildInstance instance, Runnable onSuccess, Runnable onError) {
        AsyncUtil.runAsync(() -> {
            try {
                buildRepository.registerBuild(instance);
                AsyncUtil.runSync(onSuccess);
            } catch (SQLException e) {
                BrasatorLogger.severe("Failed to register build instance: " + e.getMessage(), e);
                AsyncUtil.runSync(onError);
            }
        });
    }

    /**
     * Carries either the blocks to paste or an error; the shown code sets error only on failure
     * paths.
     */
    private record PlacementData(List<SchematicBlock> blocks, PlacementError error) {}

    public enum PlacementError {
        DUPLICATE, NOT_FOUND, SCHEMATIC_MISSING, IO_ERROR, DB_ERROR, UNKNOWN
    }

    /**
     * Called on the main thread, with true and a null error, or with false and the reason.
     */
    public interface PlacementCallback {
        void onResult(boolean success, PlacementError error);
    }
}
