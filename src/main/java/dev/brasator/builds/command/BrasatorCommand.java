/*
 * Handles /brasator and its tab completion, with the first argument choosing the subcommand. Each
 * handler checks the sender type and permission itself and reports problems as chat messages.
 * Every path returns true, so Bukkit never prints the usage text. give registers a new unused
 * build for an online player through BuildService and hands over the item only on success. create
 * turns the player's complete, validated wand selection into a schematic and template, capturing
 * blocks on the main thread and saving off it. delete clears only the held item; list, reload and
 * help read or refresh state in BrasatorPlugin.
 */
package dev.brasator.builds.command;

import dev.brasator.builds.BrasatorPlugin;
import dev.brasator.builds.manager.SelectionManager;
import dev.brasator.builds.model.BuildInstance;
import dev.brasator.builds.model.BuildStatus;
import dev.brasator.builds.model.BuildTemplate;
import dev.brasator.builds.model.BuildType;
import dev.brasator.builds.model.PlayerSelection;
import dev.brasator.builds.model.SchematicBlock;
import dev.brasator.builds.service.CustomItemService;
import dev.brasator.builds.service.SchematicService;
import dev.brasator.builds.util.AsyncUtil;
import dev.brasator.builds.util.MessageUtil;
import dev.brasator.builds.util.BrasatorLogger;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Main /brasator command handler.
 *
 * Subcommands:
 *   give &lt;player&gt; &lt;id&gt;  — (admin) give a build item
 *   wand                           — give the selection wand
 *   delete                         — remove build item from inventory (keeps DB)
 *   create &lt;id&gt;                — save current selection as schematic + template
 *   list                           — list all templates
 *   reload                         — reload config.yml
 *   help                           — show help
 */
public final class BrasatorCommand implements CommandExecutor, TabCompleter {

    /**
     * Central access point for the services, the selection manager and the template cache.
     */
    private final BrasatorPlugin plugin;
    private final CustomItemService customItemService;

    public BrasatorCommand(BrasatorPlugin plugin, CustomItemService customItemService) {
        this.plugin = plugin;
        this.customItemService = customItemService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /brasator shows the help screen.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, e.g. "GIVE" and "Give" both reach
        // handleGive.
        return switch (args[0].toLowerCase()) {
            case "give"   -> handleGive(sender, args);
            case "wand"   -> handleWand(sender);
            case "create" -> handleCreate(sender, args);
            case "list"   -> handleList(sender);
            case "reload"  -> handleReload(sender);
            case "delete"  -> handleDelete(sender);
            case "help"   -> { sendHelp(sender); yield true; }
            default       -> {
                // sendConfigMessage needs a Player, so other senders get the same config text
                // converted from legacy colour codes.
                if (sender instanceof Player p) MessageUtil.sendConfigMessage(p, "unknown-subcommand");
                else sender.sendMessage(MessageUtil.colorLegacy(MessageUtil.get("unknown-subcommand")));
                yield true;
            }
        };
    }

    // ================================================================
    // /brasator give <player> <templateId>
    // ================================================================

    private boolean handleGive(CommandSender sender, String[] args) {
        // A non-player sender without the permission gets a plain text reply, because
        // sendConfigMessage only accepts a Player.
        if (!sender.hasPermission("brasator.admin")) {
            if (sender instanceof Player p) MessageUtil.sendConfigMessage(p, "no-permission");
            else sender.sendMessage("No permission.");
            return true;
        }

        // args[0] is "give", so the player name and template id need at least three arguments.
        if (args.length < 3) {
            sender.sendMessage("§cUso: /brasator give <jogador> <templateId>");
            return true;
        }

        String targetName = args[1];
        String templateId = args[2];

        // Only an online player with this exact name is found; offline players cannot be given a
        // build this way.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            sender.sendMessage("§cJogador não encontrado: " + targetName);
            return true;
        }

        // Looks up the id exactly as typed, while create stores lowercased ids, so "Casa" does not
        // find "casa".
        BuildTemplate template = plugin.getTemplateById(templateId).orElse(null);
        if (template == null) {
            sender.sendMessage(MessageUtil.colorLegacy(
                MessageUtil.get("template.not-found", "{id}", templateId)));
            return true;
        }

        // Register in DB async, then give item
        BuildInstance instance = BuildInstance.builder()
            .id(UUID.randomUUID())
            .templateId(templateId)
            .ownerUuid(target.getUniqueId())
            .buildType(BuildType.SHOP)
            .status(BuildStatus.UNUSED)
            .createdAt(OffsetDateTime.now())
            .build();

        // Each give creates a fresh random id, type SHOP and status UNUSED, owned by the target.
        // The item is built only inside the success callback, so a failed registration hands out
        // nothing.
        plugin.getBuildService().registerBuildAsync(instance,
            () -> {
                // On success: give item to target
                ItemStack item = customItemService.createBuildItem(instance, template);
                // What finds no free slot is dropped at the target's feet, so the build is never lost.
                target.getInventory().addItem(item).values()
                    .forEach(left -> target.getWorld().dropItem(target.getLocation(), left));
                MessageUtil.send(target,
                    MessageUtil.get("build.received", "{name}", template.getDisplayName()));
                // The giver is told separately from the receiver, in config text for players and
                // plain text for the console.
                if (sender instanceof Player p) {
                    MessageUtil.send(p, MessageUtil.get("admin.gave-build",
                        "{template}", templateId, "{player}", target.getName()));
                } else {
                    sender.sendMessage("§aBuild given to " + target.getName());
                }
                BrasatorLogger.info("Given build " + instance.getId() + " (" + templateId +
                    ") to " + target.getName());
            },
            () -> {
                // On failure only the sender is told; the target receives no message and no item.
                if (sender instanceof Player p) {
                    MessageUtil.sendConfigMessage(p, "admin.db-error");
                } else {
                    sender.sendMessage("§cDatabase error. Check console.");
                }
            }
        );

        // Returns at once; the result reaches the players later through the callbacks above.
        return true;
    }

    // ================================================================
    // /brasator wand
    // ================================================================

    private boolean handleWand(CommandSender sender) {
        // Both the wand and create need a Player, because they use the inventory and the
        // selection.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.colorLegacy(MessageUtil.get("player-only")));
            return true;
        }
        if (!player.hasPermission("brasator.wand")) {
            MessageUtil.sendConfigMessage(player, "no-permission");
            return true;
        }

        ItemStack wand = customItemService.createWandItem();
        // A full inventory drops the wand at the player's feet instead of losing it.
        player.getInventory().addItem(wand).values()
            .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        MessageUtil.sendConfigMessage(player, "wand.received");
        return true;
    }

    // ================================================================
    // /brasator create <id>
    // ================================================================

    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.colorLegacy(MessageUtil.get("player-only")));
            return true;
        }
        // Creating templates uses the same brasator.wand permission as getting the wand.
        if (!player.hasPermission("brasator.wand")) {
            MessageUtil.sendConfigMessage(player, "no-permission");
            return true;
        }
        if (args.length < 2) {
            MessageUtil.send(player, "&cUso: /brasator create <nome>");
            return true;
        }

        // Lowercases the name and turns every character outside a-z, 0-9 and underscore into an
        // underscore, e.g. "Casa Grande-2" becomes "casa_grande_2". The result serves as template
        // id, display name and schematic path.
        String schematicId = args[1].toLowerCase().replaceAll("[^a-z0-9_]", "_");

        SelectionManager selManager = plugin.getSelectionManager();
        // Both corners must be set before anything is captured.
        if (!selManager.hasCompleteSelection(player.getUniqueId())) {
            MessageUtil.sendConfigMessage(player, "wand.no-selection");
            return true;
        }

        // orElseThrow relies on hasCompleteSelection having just reported a selection for this
        // player.
        PlayerSelection selection = selManager.getSelection(player.getUniqueId()).orElseThrow();
        // A null result means the selection passed; any other value is the text sent to the
        // player.
        String validationError = plugin.getWandService().validateSelection(selection);
        if (validationError != null) {
            MessageUtil.send(player, validationError);
            return true;
        }

        // The corners are read now and captured by the lambdas below, so later changes to the
        // selection do not affect this capture.
        Location pos1 = selection.getPos1();
        Location pos2 = selection.getPos2();

        SchematicService schematicService = plugin.getSchematicService();

        // The block count is reported before capture starts, as the capture and the save finish
        // later.
        MessageUtil.send(player, "&eCapturando &b" + selection.getBlockCount() + " &eblocos...");

        // Capture blocks on the main thread
        AsyncUtil.runSync(() -> {
            // The block list is complete before the async save is scheduled, and the save reads
            // only this list, not the world.
            List<SchematicBlock> blocks = schematicService.captureArea(pos1, pos2);

            // Save to disk + DB asynchronously
            AsyncUtil.runAsync(() -> {
                try {
                    // The schematic file is written before the template is persisted; if
                    // persisting throws, the file stays on disk but no template is registered.
                    schematicService.saveSchematic(schematicId, blocks);

                    // New templates start at level 1, with an empty permission, no lore and
                    // customModelData 0, and their id and schematic path are both the sanitized
                    // name.
                    BuildTemplate template = BuildTemplate.builder()
                        .id(schematicId)
                        .displayName(schematicId)
                        .schematicPath(schematicId)
                        .level(1)
                        .permission("")
                        .lore(Collections.emptyList())
                        .customModelData(0)
                        .build();

                    plugin.persistAndRegisterTemplate(template);

                    // The confirmation and the clearing of the selection run back on the main
                    // thread; the selection is cleared only on success, so the player can retry
                    // after a failure.
                    AsyncUtil.runSync(() -> {
                        MessageUtil.send(player, MessageUtil.get("template.created", "{name}", schematicId));
                        selManager.clearSelection(player.getUniqueId());
                    });
                } catch (Exception e) {
                    // Any exception from the save or the persist lands here; the full trace goes
                    // to the log, and the player gets a short message on the main thread.
                    BrasatorLogger.severe("Failed to save schematic/template '" + schematicId + "': " + e.getMessage(), e);
                    AsyncUtil.runSync(() -> MessageUtil.send(player, "&cFalha ao salvar. Veja o console."));
                }
            });
        });

        // Returns before the capture and save have run; the outcome is reported by the scheduled
        // tasks.
        return true;
    }

    // ================================================================
    // /brasator list
    // ================================================================

    private boolean handleList(CommandSender sender) {
        // Unlike give, a non-player sender without the permission gets no reply at all.
        if (!sender.hasPermission("brasator.admin")) {
            if (sender instanceof Player p) MessageUtil.sendConfigMessage(p, "no-permission");
            return true;
        }

        // The cache view is in load order, so templates are listed in the order they were loaded
        // or created.
        Collection<BuildTemplate> templates = plugin.getAllTemplates();
        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));
        sender.sendMessage(MessageUtil.colorLegacy("&6  BrasatorBuilds &8| &eTemplates Disponíveis"));
        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));

        if (templates.isEmpty()) {
            sender.sendMessage(MessageUtil.colorLegacy("  &7Nenhum template configurado."));
        } else {
            for (BuildTemplate t : templates) {
                // The tick or the "sem schematic" mark is worked out for each template on every
                // list, by checking whether its schematic path exists.
                sender.sendMessage(MessageUtil.colorLegacy(
                    "  &e" + t.getId() + " &8| " + t.getDisplayName() +
                    " &8(Nível " + t.getLevel() + ")" +
                    (plugin.getSchematicService().schematicExists(t.getSchematicPath()) ? " &a✔" : " &c✘ sem schematic")
                ));
            }
        }

        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));
        return true;
    }

    // ================================================================
    // /brasator reload
    // ================================================================

    private boolean handleReload(CommandSender sender) {
        // Same permission rule as list: a console sender without permission is not answered.
        if (!sender.hasPermission("brasator.admin")) {
            if (sender instanceof Player p) MessageUtil.sendConfigMessage(p, "no-permission");
            return true;
        }
        // Re-reads config.yml and reloads every template from the database before confirming.
        plugin.reloadPluginConfig();
        if (sender instanceof Player p) {
            MessageUtil.sendConfigMessage(p, "admin.reloaded");
        } else {
            sender.sendMessage("[BrasatorBuilds] Config reloaded.");
        }
        return true;
    }

    // ================================================================
    // /brasator delete  — remove build item from player inventory
    // ================================================================

    private boolean handleDelete(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.colorLegacy(MessageUtil.get("player-only")));
            return true;
        }

        // Only the main hand is checked; a build item in the off hand or elsewhere in the
        // inventory is not touched.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!customItemService.isBuildItem(hand)) {
            MessageUtil.send(player, "&cSegure um item de build na mão para deletá-lo.");
            return true;
        }

        // Extract build ID for the message
        String buildId = customItemService.parseBuildId(hand)
            .map(uuid -> uuid.toString().substring(0, 8) + "...")
            .orElse("?");

        // Remove item from hand — DB record intentionally kept
        player.getInventory().setItemInMainHand(null);

        // The item is already cleared by now; the id shown is the first eight characters of the
        // UUID plus "...", e.g. "3f2a9c1b...", or "?" when no id could be read.
        player.sendMessage(
            Component.empty()
                .append(Component.text("[BrasatorBuilds] ")
                    .color(NamedTextColor.GOLD))
                .append(Component.text("Item ")
                    .color(NamedTextColor.GRAY))
                .append(Component.text(buildId)
                    .color(NamedTextColor.YELLOW))
                .append(Component.text(" removido do inventário. O registro no banco foi mantido.")
                    .color(NamedTextColor.GRAY))
        );

        // The log line gives the same shortened id, so the database record can be matched later.
        BrasatorLogger.info(player.getName() + " deletou build item " + buildId + " do inventário (registro mantido no banco).");
        return true;
    }

    // ================================================================
    // Help
    // ================================================================

    private void sendHelp(CommandSender sender) {
        // The help lists the same subcommands the switch in onCommand accepts.
        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));
        sender.sendMessage(MessageUtil.colorLegacy("&6  BrasatorBuilds &8| &eComandos"));
        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator give &7<player> <id> &8- &fDar build"));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator delete &8- &fRemover item de build da mão"));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator wand &8- &fReceber ferramenta"));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator create &7<nome> &8- &fSalvar seleção como build"));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator list &8- &fListar templates"));
        sender.sendMessage(MessageUtil.colorLegacy("  &e/brasator reload &8- &fRecarregar config"));
        sender.sendMessage(MessageUtil.colorLegacy("&8&m                                              "));
    }

    // ================================================================
    // Tab completion
    // ================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes subcommand names from the lowercased prefix, e.g. "re" gives only "reload".
        if (args.length == 1) {
            return Arrays.asList("give", "delete", "wand", "create", "list", "reload", "help").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Player names match case-insensitively, e.g. "ste" matches "Steve".
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                .collect(Collectors.toList());
        }
        // Template ids are compared as stored against the lowercased prefix, so an id with
        // capitals only matches an empty prefix.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return plugin.getAllTemplates().stream()
                .map(BuildTemplate::getId)
                .filter(id -> id.startsWith(args[2].toLowerCase()))
                .collect(Collectors.toList());
        }
        // No completion past the third argument, or for any other subcommand.
        return Collections.emptyList();
    }
}
