/*
 * Drives a per-player build preview: startPreview loads a template's schematic blocks and stores
 * them with a movable anchor and a rotation count. It marks the player PREVIEWING, shows the
 * blocks and sends a clickable chat panel whose buttons run the move, rotate, confirm and cancel
 * commands. movePreview and rotatePreview change the stored entry in place and redraw both the
 * preview and the panel. confirmBuild takes the entry out, rotates the original blocks, marks the
 * player PLACING and hands them to BuildService. BuildService's callback clears the state and
 * either removes the build item or reports the error. Both maps are concurrent and keyed by player
 * UUID.
 */
package dev.brasator.builds.manager;

import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.model.SchematicBlock;
import dev.brasator.builds.service.BuildService;
import dev.brasator.builds.service.PreviewService;
import dev.brasator.builds.service.SchematicService;
import dev.brasator.builds.util.MessageUtil;
import dev.brasator.builds.util.BrasatorLogger;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Manages the in-room preview + placement flow.
 *
 * Flow:
 *   startPreview(player, instance, template, anchor)
 *     → shows the preview + chat control UI
 *     → player can move/rotate/confirm/cancel
 *   confirmBuild(player)
 *     → places build via BuildService and removes the build item on success
 */
public final class BuildManager {

    /** Tracks per-player preview state */
    public enum PlayerBuildState { PREVIEWING, PLACING }

    /**
     * Holds one player's preview. Instance, template and the blocks as loaded stay fixed, while
     * movePreview and rotatePreview change anchor and rotation in place. The constructor clones
     * the anchor, so moving the preview does not shift the caller's Location.
     */
    private static final class PendingBuild {
        final BuildInstance instance;
        final BuildTemplate template;
        final List<SchematicBlock> originalBlocks;
        Location  anchor;
        /**
         * Kept within 0..3 by the modulo in rotatePreview.
         */
        int       rotation; // 0, 1, 2, 3  (×90° clockwise)

        PendingBuild(BuildInstance instance, BuildTemplate template, Location anchor, List<SchematicBlock> originalBlocks) {
            this.instance = instance; this.template = template;
            this.anchor = anchor.clone(); this.originalBlocks = originalBlocks;
            this.rotation = 0;
        }

        /** Applies the current number of 90° steps around the Y axis to the original blocks. */
        List<SchematicBlock> getRotatedBlocks() {
            // Recomputed from the unrotated list on every call, applying rotate90CW once per step,
            // so turns never accumulate across calls. Rotation 0 returns originalBlocks itself,
            // and rotation 2 runs two quarter turns.
            List<SchematicBlock> r = originalBlocks;
            for (int i = 0; i < rotation; i++) r = rotate90CW(r);
            return r;
        }

        private static List<SchematicBlock> rotate90CW(List<SchematicBlock> blocks) {
            // New X is the old Z, Y is kept, and new Z is maxX minus the old X, so no new Z goes
            // below zero. With maxX 4, a block at relX 0 lands at relZ 4 and one at relX 4 at relZ
            // 0. An empty list gives maxX 0 and an empty result.
            int maxX = blocks.stream().mapToInt(SchematicBlock::getRelX).max().orElse(0);
            return blocks.stream().map(b -> new SchematicBlock(
                b.getRelZ(), b.getRelY(), maxX - b.getRelX(),
                b.getMaterialName(), rotateBlockData90CW(b.getBlockDataString())
            )).collect(Collectors.toList());
        }

        /**
         * Rotates cardinal directions in blockDataString by one step.
         * Uses placeholder tokens to chain replacements safely.
         */
        private static String rotateBlockData90CW(String data) {
            // Null or empty data is returned unchanged.
            if (data == null || data.isEmpty()) return data;
            // Step 1: map each cardinal to a unique placeholder
            data = data.replace("facing=north", "facing=BRASATOR_W");
            data = data.replace("facing=west",  "facing=BRASATOR_S");
            data = data.replace("facing=south",  "facing=BRASATOR_E");
            data = data.replace("facing=east",   "facing=BRASATOR_N");
            // Step 2: substitute placeholders with their rotated targets
            data = data.replace("facing=BRASATOR_W", "facing=west");
            data = data.replace("facing=BRASATOR_S", "facing=south");
            data = data.replace("facing=BRASATOR_E", "facing=east");
            data = data.replace("facing=BRASATOR_N", "facing=north");
            // axis=y is unaffected; x and z swap via a placeholder
            data = data.replace("axis=x", "axis=BRASATOR_Z");
            data = data.replace("axis=z", "axis=x");
            data = data.replace("axis=BRASATOR_Z", "axis=z");
            return data;
        }
    }

    /**
     * pendingBuilds has an entry only while previewing, with playerStates set to PREVIEWING beside
     * it. After confirmBuild removes the entry, playerStates holds PLACING until the placement
     * callback runs.
     */
    private final Map<UUID, PendingBuild>     pendingBuilds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerBuildState> playerStates  = new ConcurrentHashMap<>();

    private final BuildService     buildService;
    private final PreviewService   previewService;
    private final SchematicService schematicService;

    public BuildManager(BuildService buildService, PreviewService previewService, SchematicService schematicService) {
        this.buildService     = buildService;
        this.previewService   = previewService;
        this.schematicService = schematicService;
    }

    /** Initiates a preview for the given player. */
    public void startPreview(Player player, BuildInstance instance, BuildTemplate template, Location anchor) {
        try {
            // If loading throws, nothing is stored and the player only gets the error message.
            List<SchematicBlock> blocks = schematicService.loadSchematic(template.getSchematicPath());
            PendingBuild pending = new PendingBuild(instance, template, anchor, blocks);
            // Starting again replaces any earlier entry for this player and resets rotation to 0.
            pendingBuilds.put(player.getUniqueId(), pending);
            playerStates.put(player.getUniqueId(), PlayerBuildState.PREVIEWING);

            // Rotation is 0 at this point, so the loaded blocks are shown as they are.
            previewService.showPreview(player, blocks, anchor);
            sendControlPanel(player, pending);
        } catch (Exception e) {
            BrasatorLogger.severe("Failed to start preview for " + player.getName() + ": " + e.getMessage(), e);
            MessageUtil.send(player, "&cErro ao carregar preview. Tente novamente.");
        }
    }

    /** Moves the preview anchor one block up, down, or in a cardinal direction relative to player facing. */
    public void movePreview(Player player, String dir) {
        // Does nothing when the player has no preview.
        PendingBuild pending = pendingBuilds.get(player.getUniqueId());
        if (pending == null) return;

        // An unknown direction gives a zero vector, so the display is only redrawn.
        Vector delta = resolveDirection(player, dir);
        pending.anchor.add(delta);
        refreshDisplay(player, pending);
    }

    private Vector resolveDirection(Player player, String dir) {
        return switch (dir) {
            case "u" -> new Vector(0, 1, 0);
            case "d" -> new Vector(0, -1, 0);
            // Forward uses the player's yaw as it is, while back, left and right add 180, -90 and
            // 90 before snapping to an axis.
            case "f" -> cardinalStep(player.getLocation().getYaw(), 0);
            case "b" -> cardinalStep(player.getLocation().getYaw(), 180);
            case "l" -> cardinalStep(player.getLocation().getYaw(), -90);
            case "r" -> cardinalStep(player.getLocation().getYaw(), 90);
            default  -> new Vector(0, 0, 0);
        };
    }

    private Vector cardinalStep(float playerYaw, float extraYaw) {
        // Normalizes into 0..360 even for negative yaw, then snaps to the nearest axis using
        // Minecraft's yaw, where 0 faces +Z. Example: yaw -100 plus 0 gives -100 % 360 = -100,
        // then 260, so the step is +X (East). Yaw 10 with extraYaw -90 gives 280, also East.
        float yaw = ((playerYaw + extraYaw) % 360 + 360) % 360;
        if      (yaw < 45 || yaw >= 315) return new Vector( 0, 0,  1); // South
        else if (yaw < 135)              return new Vector(-1, 0,  0); // West
        else if (yaw < 225)              return new Vector( 0, 0, -1); // North
        else                             return new Vector( 1, 0,  0); // East
    }

    /** Rotates the preview by one 90° step. */
    public void rotatePreview(Player player) {
        PendingBuild pending = pendingBuilds.get(player.getUniqueId());
        if (pending == null) return;

        // Wraps 3 back to 0; the panel's angle label follows this value.
        pending.rotation = (pending.rotation + 1) % 4;
        refreshDisplay(player, pending);
    }

    // ── Confirm & cancel ─────────────────────────────────────────────────────

    public void confirmBuild(Player player) {
        UUID uuid = player.getUniqueId();
        // The entry is removed and the preview hidden before the null check, so a confirm with no
        // preview still clears any state.
        PendingBuild pending = pendingBuilds.remove(uuid);
        playerStates.remove(uuid);
        previewService.hidePreview(player);

        if (pending == null) {
            MessageUtil.send(player, "&cNenhuma build pendente para confirmar.");
            return;
        }

        // The rotation is applied once here, and the anchor is passed exactly as last moved.
        List<SchematicBlock> rotated = pending.getRotatedBlocks();
        // PLACING keeps hasActiveState true but isAwaitingConfirmation false until the callback
        // clears it.
        playerStates.put(uuid, PlayerBuildState.PLACING);

        MessageUtil.send(player, MessageUtil.get("build.building"));

        buildService.placeBuild(
            player, pending.instance.getId(), pending.template.getSchematicPath(),
            rotated, pending.anchor,
            (success, error) -> {
                // The callback works from the captured uuid and pending, since the maps no longer
                // hold this entry. The state is cleared whether placement succeeded or not.
                playerStates.remove(uuid);
                if (success) {
                    // The item is removed only on success, so a failed placement leaves it with
                    // the player.
                    removeItemFromInventory(player, pending.instance.getId());
                    MessageUtil.send(player, MessageUtil.get("build.success",
                        "{name}", pending.template.getDisplayName()));
                } else {
                    handlePlacementError(player, error);
                }
            }
        );
    }

    /** Removes the first inventory item tagged with the given build id. */
    private void removeItemFromInventory(Player player, UUID buildId) {
        // Scans slots from index 0 and stops at the first item whose persistent data holds a
        // brasatorbuilds:build_id string equal to the UUID text. The whole stack in that slot is
        // cleared. Items without meta or without the key are skipped, and no match leaves the
        // inventory as it was.
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || !stack.hasItemMeta()) continue;

            PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
            String rawId = pdc.get(new NamespacedKey("brasatorbuilds", "build_id"), PersistentDataType.STRING);
            if (rawId != null && rawId.equals(buildId.toString())) {
                inv.setItem(i, null);
                // The log shows only the first 8 characters of the UUID.
                BrasatorLogger.info("Removed build item " + buildId.toString().substring(0, 8) + "... from "
                    + player.getName() + "'s inventory after placement.");
                return;
            }
        }
    }

    /**
     * Clears the same state as cleanup but also tells the player the preview was cancelled.
     */
    public void cancelBuild(Player player) {
        UUID uuid = player.getUniqueId();
        pendingBuilds.remove(uuid);
        playerStates.remove(uuid);
        previewService.hidePreview(player);
        MessageUtil.send(player, MessageUtil.get("build.preview-cancel"));
    }

    // ── State queries ────────────────────────────────────────────────────────

    public boolean isAwaitingConfirmation(UUID playerUuid) {
        // True only while previewing, not while placing or with no state.
        return playerStates.get(playerUuid) == PlayerBuildState.PREVIEWING;
    }

    /**
     * True in either PREVIEWING or PLACING.
     */
    public boolean hasActiveState(UUID playerUuid) { return playerStates.containsKey(playerUuid); }

    /** Clears any pending preview and state for the player. */
    public void cleanup(Player player) {
        // Clears the same state as cancelBuild but sends no message.
        pendingBuilds.remove(player.getUniqueId());
        playerStates.remove(player.getUniqueId());
        previewService.hidePreview(player);
    }

    // ── Internal: preview refresh & chat UI ──────────────────────────────────

    private void refreshDisplay(Player player, PendingBuild pending) {
        // Redraws the rotated blocks at the current anchor, then re-sends the whole panel so its
        // coordinates and angle match.
        List<SchematicBlock> blocks = pending.getRotatedBlocks();
        previewService.showPreview(player, blocks, pending.anchor);
        sendControlPanel(player, pending);
    }

    /**
     * Sends the interactive chat control panel.
     *
     * Layout:
     * ────────────────────────────────────────
     *  ⚙ [Nome]  X:000 Y:00 Z:000  ↻ 0°
     *    [↑ Frente]  [⬆ Cima]
     *    [← Esq]  [→ Dir]
     *    [↓ Trás]  [⬇ Baixo]
     *
     *    [↻ Girar]  [✔ Confirmar]  [✗ Cancelar]
     * ────────────────────────────────────────
     */
    private void sendControlPanel(Player player, PendingBuild pending) {
        Location a = pending.anchor;
        // The default branch covers rotation 0.
        String rotLabel = switch (pending.rotation) {
            case 1 -> "90°"; case 2 -> "180°"; case 3 -> "270°"; default -> "0°";
        };

        Component sep = Component.text(
            "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
        ).color(NamedTextColor.DARK_GRAY);

        // Shows the anchor's block coordinates (getBlockX and the others floor the position) and
        // the current angle.
        Component title = Component.empty()
            .append(Component.text(" ⚙ ").color(NamedTextColor.GOLD))
            .append(Component.text(pending.template.getDisplayName())
                .color(NamedTextColor.YELLOW).decorate(TextDecoration.BOLD))
            .append(Component.text("  ").color(NamedTextColor.DARK_GRAY))
            .append(Component.text(
                "X:"+a.getBlockX()+" Y:"+a.getBlockY()+" Z:"+a.getBlockZ()
            ).color(NamedTextColor.GRAY))
            .append(Component.text("  ").color(NamedTextColor.DARK_GRAY))
            .append(Component.text("↻ "+rotLabel).color(NamedTextColor.AQUA));

        // Each move button runs /brasator-move with the single letter that resolveDirection
        // switches on.
        Component row1 = Component.empty()
            .append(move("↑ Frente",  "f", NamedTextColor.WHITE, "Mover para frente"))
            .append(spacer())
            .append(move("⬆ Cima",   "u", NamedTextColor.AQUA,  "Mover para cima"));

        Component row2 = Component.empty()
            .append(move("← Esq",    "l", NamedTextColor.WHITE, "Mover para esquerda"))
            .append(spacer())
            .append(move("→ Dir",    "r", NamedTextColor.WHITE, "Mover para direita"));

        Component row3 = Component.empty()
            .append(move("↓ Trás",   "b", NamedTextColor.WHITE, "Mover para trás"))
            .append(spacer())
            .append(move("⬇ Baixo", "d", NamedTextColor.AQUA,  "Mover para baixo"));

        Component row4 = Component.empty()
            .append(btn("↻ Girar",       "/brasator-rotate",
                NamedTextColor.AQUA,  NamedTextColor.DARK_AQUA,  "Girar 90° no sentido horário"))
            .append(spacer())
            .append(btn("✔ Confirmar",  "/brasator-confirm",
                NamedTextColor.GREEN, NamedTextColor.DARK_GREEN, "Confirmar e construir aqui!"))
            .append(spacer())
            .append(btn("✗ Cancelar",   "/brasator-cancel",
                NamedTextColor.RED,   NamedTextColor.DARK_RED,   "Cancelar preview"));

        // A fresh panel is sent on every start, move and rotate, below the earlier ones in chat.
        player.sendMessage(sep);
        player.sendMessage(title);
        player.sendMessage(Component.text(" ").color(NamedTextColor.GRAY));
        player.sendMessage(Component.text("  ").append(row1));
        player.sendMessage(Component.text("  ").append(row2));
        player.sendMessage(Component.text("  ").append(row3));
        player.sendMessage(Component.text(" ").color(NamedTextColor.GRAY));
        player.sendMessage(Component.text("  ").append(row4));
        player.sendMessage(sep);
    }

    private Component move(String label, String dir, NamedTextColor color, String tooltip) {
        // Move buttons share dark gray brackets; only the label color varies.
        return btn(label, "/brasator-move " + dir, color, NamedTextColor.DARK_GRAY, tooltip);
    }

    /**
     * Build a clickable chat button: [ label ] → runs command on click.
     */
    private Component btn(String label, String cmd, NamedTextColor fg, NamedTextColor border, String tooltip) {
        // Only the bold label carries the click command and the hover tooltip; the brackets are
        // plain text.
        return Component.empty()
            .append(Component.text("[").color(border))
            .append(Component.text(label).color(fg).decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(cmd))
                .hoverEvent(HoverEvent.showText(Component.text(tooltip).color(fg))))
            .append(Component.text("]").color(border));
    }

    private Component spacer() {
        return Component.text("  ").color(NamedTextColor.DARK_GRAY);
    }

    private void handlePlacementError(Player player, BuildService.PlacementError error) {
        // Each known PlacementError gets its own message, and any other value falls to the generic
        // text.
        String msg = switch (error) {
            case DUPLICATE        -> MessageUtil.get("build.already-used");
            case NOT_FOUND        -> MessageUtil.get("build.invalid-item");
            case SCHEMATIC_MISSING-> "&cSchematic não encontrado no servidor.";
            case DB_ERROR         -> MessageUtil.get("admin.db-error");
            default               -> "&cErro desconhecido ao construir.";
        };
        MessageUtil.send(player, msg);
    }
}
