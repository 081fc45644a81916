// Stand-in for the Paper server: the console lines, each run on the main thread between ticks.
//   <command line>                      run as the console; "stop" disables the plugin and exits
//   op|deop <player>
//   @<player> /<command line>           the player runs a command (joining on first mention)
//   @<player> chat <text> | tab /<partial line> | left|right [x y z] | tp <world> <x> <y> <z> [yaw pitch]
//   @<player> slot <n> | inv | click <slot> <InventoryAction> [SlotType] | drag <slot>... | drop
//   @<player> pickup <amount> | quit | kick
//   setblock <world> <x> <y> <z> <data> | fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <data>
//   blocks <world> <x1> <y1> <z1> <x2> <y2> <z2> | entities <world> | wait <ticks>
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Commands are looked up only in the one loaded plugin's plugin.yml, so a server command such as
 * help answers "Unknown command", unlike Paper, whose command map also holds those. A player's
 * chat line is printed as typed once no listener cancels it, so a listener that changes the
 * event's message or renderer does not change what is shown, unlike Paper, which shows the event's
 * message.
 */
final class Console {

    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].isEmpty() || w[0].startsWith("#")) return;
            if (w[0].startsWith("@")) {
                playerLine(server.player(w[0].substring(1)), w, line.stripLeading().substring(w[0].length()).stripLeading());
                return;
            }
            switch (w[0]) {
                case "stop" -> server.shutdown();
                case "op", "deop" -> {
                    server.player(w[1]).setOp(w[0].equals("op"));
                    server.out.println("[console] " + w[0] + " " + w[1]);
                }
                case "wait" -> server.waitTicks(Long.parseLong(w[1]));
                case "setblock" -> server.world(w[1]).getBlockAt(num(w[2]), num(w[3]), num(w[4]))
                        .setBlockData(Bukkit.createBlockData(w[5]), false);
                case "fill", "blocks" -> box(w);
                case "entities" -> {
                    for (Entity e : server.world(w[1]).getEntities()) {
                        Location l = e.getLocation();
                        String what = e instanceof BlockDisplay d ? "BlockDisplay " + d.getBlock().getAsString()
                                : e instanceof Item i ? "Item " + describe(i.getItemStack()) : e.getClass().getSimpleName();
                        server.out.println("[entity] " + what + " at " + l.getX() + " " + l.getY() + " " + l.getZ());
                    }
                }
                default -> dispatch(server.consoleSender, line.trim());
            }
        } catch (RuntimeException e) {
            server.out.println("[console] Could not run '" + line.trim() + "': " + e);
        }
    }

    private void playerLine(Player player, String[] w, String rest) {
        PlayerInventory inv = player.getInventory();
        String name = player.getName();
        if (rest.startsWith("/")) {
            dispatch(player, rest.substring(1));
            return;
        }
        if (List.of("drag", "drop", "pickup").contains(w[1]) && inv.getItemInMainHand().getType().isAir()) {
            server.out.println("[inv " + name + "] " + w[1] + ": nothing in hand");
            return;
        }
        switch (w[1]) {
            case "chat" -> chat(player, rest.substring("chat".length()).trim());
            case "tab" -> tab(player, rest.substring("tab".length()).stripLeading().substring(1));
            case "left", "right" -> {
                Block clicked = w.length > 4 ? player.getWorld().getBlockAt(num(w[2]), num(w[3]), num(w[4])) : null;
                Action action = w[1].equals("left")
                        ? (clicked != null ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                        : (clicked != null ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
                call(new PlayerInteractEvent(player, action, inv.getItem(inv.getHeldItemSlot()), clicked, EquipmentSlot.HAND));
            }
            case "tp" -> {
                World from = player.getWorld();
                Location at = player.getLocation();
                boolean turn = w.length > 7;
                player.teleport(new Location(server.world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        Double.parseDouble(w[5]), turn ? Float.parseFloat(w[6]) : at.getYaw(),
                        turn ? Float.parseFloat(w[7]) : at.getPitch()));
                if (player.getWorld() != from) call(new PlayerChangedWorldEvent(player, from));
            }
            case "slot" -> inv.setHeldItemSlot(num(w[2]));
            case "inv" -> {
                boolean empty = true;
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) == null) continue;
                    empty = false;
                    server.out.println("[inv " + name + "] " + i + (i == inv.getHeldItemSlot() ? "*" : "")
                            + ": " + describe(inv.getItem(i)));
                }
                if (empty) server.out.println("[inv " + name + "] empty");
            }
            case "click" -> {
                int slot = num(w[2]);
                InventoryAction action = InventoryAction.valueOf(w[3].toUpperCase(Locale.ROOT));
                SlotType type = w.length > 4 ? SlotType.valueOf(w[4].toUpperCase(Locale.ROOT))
                        : slot < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
                ItemStack current = inv.getItem(slot);
                InventoryClickEvent event = new InventoryClickEvent(player, type, action, current, null);
                report(player, "click " + action, call(event).isCancelled(), current);
            }
            case "drag" -> {
                ItemStack cursor = inv.getItemInMainHand();
                Map<Integer, ItemStack> spread = new LinkedHashMap<>();
                for (int i = 2; i < w.length; i++) spread.put(num(w[i]), cursor.clone());
                report(player, "drag", call(new InventoryDragEvent(cursor, spread)).isCancelled(), cursor);
            }
            case "drop" -> {
                Item drop = player.getWorld().dropItem(player.getLocation(), inv.getItemInMainHand());
                boolean cancelled = call(new PlayerDropItemEvent(player, drop)).isCancelled();
                if (cancelled) drop.remove();
                else inv.setItemInMainHand(null);
                report(player, "drop", cancelled, drop.getItemStack());
            }
            case "pickup" -> {
                ItemStack copy = inv.getItemInMainHand().clone();
                copy.setAmount(num(w[2]));
                Item item = player.getWorld().dropItem(player.getLocation(), copy);
                boolean cancelled = call(new EntityPickupItemEvent(player, item)).isCancelled();
                if (!cancelled) {
                    item.remove();
                    inv.addItem(item.getItemStack());
                }
                report(player, "pickup", cancelled, item.getItemStack());
            }
            case "quit" -> quit(player);
            case "kick" -> {
                if (!call(new PlayerKickEvent(player)).isCancelled()) quit(player);
            }
            default -> throw new IllegalArgumentException("unknown player action " + w[1]);
        }
    }

    /** Runs a command line (without its slash) as the sender, as the server's command map does. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = server.plugin == null ? null : server.plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin "
                    + command.getPlugin().getName() + " - plugin is disabled.");
            return;
        }
        try {
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, parts[0], args)) {
                sender.sendMessage(command.getUsage());
            }
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            server.plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing " + commandLine, e);
        }
    }

    /** Without a completer of its own a command completes the names of online players. */
    private void tab(Player player, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = server.plugin.getCommand(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> options = command == null || args.length == 0 ? List.of()
                : command.getTabCompleter() != null
                ? command.getTabCompleter().onTabComplete(player, command, parts[0], args)
                : server.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT)))
                        .toList();
        server.out.println("[tab " + player.getName() + "] " + String.join(" ", options));
    }

    /** Chat listeners run off the main thread; chat that no listener cancels is shown to all. */
    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        CompletableFuture.runAsync(() -> call(event)).join();
        if (!event.isCancelled()) server.out.println("<" + player.getName() + "> " + text);
    }

    private void quit(Player player) {
        call(new PlayerQuitEvent(player));
        server.leave(player);
    }

    private void box(String[] w) {
        World world = server.world(w[1]);
        int x1 = num(w[2]), y1 = num(w[3]), z1 = num(w[4]), x2 = num(w[5]), y2 = num(w[6]), z2 = num(w[7]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (w[0].equals("fill")) block.setBlockData(Bukkit.createBlockData(w[8]), false);
                    else if (!block.getType().isAir()) {
                        server.out.println("[block] " + x + " " + y + " " + z + " " + block.getBlockData().getAsString());
                    }
                }
            }
        }
    }

    private <E extends org.bukkit.event.Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void report(Player player, String what, boolean cancelled, ItemStack item) {
        server.out.println("[inv " + player.getName() + "] " + what + ": " + (cancelled ? "cancelled" : "allowed")
                + ", amount " + (item == null ? 0 : item.getAmount()));
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta.displayName() == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + "\"";
        return item.getType() + " x" + item.getAmount() + name + " " + meta.getPersistentDataContainer();
    }

    private static int num(String text) { return Integer.parseInt(text); }
}
