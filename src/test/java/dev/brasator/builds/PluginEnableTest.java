/*
 * Checks how the plugin starts and stops around the database. A normal start writes config.yml,
 * creates both tables and sets executors for all five commands. A config that points at port 1
 * leaves the plugin disabled. Closing the StandIn removes any open preview displays.
 */
package dev.brasator.builds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginEnableTest {

    @Test
    void enablesAgainstPostgres(@TempDir Path plugins) throws Exception {
        try (StandIn s = new StandIn(plugins)) {
            assertTrue(s.plugin.isEnabled());
            assertTrue(Files.exists(s.dataFolder.resolve("config.yml")));
            for (String table : List.of("build_instances", "build_templates")) {
                // to_regclass gives the table name when the table exists and null otherwise.
                assertEquals(table, s.row("SELECT to_regclass(?)::text AS t", table).get("t"));
            }
            for (String command : List.of("brasator", "brasator-confirm", "brasator-cancel", "brasator-move", "brasator-rotate")) {
                assertNotNull(s.plugin.getCommand(command).getExecutor(), command);
            }
        }
    }

    @Test
    void unreachableDatabaseDisablesPlugin(@TempDir Path plugins) throws Exception {
        Files.createDirectories(plugins.resolve("BrasatorBuilds"));
        // The config is written before start. Port 1 makes the pool's first connection fail, so
        // the plugin stays disabled.
        Files.writeString(plugins.resolve("BrasatorBuilds/config.yml"), "database:\n  host: localhost\n  port: 1\n");
        try (StandIn s = new StandIn(plugins)) {
            assertFalse(s.plugin.isEnabled());
            // A disabled plugin's command answers that the plugin is disabled.
            assertTrue(s.run("brasator list").contains("plugin is disabled"));
        }
    }

    @Test
    void disableRemovesPreviews(@TempDir Path plugins) throws Exception {
        Files.createDirectories(plugins.resolve("BrasatorBuilds/schematics"));
        // A one-line schematic with a single stone at offset 0 0 0.
        Files.writeString(plugins.resolve("BrasatorBuilds/schematics/enable_pedra.schem"), "0 0 0 STONE minecraft:stone\n");
        // Not in try-with-resources, because the close itself is what the test checks.
        StandIn s = new StandIn(plugins);
        s.sql("INSERT INTO build_templates (id, display_name, schematic_path, level)"
                + " VALUES ('enable_pedra', 'Pedra', 'enable_pedra', 1) ON CONFLICT (id) DO NOTHING");
        s.run("brasator reload");
        s.hold("mia", s.give("mia", "enable_pedra"));
        s.run("@mia right");
        s.await("[✗ Cancelar]");
        World world = s.player("mia").getWorld();
        // The single display of the one-block preview is expected to be the world's only entity.
        assertEquals(1, world.getEntities().size());
        s.close();
        // After close the display is gone.
        assertTrue(world.getEntities().isEmpty());
    }
}
