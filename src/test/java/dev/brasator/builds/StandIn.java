/*
 * Runs an in-process server for tests and drives it through console lines, with the plugin loaded
 * from the test classpath. Everything the server prints goes into one growing byte buffer. Each
 * run records where its output begins, so the text returned and any later await cover only that
 * run and what followed. give and hold build on run and await to hand a player a build item and
 * select it. The database helpers open a new JDBC connection from the plugin's config on every
 * call.
 */
package dev.brasator.builds;

import static org.junit.jupiter.api.Assertions.fail;

import dev.brasator.builds.database.DatabaseConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * The stand-in server run in-process, with the plugin from the test classpath and the real
 * PostgreSQL that config.yml names.
 */
final class StandIn implements AutoCloseable {

    /**
     * Never cleared, so byte offsets taken from it stay valid for the whole test.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final StandInServer server = new StandInServer(new PrintStream(output, true, StandardCharsets.UTF_8));
    final JavaPlugin plugin;
    final Path dataFolder;
    /**
     * Byte offset in output where the latest run began; await reads from here.
     */
    private int mark;

    StandIn(Path pluginsFolder) {
        plugin = server.load(getClass().getClassLoader(), pluginsFolder.toFile());
        dataFolder = pluginsFolder.resolve("BrasatorBuilds");
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // Taken before the lines run, so the returned text and later awaits skip earlier output.
        mark = output.size();
        for (String line : lines) server.run(line);
        return since(mark);
    }

    /** Waits until the text shows after the last run, and returns all printed since that run. */
    String await(String text) {
        for (int i = 0; i < 200; i++) {
            String printed = since(mark);
            if (printed.contains(text)) return printed;
            // Goes through server.run, not run, so mark stays put and each check still sees
            // everything since the last run.
            server.run("wait 1");
        }
        // fail throws, so this return only satisfies the String type.
        return fail("Never printed '" + text + "':\n" + since(mark));
    }

    /** Gives the player a build item from the console and returns its build id. */
    UUID give(String player, String template) {
        run("@" + player + " inv", "brasator give " + player + " " + template);
        // From a line like 'Given build <id> (...) to p1', the first non-space token after 'Given
        // build' becomes the UUID.
        Matcher m = Pattern.compile("Given build (\\S+) \\(").matcher(await(") to " + player));
        return m.find() ? UUID.fromString(m.group(1)) : fail("no build id");
    }

    /** The player's hotbar slot holding that build id, made the held one; -1 when absent. */
    int hold(String player, UUID buildId) {
        int slot = server.call(() -> {
            NamespacedKey key = new NamespacedKey(plugin, "build_id");
            // Only hotbar slots 0 to 8 are searched, so a build elsewhere in the inventory gives
            // -1.
            for (int i = 0; i < 9; i++) {
                ItemStack item = player(player).getInventory().getItem(i);
                // Calling equals on the id's string makes an item without a build_id value fail to
                // match instead of throwing.
                if (item != null && buildId.toString().equals(
                        item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING))) {
                    return i;
                }
            }
            return -1;
        });
        // Selecting goes through run, so it also moves mark.
        if (slot >= 0) run("@" + player + " slot " + slot);
        return slot;
    }

    Player player(String name) { return Bukkit.getPlayerExact(name); }

    Connection db() throws SQLException {
        // Settings are read afresh from the plugin's current config, and the caller must close the
        // connection.
        DatabaseConfig config = new DatabaseConfig(plugin.getConfig());
        return DriverManager.getConnection(config.buildJdbcUrl(), config.getUsername(), config.getPassword());
    }

    /** The first row of the query, by column name; empty when there is none. */
    Map<String, Object> row(String sql, Object... params) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // Keys are names as the driver reports them, so a name repeated in the
                        // result keeps the last column's value.
                        row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
                    }
                }
            }
        }
        return row;
    }

    void sql(String sql, Object... params) throws SQLException {
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // execute rather than executeQuery, so statements that return no rows work; results
            // and counts are dropped.
            ps.execute();
        }
    }

    private String since(int from) {
        byte[] all = output.toByteArray();
        return new String(Arrays.copyOfRange(all, from, all.length), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.run("stop");
    }
}
