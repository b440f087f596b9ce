/*
 * Checks edge cases of the dumps within one session. launch() adds a registry, writes packs with
 * awkward tag, recipe and data files, and loads the mod without starting a server. Each test then
 * writes its own config naming a fresh dump root through dump() and starts a server, so no test
 * reads another's output. printed keeps the console output of the latest start for the tests that
 * check messages.
 */
package com.elvitec.registry_dumper_3000;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.GameLauncher;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: one server session, each test with its own config and dump root. */
class RulesTest {
    @TempDir
    static Path game;
    static String printed;

    @BeforeAll
    static void launch() throws Exception {
        // A registry whose path is the parent of worldgen/biome, as a mod could add one.
        class_7923.field_41167.register(class_2960.method_60654("test:worldgen"), new class_2378<String>());
        String data = "datapacks/a/data/t/";
        // Both minecraft:worldgen/biome and the test:worldgen registry added above are prefixes of
        // this path; the routing test expects only the longer one to get the file.
        GameFolder.write(game, data + "tags/worldgen/biome/cold.json", "{\"values\": []}");
        // A tag file named after the block registry itself, with no tag path below it; the routing
        // test expects it as _empty.json under minecraft/block.
        GameFolder.write(game, data + "tags/block.json", "{\"values\": []}");
        // No registry is called nothing, so this file goes to the unknown-type folder with its
        // path kept.
        GameFolder.write(game, data + "tags/nothing/x.json", "{\"values\": []}");
        GameFolder.write(game, data + "recipe/typed.json", "{\"type\": \"minecraft:smelting\"}");
        GameFolder.write(game, data + "recipe/untyped.json", "{\"result\": \"x\"}");
        // "Not Valid!" breaks the identifier rules, so this recipe is sorted into the unknown-type
        // folder along with the untyped one.
        GameFolder.write(game, data + "recipe/bad_type.json", "{\"type\": \"Not Valid!\"}");
        // Not JSON at all; it is copied unchanged into the invalid-JSON folder.
        GameFolder.write(game, data + "recipe/broken.json", "not json {");
        GameFolder.write(game, data + "custom/deep/x.json", "{\"pack\": \"a\"}");
        GameFolder.write(game, data + "custom/deep/y.txt", "y");
        // The same path in pack b, which sits on top of pack a, for the top-copy and stack checks.
        GameFolder.write(game, "datapacks/b/data/t/custom/deep/x.json", "{\"pack\": \"b\"}");
        // A file named exactly like the odd rule's prefix, with pack b's odd/_root below it; the
        // odd rule's summary expects two files written and one path collision.
        GameFolder.write(game, data + "odd", "file named like the prefix");
        GameFolder.write(game, "datapacks/b/data/t/odd/_root", "file named _root");
        GameFolder.write(game, data + "misc/a.json", "{}");
        GameFolder.write(game, data + "misc/b.txt", "b");
        GameFolder.write(game, "config/registry_dumper_3000.json", "{\"general\": {\"runOncePerSession\": false}}");
        // "server" with 0 starts runs only the main entrypoints; each test starts its own server.
        GameLauncher.main(new String[] {game.toString(), "server", "0"});
    }

    /** Writes the config with runOncePerSession off, the dump root given and the other settings, then starts a server. */
    private static Path dump(String root, String settings) throws Exception {
        // settings is spliced in after the general object, so it must be empty or begin with a
        // comma.
        GameFolder.write(game, "config/registry_dumper_3000.json",
                "{\"general\": {\"runOncePerSession\": false, \"dumpRootFolderName\": \"" + root + "\"}" + settings + "}");
        printed = GameFolder.startServer(game);
        return game.resolve(root);
    }

    @Test
    void tagFilesRouteToTheLongestRegistryPath() throws Exception {
        // With empty settings only the root changes, and everything else keeps its default.
        Path tags = dump("routing", "").resolve("tags_raw/t");
        assertTrue(Files.exists(tags.resolve("minecraft/worldgen/biome/cold.json")));
        assertFalse(Files.exists(tags.resolve("test/worldgen/biome/cold.json")));
        assertTrue(Files.exists(tags.resolve("minecraft/block/_empty.json")));
        assertTrue(Files.exists(tags.resolve("_unknown_type/nothing/x.json")));
    }

    @Test
    void recipesSortByTypeWithUnknownAndInvalidFolders() throws Exception {
        Path recipes = dump("recipes", "").resolve("recipes_raw");
        assertTrue(Files.exists(recipes.resolve("t/minecraft/smelting/typed.json")));
        assertTrue(Files.exists(recipes.resolve("t/_unknown_type/untyped.json")));
        assertTrue(Files.exists(recipes.resolve("t/_unknown_type/bad_type.json")));
        assertEquals("not json {", GameFolder.read(recipes.resolve("t/_invalid_json/broken.json")));
        String summary = GameFolder.read(recipes.resolve("_summary.txt"));
        // Four recipe files are written in all: two go to the unknown-type folder and one to the
        // invalid-JSON folder.
        assertTrue(summary.contains("# Files written: 4\n# Unknown recipe type folder count: 2\n# Invalid JSON folder count: 1"), summary);
    }

    @Test
    void dataRuleFiltersByPrefixAndExtensionWithStacksAndCollisions() throws Exception {
        // The deep prefix has slashes at both ends, and its extension has a dot and capitals; the
        // checks below show it still matches x.json and not y.txt. The odd rule gives no
        // extensions, so it takes every file.
        Path data = dump("rules", ", \"resources\": {\"dataRules\": ["
                + "{\"name\": \"deep\", \"sourcePrefix\": \"/custom/deep/\", \"extensions\": [\".JSON\"], \"dumpResourceStacks\": true},"
                + "{\"name\": \"odd\", \"sourcePrefix\": \"odd\", \"outputFolder\": \"odd_out\"}]}").resolve("data_raw");
        Path deep = data.resolve("custom_deep/t");
        // The main copy is pack b's, the top one.
        assertEquals("{\"pack\": \"b\"}", GameFolder.read(deep.resolve("x.json")));
        assertFalse(Files.exists(deep.resolve("y.txt")));
        assertEquals("{\"pack\": \"a\"}", GameFolder.read(deep.resolve("x__stack_0.json")));
        assertEquals("{\"pack\": \"b\"}", GameFolder.read(deep.resolve("x__stack_1.json")));
        // Files written counts only the main copy; the two stack copies are counted separately.
        assertTrue(GameFolder.read(data.resolve("custom_deep/_summary.txt")).contains("# Files written: 1\n# Stack files written (optional): 2"));
        assertTrue(GameFolder.read(data.resolve("odd_out/_summary.txt")).contains("# Files written: 2\n# Stack files written (optional): 0\n# Path collisions observed: 1"));
    }

    @Test
    void unknownTopLevelDataLeavesOutFoldersOtherDumpsCover() throws Exception {
        // Only sourcePrefix is set, so every other field of the rule keeps its ResourceRule
        // default.
        String rule = ", \"resources\": {\"dataRules\": [{\"sourcePrefix\": \"custom/deep\"}]}";
        Path unknown = dump("unknown", rule).resolve("data_raw/_unknown_top_level/t");
        assertTrue(Files.exists(unknown.resolve("misc/a.json")));
        assertFalse(Files.exists(unknown.resolve("misc/b.txt")));
        // custom is covered by the rule, tags by the raw tag dump and recipe by the recipe dump,
        // so none of them is copied here.
        assertFalse(Files.exists(unknown.resolve("custom")));
        assertFalse(Files.exists(unknown.resolve("tags")));
        assertFalse(Files.exists(unknown.resolve("recipe")));

        // With raw tag copies off, tags is no longer covered and shows up as an unknown folder.
        unknown = dump("unknown_no_tags", rule + ", \"tags\": {\"rawTagJsonsEnabled\": false}").resolve("data_raw/_unknown_top_level/t");
        assertTrue(Files.exists(unknown.resolve("tags/block.json")));
    }

    @Test
    void jsonFormatsForRegistriesAndExpandedTags() throws Exception {
        // Only the built-in registry format changes, and the expanded tag format is given in
        // capitals.
        Path root = dump("json", ", \"registry\": {\"builtInRegistryDumpFormat\": \"json\", \"includeEntryClassNames\": true},"
                + " \"tags\": {\"expandedRuntimeTagsFormat\": \"JSON\"}");
        JsonArray blocks = JsonParser.parseString(GameFolder.read(root.resolve("registries_builtin/minecraft/block/_entries.json"))).getAsJsonArray();
        JsonObject dirt = blocks.get(0).getAsJsonObject();
        assertEquals("minecraft:dirt", dirt.get("id").getAsString());
        assertEquals(1, dirt.get("raw_id").getAsInt());
        // includeEntryClassNames adds each entry's runtime class.
        assertEquals("java.lang.String", dirt.get("class").getAsString());
        // The runtime registry dump keeps its own txt format.
        assertFalse(Files.exists(root.resolve("registries_runtime/minecraft/block/_entries.json")));
        JsonObject cold = JsonParser.parseString(GameFolder.read(root.resolve("tags_expanded/minecraft/worldgen/biome/t/cold.json"))).getAsJsonObject();
        // cold lists no values, so its entry count is 0.
        assertEquals(0, cold.get("entries").getAsInt());
    }

    @Test
    void configThatIsNotJsonGivesDefaultsAndAnErrorLine() throws Exception {
        GameFolder.write(game, "config/registry_dumper_3000.json", "not json");
        printed = GameFolder.startServer(game);
        // The message comes from the catch in RegistryDumperConfig.load(), which then returns
        // defaults, so the dump goes to the default root registry_dumps.
        assertTrue(printed.contains("[registry_dumper_3000] Failed to load config"), printed);
        assertTrue(Files.exists(game.resolve("registry_dumps/_summary.txt")));
        // The broken file is left as it was written.
        assertEquals("not json", GameFolder.read(game.resolve("config/registry_dumper_3000.json")));
    }

    @Test
    void failingSectionLogsWithStackTraceAndLaterSectionsRun() throws Exception {
        // A plain file sits where the failing root's tags_raw folder must go, so the raw tag
        // section cannot write.
        GameFolder.write(game, "failing/tags_raw", "a file where the tag folder should go");
        Path root = dump("failing", ", \"reports\": {\"printStackTracesToConsole\": true}");
        assertTrue(printed.contains("[registry_dumper_3000] Failed to dump raw tag JSONs"), printed);
        // printStackTracesToConsole adds the trace, whose frames name the failing method.
        assertTrue(printed.contains("at com.elvitec.registry_dumper_3000.ExampleMod.dumpAllTagJsons"), printed);
        // Recipes still dump after the tag section failed.
        assertTrue(Files.exists(root.resolve("recipes_raw/_summary.txt")));
    }
}
