// Stand-in for the Paper server API: a player; messages sent to it print as "[name] plain text".
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class Player extends Entity implements CommandSender {

    private final String name;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super(location);
        this.name = name;
        this.out = out;
    }

    public String getName() { return name; }

    /** The offline-mode id: the same name always gives the same UUID. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public PlayerInventory getInventory() { return inventory; }

    public void setOp(boolean op) { this.op = op; }

    @Override
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().getPluginManager().hasPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public void sendMessage(Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** The first non-air block along the look direction from the eye, 1.62 above the feet. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, 1.62, 0);
        Vector step = eye.getDirection().multiply(0.01);
        // Samples every 0.01 blocks, so a corner the ray clips for less than a step is missed,
        // where Bukkit's exact ray trace hits it.
        for (int i = 0; i <= maxDistance * 100; i++) {
            Block block = eye.getBlock();
            if (!block.getType().isAir()) return block;
            eye.add(step);
        }
        return null;
    }
}
