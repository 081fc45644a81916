/*
 * Covers placing a build item. A right click with the item held opens a preview made of block
 * displays. Move, rotate, confirm and cancel commands, or chat words, drive the preview, and
 * confirm claims the row and pastes the blocks. start saves place_casa (three blocks) and
 * place_cubo (a 4x4x4 box) from world blocks, and inserts place_sumiu with no schematic file. Each
 * test uses its own player and x position. Two tests open a second DatabaseService to call
 * BuildRepository and BuildService directly.
 */
package dev.brasator.builds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brasator.builds.database.BuildRepository;
import dev.brasator.builds.database.DatabaseConfig;
import dev.brasator.builds.database.DatabaseService;
import dev.brasator.builds.exception.BuildNotFoundException;
import dev.brasator.builds.exception.DuplicateBuildException;
import dev.brasator.builds.service.BuildService;
import dev.brasator.builds.service.SchematicService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 to 17: preview, move, rotate, confirm, cancel, anti-dupe rules and cleanup. */
class PlacementTest {

    static StandIn s;

    @BeforeAll
    static void start(@TempDir Path plugins) throws Exception {
        s = new StandIn(plugins);
        // The grass layer at y 63 from x -10 to 60 is the floor under the spots where previews
        // open at y 64. The three blocks at 300..301 form place_casa.
        s.run("op admin", "@admin /brasator wand", "fill world -10 63 -5 60 63 5 minecraft:grass_block",
                "setblock world 300 64 300 minecraft:bricks", "setblock world 301 64 300 minecraft:oak_stairs[facing=north]",
                "setblock world 301 65 300 minecraft:glass", "@admin left 300 64 300", "@admin right 301 65 300",
                "@admin /brasator create place_casa");
        s.await("Template place_casa criado");
        // Bricks fill 400..403, 64..67, which is 64 blocks. The glass and the stairs on two bottom
        // corners make the layout asymmetric, so a wrong rotation would show.
        s.run("fill world 400 64 400 403 67 403 minecraft:bricks", "setblock world 400 64 400 minecraft:glass",
                "setblock world 403 64 400 minecraft:oak_stairs[facing=north]", "@admin left 400 64 400",
                "@admin right 403 67 403", "@admin /brasator create place_cubo");
        s.await("Template place_cubo criado");
        s.sql("INSERT INTO build_templates (id, display_name, schematic_path, level)"
                + " VALUES ('place_sumiu', 'Sumiu', 'place_sumiu', 1) ON CONFLICT (id) DO NOTHING");
        // Reload so the plugin picks up the place_sumiu row inserted straight into the database.
        s.run("brasator reload");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** Gives the player a build, holds it and opens its preview standing at x, looking down. */
    static UUID preview(String player, String template, int x) {
        UUID id = s.give(player, template);
        s.hold(player, id);
        // Yaw 0, pitch 90 looks straight down. The wait is on the cancel button text that ends the
        // preview message.
        s.run("@" + player + " tp world " + x + ".5 64 0.5 0 90", "@" + player + " right");
        s.await("[✗ Cancelar]");
        return id;
    }

    static long displays() {
        // Counts BlockDisplay lines in the entity listing. place_casa shows one display per block,
        // so 3.
        return s.run("entities world").lines().filter(l -> l.contains("BlockDisplay")).count();
    }

    static Map<String, Object> placement(UUID id) throws Exception {
        return s.row("SELECT status, world_name, place_x, place_y, place_z FROM build_instances WHERE id = ?", id);
    }

    @Test
    void previewMoveRotateAndConfirmByCommand() throws Exception {
        UUID id = preview("dave", "place_casa", 0);
        assertEquals(3, displays());
        assertTrue(s.run("@dave /brasator-cancel").contains("[dave] Preview cancelado."));
        assertEquals(0, displays());
        // A new right click reopens the preview at dave's spot.
        s.run("@dave right");
        assertTrue(s.await("[✗ Cancelar]").contains("⚙ place_casa  X:0 Y:64 Z:0  ↻ 0°"));
        // u raises Y by one, the unknown direction x leaves the position as it is, and f moves one
        // block along Z.
        assertTrue(s.run("@dave /brasator-move u").contains("X:0 Y:65 Z:0  ↻ 0°"));
        assertTrue(s.run("@dave /brasator-move x").contains("X:0 Y:65 Z:0  ↻ 0°"));
        assertTrue(s.run("@dave /brasator-move f").contains("X:0 Y:65 Z:1  ↻ 0°"));
        // Each rotate adds 90°.
        assertTrue(s.run("@dave /brasator-rotate").contains("X:0 Y:65 Z:1  ↻ 90°"));
        s.run("@dave /brasator-confirm");
        s.await("[dave] Build place_casa construída com sucesso!");
        // The claim stores the world and the final anchor 0, 65, 1.
        assertEquals(Map.of("status", "USED", "world_name", "world", "place_x", 0, "place_y", 65, "place_z", 1), placement(id));
        // At 90° the stairs move from offset 1 0 0 to 0 0 0, the bricks from 0 0 0 to 0 0 1 and
        // the glass from 1 1 0 to 0 1 0, and the stairs turn from facing north to west.
        assertEquals("[block] 0 65 1 minecraft:oak_stairs[facing=west]\n[block] 0 65 2 minecraft:bricks\n"
                + "[block] 0 66 1 minecraft:glass\n", s.run("blocks world 0 65 0 1 66 2"));
        // The item is consumed by the placement, and the displays are gone.
        assertEquals(-1, s.hold("dave", id));
        assertEquals(0, displays());
    }

    @Test
    void chatCancelsConfirmsAndPassesOtherText() throws Exception {
        UUID id = preview("erin", "place_casa", 10);
        // Ordinary chat still reaches everyone while a preview is open.
        assertTrue(s.run("@erin chat olá").contains("<erin> olá"));
        // " Cancelar ", with spaces and a capital, still cancels and is not broadcast.
        String cancelled = s.run("@erin chat  Cancelar ");
        assertTrue(s.await("[erin] Preview cancelado.").lines().noneMatch(l -> l.startsWith("<erin>")), cancelled);
        s.run("@erin right");
        s.await("[✗ Cancelar]");
        s.run("@erin chat confirm");
        assertFalse(s.await("construída com sucesso!").contains("<erin>"));
        assertEquals("USED", placement(id).get("status"));
    }

    @Test
    void buildIsPlacedOnceEver() throws Exception {
        UUID id = preview("fay", "place_casa", 20);
        s.run("@gus inv");
        // gus gets a copy of fay's item with the same build id, so two previews point at one row.
        s.server.call(() -> s.player("gus").getInventory().addItem(s.player("fay").getInventory().getItemInMainHand().clone()));
        s.hold("gus", id);
        s.run("@gus tp world 25.5 64 0.5 0 90", "@gus right");
        s.await("[✗ Cancelar]");
        s.run("@fay /brasator-confirm");
        s.await("[fay] Build place_casa construída com sucesso!");
        s.run("@gus /brasator-confirm");
        // The second confirm is refused and logged as DUPLICATE. place_x stays 20, from fay's
        // placement.
        assertTrue(s.await("[gus] Esta build já foi usada.").contains("DUPLICATE detected"));
        assertEquals(20, placement(id).get("place_x"));
        // The used item cannot even open a preview.
        s.run("@gus right");
        s.await("[gus] Esta build já foi usada.");

        // A second pool lets the test call the repository directly.
        DatabaseService database = new DatabaseService(new DatabaseConfig(s.plugin.getConfig()));
        try {
            BuildRepository repository = new BuildRepository(database);
            // A USED row throws DuplicateBuildException, and an id with no row throws
            // BuildNotFoundException.
            assertThrows(DuplicateBuildException.class, () -> repository.claimBuild(id, s.player("gus").getLocation()));
            assertThrows(BuildNotFoundException.class, () -> repository.claimBuild(UUID.randomUUID(), s.player("gus").getLocation()));
        } finally {
            database.shutdown();
        }
    }

    @Test
    void missingSchematicLeavesTheBuildUnclaimed() throws Exception {
        UUID id = s.give("max", "place_sumiu");
        DatabaseService database = new DatabaseService(new DatabaseConfig(s.plugin.getConfig()));
        try {
            BuildService service = new BuildService(new BuildRepository(database),
                    new SchematicService(s.dataFolder, "schematics"), s.plugin.getConfig());
            // placeBuild runs on the server thread. The callback echoes the error name as a
            // message so await can see it.
            s.server.call(() -> { service.placeBuild(s.player("max"), id, "place_sumiu", s.player("max").getLocation(),
                    (success, error) -> s.player("max").sendMessage("placement " + error)); return null; });
            s.await("placement SCHEMATIC_MISSING");
            // With no schematic file the row stays UNUSED.
            assertEquals("UNUSED", placement(id).get("status"));
        } finally {
            database.shutdown();
        }
    }

    @Test
    void rightClickRefusesForeignWorldUnknownRowOrTemplateAndMissingSchematic() {
        UUID id = s.give("hal", "place_casa");
        s.hold("hal", id);
        assertTrue(s.run("@hal tp world_nether 0.5 64 0.5", "@hal right").contains("[hal] Não é permitido construir neste mundo."));
        s.run("@hal tp world 30.5 64 0.5 0 90");
        // Rewrites the build id on the held item, so it points at no row.
        retag("hal", "build_id", UUID.randomUUID().toString());
        s.run("@hal right");
        s.await("[hal] Item de build inválido.");
        // A known row but an unknown template id.
        retag("hal", "template_id", "nada");
        assertTrue(s.run("@hal right").contains("[hal] Template não encontrado: nada"));
        s.hold("hal", s.give("hal", "place_sumiu"));
        s.run("@hal right");
        // The missing file's name, place_sumiu.schem, appears in the output.
        assertTrue(s.await("[hal] Erro ao carregar preview.").contains("place_sumiu.schem"));
    }

    /**
     * Writes a string under a plugin-namespaced key into the main-hand item's data, on the server
     * thread, and stores the changed meta back on the item.
     */
    static void retag(String player, String key, String value) {
        s.server.call(() -> {
            ItemStack item = s.player(player).getInventory().getItemInMainHand();
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey(s.plugin, key), PersistentDataType.STRING, value);
            return item.setItemMeta(meta);
        });
    }

    @Test
    void controlsWithoutPreviewAreRefused() {
        assertTrue(s.run("@ian /brasator-move u").contains("[ian] Você não tem nenhuma build em preview."));
        assertTrue(s.run("@ian /brasator-rotate").contains("[ian] Você não tem nenhuma build em preview."));
        // confirm and cancel have their own messages, apart from the one for move and rotate.
        assertTrue(s.run("@ian /brasator-confirm").contains("[ian] Você não tem nenhuma build para confirmar."));
        assertTrue(s.run("@ian /brasator-cancel").contains("[ian] Você não tem nenhuma build para cancelar."));
        assertTrue(s.run("brasator-confirm").contains("[console] Apenas jogadores podem usar este comando."));
    }

    @Test
    void fourTurnsRestoreTheLayoutOfABuildPastedOverTicks() {
        preview("jo", "place_cubo", 40);
        s.run("@jo /brasator-rotate", "@jo /brasator-rotate", "@jo /brasator-rotate");
        // Four turns bring the angle back to 0°.
        assertTrue(s.run("@jo /brasator-rotate").contains("X:40 Y:64 Z:0  ↻ 0°"));
        s.run("@jo /brasator-confirm");
        s.await("construída com sucesso!");
        List<String> original = s.run("blocks world 400 64 400 403 67 403").lines().toList();
        List<String> placed = s.run("blocks world 40 64 0 43 67 3").lines().toList();
        // 4x4x4 gives 64 blocks.
        assertEquals(64, placed.size());
        for (int i = 0; i < placed.size(); i++) {
            String[] o = original.get(i).split(" ");
            // The placed box is the original shifted by -360 on x and -400 on z, with the same y.
            // Matching every line in order means the layout is unchanged after a full turn.
            assertEquals("[block] " + (Integer.parseInt(o[1]) - 360) + " " + o[2] + " " + (Integer.parseInt(o[3]) - 400)
                    + " " + o[4], placed.get(i));
        }
    }

    @Test
    void inventoryRulesGuardBuildItems() {
        int slot = s.hold("kay", s.give("kay", "place_casa"));
        // Each of these actions is cancelled on a build item, including PICKUP_ALL with CRAFTING
        // added. A plain PICKUP_ALL is allowed.
        for (String action : List.of("CLONE_STACK", "COLLECT_TO_CURSOR", "HOTBAR_MOVE_AND_READD", "PICKUP_ALL CRAFTING")) {
            assertTrue(s.run("@kay click " + slot + " " + action).contains(": cancelled"), action);
        }
        assertTrue(s.run("@kay click " + slot + " PICKUP_ALL").contains("click PICKUP_ALL: allowed"));
        // A drag over two slots is cancelled, while a drag over one slot is allowed.
        assertTrue(s.run("@kay drag 20 21").contains("drag: cancelled"));
        assertTrue(s.run("@kay drag 20").contains("drag: allowed"));
        assertTrue(s.run("@kay pickup 5").contains("pickup: allowed, amount 1"));
        s.server.call(() -> { s.player("kay").getInventory().getItemInMainHand().setAmount(3); return null; });
        // With a stack of 3 in hand, a drop still moves only one item.
        assertTrue(s.run("@kay drop").contains("drop: allowed, amount 1"));
    }

    @Test
    void quitKickAndWorldChangeEndThePreview() {
        preview("lu", "place_casa", 50);
        // Quitting removes the displays and forgets the preview.
        s.run("@lu quit");
        assertEquals(0, displays());
        assertTrue(s.run("@lu /brasator-cancel").contains("Você não tem nenhuma build para cancelar."));
        s.run("@lu tp world 50.5 64 0.5 0 90", "@lu right");
        s.await("[✗ Cancelar]");
        // Kicking ends the preview in the same way.
        s.run("@lu kick");
        assertEquals(0, displays());
        s.run("@lu tp world 50.5 64 0.5 0 90", "@lu right");
        s.await("[✗ Cancelar]");
        // Changing world cancels with a message.
        assertTrue(s.run("@lu tp world_nether 0 64 0").contains("[lu] Preview cancelado."));
        assertEquals(0, displays());
    }
}
