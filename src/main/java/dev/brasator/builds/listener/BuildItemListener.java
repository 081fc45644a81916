/*
 * Turns a main-hand right-click with a build item into a build preview. The interaction is
 * cancelled first. On the main thread the handler then checks for existing active state, the
 * brasator.use permission, the buildId and templateId stored on the item, the template registry
 * and the allowed-world list. The build record is then loaded asynchronously from the repository.
 * Back on the main thread, an unknown or already-used build is rejected before
 * BuildManager.startPreview receives the instance, the template and an anchor location.
 */
package dev.brasator.builds.listener;

import dev.brasator.builds.BrasatorPlugin;
import dev.brasator.builds.manager.BuildManager;
import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.service.CustomItemService;
import dev.brasator.builds.util.AsyncUtil;
import dev.brasator.builds.util.MessageUtil;
import dev.brasator.builds.util.BrasatorLogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Handles right-click on the Build Item.
 * Anti-dupe: reads buildId from PDC and consults the DB.
 */
public final class BuildItemListener implements Listener {

    private final BuildManager buildManager;
    private final CustomItemService customItemService;
    private final BrasatorPlugin plugin;

    public BuildItemListener(BuildManager buildManager, CustomItemService customItemService,
                              BrasatorPlugin plugin) {
        this.buildManager = buildManager;
        this.customItemService = customItemService;
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only main hand
        if (event.getHand() != EquipmentSlot.HAND) return;

        Action action = event.getAction();
        // Left clicks and physical actions are ignored, so only right clicks, whether aimed at a
        // block or at air, go on.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.RIGHT_CLICK_AIR) return;

        ItemStack item = event.getItem();
        if (!customItemService.isBuildItem(item)) return;

        // Cancel everything for build items
        event.setCancelled(true);

        Player player = event.getPlayer();

        // Don't process if player already has active state
        if (buildManager.hasActiveState(player.getUniqueId())) return;

        // Permission check
        if (!player.hasPermission("brasator.use")) {
            MessageUtil.sendConfigMessage(player, "no-permission");
            return;
        }

        // Parse buildId and templateId from PDC
        Optional<UUID> buildIdOpt = customItemService.parseBuildId(item);
        Optional<String> templateIdOpt = customItemService.parseTemplateId(item);

        // Both ids must be present; an item missing either one is reported as invalid without
        // querying the database.
        if (buildIdOpt.isEmpty() || templateIdOpt.isEmpty()) {
            MessageUtil.sendConfigMessage(player, "build.invalid-item");
            return;
        }

        String templateId = templateIdOpt.get();
        BuildTemplate template = plugin.getTemplateById(templateId).orElse(null);

        // An id with no registered template gives null, and that id fills the {id} placeholder in
        // the message.
        if (template == null) {
            MessageUtil.send(player, MessageUtil.get("template.not-found", "{id}", templateId));
            return;
        }

        // World check
        List<String> allowedWorlds = plugin.getConfig().getStringList("worlds.allowed");
        String worldName = player.getWorld().getName();
        // An empty list accepts every world; otherwise the player's current world must be named in
        // it, so a list of [survival] rejects a player in world_nether.
        if (!allowedWorlds.isEmpty() && !allowedWorlds.contains(worldName)) {
            MessageUtil.sendConfigMessage(player, "build.world-not-allowed");
            return;
        }

        // Anti-dupe: validate buildId in DB asynchronously, then proceed on main thread
        UUID buildId = buildIdOpt.get();

        // The lookup runs off the main thread; an SQLException is logged and turned into an empty
        // result, so a database failure shows the player the same invalid-item message as an
        // unknown id.
        AsyncUtil.supplyAsync(() -> {
            try {
                return plugin.getBuildRepository().findById(buildId);
            } catch (SQLException e) {
                BrasatorLogger.severe("DB error fetching build " + buildId + ": " + e.getMessage(), e);
                return Optional.<BuildInstance>empty();
            }
        }).thenAccept(instanceOpt -> AsyncUtil.runSync(() -> {
            if (instanceOpt.isEmpty()) {
                MessageUtil.sendConfigMessage(player, "build.invalid-item");
                return;
            }

            BuildInstance instance = instanceOpt.get();

            // An instance flagged as used is refused, even though the item itself still carries a
            // valid buildId.
            if (instance.isUsed()) {
                MessageUtil.sendConfigMessage(player, "build.already-used");
                return;
            }

            // Compute anchor
            Location anchor = computeAnchor(player);
            buildManager.startPreview(player, instance, template, anchor);
        }));
    }

    /**
     * Picks the preview anchor: the space directly above the block the player looks at within 8
     * blocks, or, when nothing is hit, the block 3 blocks ahead along the view direction. For
     * example, targeting a block at (10, 64, 5) anchors at (10, 65, 5).
     */
    private Location computeAnchor(Player player) {
        Block targetBlock = player.getTargetBlockExact(8);
        if (targetBlock != null) {
            return targetBlock.getLocation().add(0, 1, 0);
        }
        // The unit view vector times 3 is added to the player's location, and taking that block's
        // location snaps the result to whole block coordinates.
        return player.getLocation().add(player.getLocation().getDirection().normalize().multiply(3)).getBlock().getLocation();
    }
}
