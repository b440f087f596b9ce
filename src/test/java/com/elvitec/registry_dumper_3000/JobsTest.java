/*
 * Runs one client session through the launcher over a temporary game folder that holds two data
 * packs and one resource pack, then checks the files each dump leaves under registry_dumps.
 * launch() builds the packs before any test, and both the launcher's client start and its single
 * server start dump during it. Every test but the last only reads those files. The last one is
 * ordered after all the others because it deletes the global summary and starts more servers with
 * a changed config.
 */
package com.elvitec.registry_dumper_3000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.GameLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of shared/JOBS.md, on one client session started by the launcher with no config file. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    @TempDir
    static Path game;
    static Path dumps;

    @BeforeAll
    static void launch() throws Exception {
        String data = "datapacks/a/data/p/";
        GameFolder.write(game, data + "worldgen/biome/frosty.json", "{}");
        GameFolder.write(game, data + "worldgen/biome/cave/deep.json", "{}");
        // hard pulls in soft through #p:soft, so the expanded hard tag holds stone plus dirt,
        // while minecraft:missing names no block and is dropped.
        GameFolder.write(game, data + "tags/block/hard.json", "{\"values\": [\"minecraft:stone\", \"#p:soft\"]}");
        GameFolder.write(game, data + "tags/block/soft.json", "{\"values\": [\"minecraft:dirt\", \"minecraft:missing\"]}");
        GameFolder.write(game, data + "recipe/stick.json", "{\"type\": \"minecraft:crafting_shaped\"}");
        GameFolder.write(game, data + "loot_table/blocks/stone.json", "{\"pools\": []}");
        // Same path as pack a's loot table but with different content; the loot table test expects
        // this copy, so pack b is the one on top.
        GameFolder.write(game, "datapacks/b/data/p/loot_table/blocks/stone.json", "{\"pools\": [1]}");
        GameFolder.write(game, data + "own_folder/thing.json", "{}");
        // A .txt file, outside the default json-only list for unknown data folders, so it must not
        // be copied.
        GameFolder.write(game, data + "own_folder/notes.txt", "text");
        GameFolder.write(game, "resourcepacks/r/assets/p/models/block/stone.json", "{}");
        // No asset rule covers sounds_extra, so it lands in the unknown top-level folder.
        GameFolder.write(game, "resourcepacks/r/assets/p/sounds_extra/a.json", "{}");
        // "client" with no count: the main and client entrypoints run, the client starts, and then
        // the server starts once.
        GameLauncher.main(new String[] {game.toString(), "client"});
        dumps = game.resolve("registry_dumps");
    }

    @Test
    void loadRegistersClientAndServerHandlers() {
        assertTrue(Files.exists(dumps.resolve("assets_raw/_summary.txt")));
        // The assets summary comes from the client start and the global summary from the server
        // start, so both handlers ran.
        assertTrue(Files.exists(dumps.resolve("_summary.txt")));
    }

    @Test
    void missingConfigIsWrittenWithDefaults() throws Exception {
        JsonObject config = JsonParser.parseString(GameFolder.read(game.resolve("config/registry_dumper_3000.json"))).getAsJsonObject();
        assertEquals("registry_dumps", config.getAsJsonObject("general").get("dumpRootFolderName").getAsString());
    }

    @Test
    void builtInRegistriesAreDumpedSortedWithRawIds() throws Exception {
        String block = GameFolder.read(dumps.resolve("registries_builtin/minecraft/block/_entries.txt"));
        // Dirt has raw id 1 and stone raw id 0, yet dirt's line comes first, so lines are sorted
        // by id rather than by raw id.
        assertTrue(block.indexOf("minecraft:dirt raw_id=1") < block.indexOf("minecraft:stone raw_id=0"), block);
        assertTrue(GameFolder.read(dumps.resolve("registries_builtin/_summary.txt")).contains("# Registries written: 3"));
    }

    @Test
    void runtimeRegistriesHoldDataPackEntries() throws Exception {
        String biomes = GameFolder.read(dumps.resolve("registries_runtime/minecraft/worldgen/biome/_entries.txt"));
        // The nested file cave/deep.json becomes the id p:cave/deep.
        assertTrue(biomes.contains("p:cave/deep raw_id=0") && biomes.contains("p:frosty raw_id=1"), biomes);
    }

    @Test
    void rawTagJsonsAreCopiedPerRegistry() throws Exception {
        assertEquals("{\"values\": [\"minecraft:dirt\", \"minecraft:missing\"]}",
                GameFolder.read(dumps.resolve("tags_raw/p/minecraft/block/soft.json")));
        // Two files: hard.json and soft.json.
        assertTrue(GameFolder.read(dumps.resolve("tags_raw/_summary.txt")).contains("# Files written: 2"));
    }

    @Test
    void expandedTagsListTheirMembersSorted() throws Exception {
        // The expanded path puts the registry before the tag's namespace, the reverse of tags_raw.
        String hard = GameFolder.read(dumps.resolve("tags_expanded/minecraft/block/p/hard.txt"));
        // Sorted by id: dirt comes before stone.
        assertTrue(hard.endsWith("\nminecraft:dirt\nminecraft:stone\n"), hard);
        assertTrue(GameFolder.read(dumps.resolve("tags_expanded/_summary.txt")).contains("# Tag files written: 2"));
    }

    @Test
    void rawRecipesAreSortedByType() throws Exception {
        // The folders come from the recipe's type minecraft:crafting_shaped, namespace first and
        // then path.
        assertTrue(Files.exists(dumps.resolve("recipes_raw/p/minecraft/crafting_shaped/stick.json")));
        assertTrue(GameFolder.read(dumps.resolve("recipes_raw/_summary.txt")).contains("# Files written: 1"));
    }

    @Test
    void dataRulesCopyTheTopMostFile() throws Exception {
        // This is pack b's content, the topmost copy; the default rule's folder is its prefix,
        // loot_table.
        assertEquals("{\"pools\": [1]}", GameFolder.read(dumps.resolve("data_raw/loot_table/p/blocks/stone.json")));
        assertTrue(GameFolder.read(dumps.resolve("data_raw/loot_table/_summary.txt")).contains("# Files written: 1"));
        // All three default rules count as run, though only loot_table has files.
        assertTrue(GameFolder.read(dumps.resolve("data_raw/_summary.txt")).contains("# Rules run: 3"));
    }

    @Test
    void unknownTopLevelDataFoldersAreCopied() throws Exception {
        Path unknown = dumps.resolve("data_raw/_unknown_top_level/p");
        assertTrue(Files.exists(unknown.resolve("own_folder/thing.json")));
        assertFalse(Files.exists(unknown.resolve("own_folder/notes.txt")));
        // A folder that a rule already covers is left out of the unknown copy.
        assertFalse(Files.exists(unknown.resolve("loot_table")));
    }

    @Test
    void clientAssetsAreDumpedByRule() throws Exception {
        assertTrue(Files.exists(dumps.resolve("assets_raw/models/p/block/stone.json")));
        assertTrue(Files.exists(dumps.resolve("assets_raw/_unknown_top_level/p/sounds_extra/a.json")));
        // The count of 2 is the models file plus sounds_extra/a.json.
        assertTrue(GameFolder.read(dumps.resolve("assets_raw/_summary.txt")).contains("# Files written (including unknown top-level if enabled): 2"));
    }

    @Test
    void globalSummaryNamesLoaderAndRuntimeRegistryCount() throws Exception {
        String summary = GameFolder.read(dumps.resolve("_summary.txt"));
        assertTrue(summary.contains("# Minecraft: 1.21.1") && summary.contains("# Loader: fabric"), summary);
        assertTrue(summary.contains("runtime_registry_count=5"), summary);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void secondServerStartIsSkippedUntilConfigReloadTurnsOnceOff() throws Exception {
        // Removing the summary first makes its absence proof that the skipped start wrote nothing.
        Files.delete(dumps.resolve("_summary.txt"));
        // launch() already dumped once, and runOncePerSession defaults to true.
        assertTrue(GameFolder.startServer(game).contains("Server dump already ran this session; skipping"));
        assertFalse(Files.exists(dumps.resolve("_summary.txt")));

        GameFolder.write(game, "config/registry_dumper_3000.json", "{\"general\": {\"runOncePerSession\": false}}");
        // reloadConfigOnServerStart defaults to true, so this start reads the new file and dumps
        // again.
        assertTrue(GameFolder.startServer(game).contains("Reloaded config on server start"));
        assertTrue(GameFolder.read(dumps.resolve("_summary.txt")).contains("run_once_per_session=false"));
    }
}
