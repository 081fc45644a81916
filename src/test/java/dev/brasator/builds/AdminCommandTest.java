/*
 * Drives the /brasator admin command through one StandIn shared by the whole class. Each script
 * line either runs a console command or, with an @name prefix, acts as that player, as the
 * [console] and [name] replies show. Tests then check the returned text, the saved schematic file
 * and database rows. start saves the template admin_casa before any test, and most tests use their
 * own player names so their selections and items stay apart.
 */
package dev.brasator.builds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 10: help, give, wand, wand clicks, create, list, reload, delete, tab completion. */
class AdminCommandTest {

    /**
     * Static so one server and plugin serve every test. It is opened in start and closed in stop.
     */
    static StandIn s;

    @BeforeAll
    static void start(@TempDir Path plugins) {
        s = new StandIn(plugins);
        // admin gets op and the wand, then clicks the corners of the box 100..101, 64..65, 100,
        // which holds one brick and one glass block. create saves that box as admin_casa.
        s.run("op admin", "@bob chat oi", "@admin /brasator wand",
                "setblock world 100 64 100 minecraft:bricks", "setblock world 101 65 100 minecraft:glass",
                "@admin left 100 64 100", "@admin right 101 65 100", "@admin /brasator create admin_casa");
        // create reports later, so setup waits for its message before any test uses admin_casa.
        s.await("Template admin_casa criado");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void helpAndUnknownSubcommand() {
        // A bare console command prints the help list.
        assertTrue(s.run("brasator").contains("/brasator give <player> <id> - Dar build"));
        assertTrue(s.run("@admin /brasator help").contains("/brasator create <nome> - Salvar seleção como build"));
        assertTrue(s.run("@admin /brasator voar").contains("[admin] Subcomando desconhecido."));
    }

    @Test
    void wandClicksSetPositionsInAllowedWorldsOnly() {
        assertTrue(s.run("@admin /brasator wand").contains("[admin] Você recebeu a ferramenta de seleção."));
        assertTrue(s.run("@admin left 3 70 -4").contains("Posição 1 definida em 3, 70, -4."));
        // The right click gives no coordinates, and the reply shows position 2 at 0, 64, 0.
        assertTrue(s.run("@admin right").contains("Posição 2 definida em 0, 64, 0."));
        // world_nether is not an allowed world, so the click there is refused and sets nothing.
        // The teleport back keeps admin in world for later tests.
        String nether = s.run("@admin tp world_nether 0 64 0", "@admin left 1 2 3");
        s.run("@admin tp world 0.5 64 0.5");
        assertTrue(nether.contains("Não é permitido selecionar neste mundo."));
        assertFalse(nether.contains("Posição 1"));
    }

    @Test
    void createCapturesSelectionToFileDatabaseAndList() throws Exception {
        // The corners are given max-first, which shows that either order works. The box 200..202,
        // 70..71, 200..201 holds only two non-air blocks.
        s.run("op dora", "@dora /brasator wand", "setblock world 200 70 200 minecraft:oak_stairs[facing=east]",
                "setblock world 202 70 201 minecraft:stone", "@dora left 202 71 201", "@dora right 200 70 200",
                "@dora /brasator create Torre!");
        // The name "Torre!" becomes the id torre_, lowercased and with the "!" replaced by an
        // underscore.
        s.await("Template torre_ criado com sucesso!");
        // Offsets run from the minimum corner (200,70,200): the stairs give 0 0 0 and the stone at
        // (202,70,201) gives 2 0 1. Air is left out and the stairs keep their facing.
        assertEquals(List.of("0 0 0 OAK_STAIRS minecraft:oak_stairs[facing=east]", "2 0 1 STONE minecraft:stone"),
                Files.readAllLines(s.dataFolder.resolve("schematics/torre_.schem")));
        assertEquals("torre_", s.row("SELECT schematic_path FROM build_templates WHERE id = 'torre_'").get("schematic_path"));
        assertTrue(s.run("brasator list").contains("torre_ | torre_ (Nível 1) ✔"));
        // After a successful create, dora's selection is gone, so a second create asks for
        // positions again.
        assertTrue(s.run("@dora /brasator create outra").contains("Selecione as duas posições"));
    }

    @Test
    void createRefusesMissingNameOrSelectionAndTooLargeBox() {
        s.run("op carol");
        assertTrue(s.run("@carol /brasator create").contains("Uso: /brasator create <nome>"));
        // carol has neither position yet. The next attempt has only position 1.
        assertTrue(s.run("@carol /brasator create x").contains("Selecione as duas posições"));
        s.run("@carol /brasator wand", "@carol left 0 0 0");
        assertTrue(s.run("@carol /brasator create x").contains("Selecione as duas posições"));
        s.run("@carol right 100 0 0");
        // x runs from 0 to 100, which is 101 blocks, one over the 100 limit.
        assertTrue(s.run("@carol /brasator create x").contains("Seleção grande demais. Máximo: 100x64x100."));
    }

    @Test
    void giveFromConsoleAndAdminInsertsTheRowTheItemNames() throws Exception {
        // A console give: the test waits for the console line, then checks that bob's message
        // arrived in the same output.
        UUID id = s.give("bob", "admin_casa");
        String printed = s.await("Build given to bob");
        assertTrue(printed.contains("[bob] Você recebeu a build admin_casa!"));
        // hold gives the slot holding the item with this build id, and -1 when there is none, as
        // the delete test shows.
        assertTrue(s.hold("bob", id) >= 0);
        var row = s.row("SELECT * FROM build_instances WHERE id = ?", id);
        // A given build is stored with bob as owner, type SHOP and status UNUSED.
        assertEquals(List.of("admin_casa", s.player("bob").getUniqueId(), "SHOP", "UNUSED"),
                List.of(row.get("template_id"), row.get("owner_uuid"), row.get("build_type"), row.get("status")));
        s.run("@admin /brasator give bob admin_casa");
        assertTrue(s.await("[admin] Build admin_casa entregue para bob.").contains("[bob] Você recebeu a build"));
    }

    @Test
    void giveAndWandToAFullInventoryDropTheItemAtThePlayer() {
        s.run("op nina");
        // 36 single stones fill the main inventory, so neither the build item nor the wand fits.
        s.server.call(() -> s.player("nina").getInventory().addItem(
                Collections.nCopies(36, new ItemStack(Material.STONE, 1)).toArray(ItemStack[]::new)));
        UUID id = s.give("nina", "admin_casa");
        s.run("@nina /brasator wand");
        String entities = s.run("entities world");
        // Both items are expected as dropped entities, one tagged with the build id and one as the
        // wand.
        assertTrue(entities.contains("build_id=" + id + ",") && entities.contains("is_wand=1"), entities);
    }

    @Test
    void giveErrors() throws Exception {
        assertTrue(s.run("@bob /brasator give bob admin_casa").contains("[bob] Você não tem permissão para isso."));
        assertTrue(s.run("brasator give bob").contains("Uso: /brasator give <jogador> <templateId>"));
        assertTrue(s.run("brasator give ghost admin_casa").contains("Jogador não encontrado: ghost"));
        assertTrue(s.run("brasator give bob nada").contains("Template não encontrado: nada"));
        // Renaming the table makes the insert fail and runs the database error path. finally
        // renames it back even if the assertion fails, so later tests keep a working table.
        s.sql("ALTER TABLE build_instances RENAME TO build_instances_away");
        try {
            s.run("@admin /brasator give bob admin_casa");
            // admin gets the short error, while the logged text carries the cause.
            assertTrue(s.await("[admin] Erro no banco de dados.").contains("Failed to register build instance"));
        } finally {
            s.sql("ALTER TABLE build_instances_away RENAME TO build_instances");
        }
    }

    @Test
    void playerOnlyAndPermissionErrors() {
        // These three need a player. list, reload and give work from the console in other tests.
        for (String sub : List.of("wand", "create x", "delete")) {
            assertTrue(s.run("brasator " + sub).contains("[console] Apenas jogadores podem usar este comando."), sub);
        }
        // bob is never made op, so every admin subcommand is refused.
        for (String sub : List.of("wand", "create x", "list", "reload")) {
            assertTrue(s.run("@bob /brasator " + sub).contains("[bob] Você não tem permissão para isso."), sub);
        }
    }

    @Test
    void reloadRereadsMessagesAndTemplates() throws Exception {
        Path config = s.dataFolder.resolve("config.yml");
        String original = Files.readString(config);
        // The row is inserted with no schematic file, so after reload list marks it ✘ sem
        // schematic. ON CONFLICT tolerates a leftover row from an earlier run.
        s.sql("INSERT INTO build_templates (id, display_name, schematic_path, level) VALUES ('reload_novo', 'Novo', 'reload_novo', 2)"
                + " ON CONFLICT (id) DO NOTHING");
        try {
            // Changing the message in config.yml shows that reload reads the file again.
            Files.writeString(config, original.replace("Configuração recarregada.", "Tudo novo."));
            assertTrue(s.run("@admin /brasator reload").contains("[admin] Tudo novo."));
            assertTrue(s.run("brasator list").contains("reload_novo | Novo (Nível 2) ✘ sem schematic"));
        } finally {
            // Restores the file, removes the row and reloads, so other tests see the original
            // messages and templates.
            Files.writeString(config, original);
            s.sql("DELETE FROM build_templates WHERE id = 'reload_novo'");
            s.run("brasator reload");
        }
    }

    @Test
    void deleteRemovesHeldBuildItemAndKeepsRow() throws Exception {
        // With slot 8 selected there is no build item in hand, so delete is refused.
        assertTrue(s.run("@admin slot 8", "@admin /brasator delete").contains("Segure um item de build na mão"));
        UUID id = s.give("admin", "admin_casa");
        s.hold("admin", id);
        assertTrue(s.run("@admin /brasator delete").contains("removido do inventário. O registro no banco foi mantido."));
        assertEquals(-1, s.hold("admin", id));
        // delete removes only the item, and the row stays UNUSED.
        assertEquals("UNUSED", s.row("SELECT status FROM build_instances WHERE id = ?", id).get("status"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndTemplates() {
        // Completions print one per line after a "[tab admin]" tag.
        assertTrue(s.run("@admin tab /brasator g").contains("[tab admin] give\n"));
        assertTrue(s.run("@admin tab /brasator give b").contains("[tab admin] bob\n"));
        assertTrue(s.run("@admin tab /brasator give bob admin_").contains("[tab admin] admin_casa\n"));
    }
}
