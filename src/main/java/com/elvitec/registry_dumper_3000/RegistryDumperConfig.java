/*
 * Holds the mod's settings as public fields grouped in nested classes. Gson fills them by
 * reflection from the JSON file, and writes a fresh instance out when there is no file yet. load()
 * is the way in: it creates the file when absent, parses it otherwise, and returns a fresh
 * instance on any failure, so each of its returns is a non-null config. ResourceRule describes
 * each entry of the data and asset rule lists.
 */
package com.elvitec.registry_dumper_3000;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The mod's settings, read from config/registry_dumper_3000.json in the game folder. Every field keeps
 * its default when the file leaves it out.
 */
public final class RegistryDumperConfig {
    /**
     * One Gson serves both reading and writing. Pretty printing keeps the written defaults easy to
     * edit by hand, and with HTML escaping off, characters such as '=' or '<' in strings stay
     * literal instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public String configVersion = "1";
    public General general = new General();
    public Triggers triggers = new Triggers();
    public Registry registry = new Registry();
    public Tags tags = new Tags();
    public Recipes recipes = new Recipes();
    public Resources resources = new Resources();
    public Assets assets = new Assets();
    public Reports reports = new Reports();
    public Paths paths = new Paths();
    public Performance performance = new Performance();

    /**
     * A missing file is written with the defaults. A file that can't be read or parsed is left as it
     * is, and the defaults are used.
     */
    public static RegistryDumperConfig load() {
        // Resolved under config/ in the game folder that Platform reports; the file name is the
        // mod id plus .json.
        Path file = Platform.getGameFolder().resolve("config").resolve(ExampleMod.MOD_ID + ".json");
        try {
            if (!Files.exists(file)) {
                RegistryDumperConfig defaults = new RegistryDumperConfig();
                // On a first run the config folder may not exist yet; createDirectories also does
                // nothing when it already does.
                Files.createDirectories(file.getParent());
                // Writing the defaults gives the user a complete file that lists every setting to
                // edit.
                Files.write(file, GSON.toJson(defaults).getBytes(StandardCharsets.UTF_8));
                return defaults;
            }
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RegistryDumperConfig loaded = GSON.fromJson(r, RegistryDumperConfig.class);
                // Gson returns null for an empty file, which would otherwise reach callers as a
                // null config.
                return loaded == null ? new RegistryDumperConfig() : loaded;
            }
        } catch (Exception e) {
            // Catching Exception covers both I/O errors and Gson's parse errors. String.valueOf
            // turns a null message into "null" so lines() cannot fail, and only the first line is
            // printed, so a multi-line parser message stays on one console line.
            System.err.println("[" + ExampleMod.MOD_ID + "] Failed to load config " + file + ", using defaults: " + String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
            return new RegistryDumperConfig();
        }
    }

    public static final class General {
        /**
         * JobsTest shows that with this true a second server start in the same process is skipped,
         * and that a reload setting it false lets the next start dump again.
         */
        public boolean runOncePerSession = true;
        /**
         * The folder under the game folder that every dump path below is resolved against, as the
         * tests read game/<name>/....
         */
        public String dumpRootFolderName = "registry_dumps";
    }

    public static final class Triggers {
        public boolean dumpBuiltInRegistriesOnClientStart = true;
        public boolean dumpAssetsOnClientStart = true;
        public boolean reloadConfigOnClientStart = false;
        public boolean reloadConfigOnServerStart = true;
    }

    public static final class Registry {
        public boolean builtInRegistriesEnabled = true;
        public boolean runtimeRegistriesEnabled = true;
        /**
         * The tests show "json" switching a registry dump to _entries.json instead of
         * _entries.txt; each of the two formats is set on its own.
         */
        public String builtInRegistryDumpFormat = "txt";
        public String runtimeRegistryDumpFormat = "txt";
        public boolean includeEntryClassNames = false;
    }

    public static final class Tags {
        public boolean rawTagJsonsEnabled = true;
        public boolean prettyPrintRawTagJsons = false;
        public boolean expandedRuntimeTagsEnabled = true;
        public String expandedRuntimeTagsFormat = "txt";
    }

    public static final class Recipes {
        public boolean rawRecipeJsonsEnabled = true;
        public boolean prettyPrintRawRecipeJsons = false;
    }

    public static final class Resources {
        public boolean enabled = true;
        /**
         * Gson replaces the whole list when the file has dataRules, so listing one rule drops
         * these three defaults rather than adding to them.
         */
        public List<ResourceRule> dataRules = new ArrayList<>(List.of(
                ResourceRule.of("loot_tables", "loot_table", "json"),
                ResourceRule.of("advancements", "advancement", "json"),
                ResourceRule.of("predicates", "predicate", "json")));
        public boolean dumpUnknownTopLevelDataFolders = true;
        /**
         * Extensions of files that the unknown-folder copy keeps; in RulesTest, misc/b.txt is left
         * out under the default ["json"].
         */
        public List<String> unknownDataAllowedExtensions = new ArrayList<>(List.of("json"));
        public boolean prettyPrintUnknownJson = false;
        public boolean prettyPrintJsonInGenericRawDumps = false;
    }

    public static final class Assets {
        public boolean enabled = true;
        public List<ResourceRule> assetRules = new ArrayList<>(List.of(
                ResourceRule.of("models", "models", "json"),
                ResourceRule.of("blockstates", "blockstates", "json"),
                ResourceRule.of("lang", "lang", "json"),
                ResourceRule.of("textures", "textures", "png")));
        public boolean dumpUnknownTopLevelAssetFolders = true;
        public List<String> unknownAssetAllowedExtensions = new ArrayList<>(List.of("json", "png"));
    }

    public static final class Reports {
        public boolean writeGlobalSummary = true;
        public boolean writePerRuleSummaries = true;
        public boolean printStackTracesToConsole = false;
    }

    public static final class Paths {
        public String registryBuiltInRoot = "registries_builtin";
        public String registryRuntimeRoot = "registries_runtime";
        public String rawTagsRoot = "tags_raw";
        public String expandedRuntimeTagsRoot = "tags_expanded";
        public String rawRecipesRoot = "recipes_raw";
        public String rawDataFoldersRoot = "data_raw";
        public String rawAssetsFoldersRoot = "assets_raw";
        public String unknownTagTypeFolderName = "_unknown_type";
        public String unknownRecipeTypeFolderName = "_unknown_type";
        public String invalidJsonFolderName = "_invalid_json";
    }

    public static final class Performance {
        public boolean tryListResourceStacksWhenAvailable = true;
    }

    /**
     * Copies the files under sourcePrefix whose extension is in extensions (all when empty) into
     * outputFolder, or into the prefix with '/' as '_' when outputFolder is empty.
     */
    public static final class ResourceRule {
        public String name;
        public boolean enabled = true;
        public String sourcePrefix;
        /**
         * When empty, the folder is taken from sourcePrefix: RulesTest's prefix "/custom/deep/"
         * becomes custom_deep, so slashes at either end are dropped before each '/' turns into
         * '_'.
         */
        public String outputFolder = "";
        /**
         * Written without the leading dot, though RulesTest shows ".JSON" still matching x.json
         * and not y.txt.
         */
        public List<String> extensions = new ArrayList<>();
        /**
         * When true, each pack's copy of a matched file is also written as name__stack_N beside
         * the top pack's copy, N counting from 0 from the lowest pack; in RulesTest, x__stack_0
         * holds pack a's copy and x__stack_1 pack b's.
         */
        public boolean dumpResourceStacks = false;

        /**
         * Used only for the defaults: each gets one extension, is enabled, and has an empty
         * outputFolder, so its folder comes from the prefix, e.g. loot_table.
         */
        private static ResourceRule of(String name, String sourcePrefix, String extension) {
            ResourceRule rule = new ResourceRule();
            rule.name = name;
            rule.sourcePrefix = sourcePrefix;
            rule.extensions.add(extension);
            return rule;
        }
    }
}
