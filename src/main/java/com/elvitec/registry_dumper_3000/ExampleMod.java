/*
 * Dumps registry contents, tag and recipe files and other resource files from a running game into
 * text and JSON files under one folder in the game directory, driven by a RegistryDumperConfig
 * held in a static volatile field. init registers a client-start handler and a server-start
 * handler. Each handler may reload the config, then calls the enabled dumps in a fixed order, each
 * inside its own try so that a failure is logged and the later dumps still run. Three
 * AtomicBoolean flags stop repeated runs when runOncePerSession is set. Most dumps sort ids by
 * namespace then path, write per-item files through the shared path helpers, and finish with a
 * _summary.txt from writeSummaryFile.
 */
package com.elvitec.registry_dumper_3000;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * All state is static: the three run-once flags, the shared Gson instance and the current config.
 * Every dump reads CONFIG at the moment it runs instead of taking it as an argument, so a reload
 * changes the behaviour of every later dump.
 */
public final class ExampleMod {
    public static final String MOD_ID = "registry_dumper_3000";

    /**
     * Each flag starts false and is only flipped by compareAndSet(false, true), which returns true
     * for exactly one caller. The flags are never reset, so once set they hold for the rest of the
     * process.
     */
    private static final AtomicBoolean SERVER_DUMP_RAN = new AtomicBoolean(false);
    private static final AtomicBoolean CLIENT_ASSET_DUMP_RAN = new AtomicBoolean(false);
    /**
     * Both the client handler and the server handler use this flag, so with runOncePerSession the
     * built-in registries are dumped by whichever start reaches runBuiltinRegistryDumpIfConfigured
     * first, and never by the other.
     */
    private static final AtomicBoolean BUILTIN_REG_DUMP_RAN = new AtomicBoolean(false);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Loaded once when the class initializes and replaced as a whole by reloadConfigIfRequested.
     * It is volatile so that a replacement made in one handler is visible to code running on
     * another thread.
     */
    private static volatile RegistryDumperConfig CONFIG = RegistryDumperConfig.load();

    private ExampleMod() {
    }

    /**
     * Only registers the two handlers here; no dump runs until the lifecycle events fire.
     */
    public static void init() {
        // The client instance arrives as mc and is passed on untyped;
        // dumpClientAssetsFromMinecraftInstance finds its resource manager by reflection.
        ClientLifecycleEvent.CLIENT_STARTED.register(mc -> {
            // The reload comes before any flag check, so the triggers and section switches below
            // reflect the config file as it is at this start.
            reloadConfigIfRequested("client");

            // This trigger only decides whether a client start may call the built-in dump; the
            // enable switch and the run-once flag are checked again inside
            // runBuiltinRegistryDumpIfConfigured.
            if (CONFIG.triggers.dumpBuiltInRegistriesOnClientStart) {
                runBuiltinRegistryDumpIfConfigured();
            }

            if (CONFIG.assets.enabled && CONFIG.triggers.dumpAssetsOnClientStart) {
                // Short-circuit order matters: without runOncePerSession the flag is never touched
                // and every client start dumps; with it, only the first client start flips the
                // flag and proceeds.
                if (!CONFIG.general.runOncePerSession || CLIENT_ASSET_DUMP_RAN.compareAndSet(false, true)) {
                    try {
                        dumpClientAssetsFromMinecraftInstance(mc);
                    } catch (Throwable t) {
                        logError("Failed to dump client assets", t);
                    }
                }
            }
        });

        LifecycleEvent.SERVER_STARTED.register(server -> {
            reloadConfigIfRequested("server");

            // Checked before any dump, so with runOncePerSession a second server start in the same
            // process skips every section below, the global summary included.
            if (CONFIG.general.runOncePerSession && !SERVER_DUMP_RAN.compareAndSet(false, true)) {
                log("Server dump already ran this session; skipping (runOncePerSession=true).");
                return;
            }

            // Runs on every server start regardless of any trigger setting; only
            // builtInRegistriesEnabled and the shared run-once flag can stop it.
            runBuiltinRegistryDumpIfConfigured();

            if (CONFIG.registry.runtimeRegistriesEnabled) {
                try {
                    // method_30611 yields the class_5455 object that both the runtime registry
                    // dump and the expanded tag dump iterate.
                    dumpAllRuntimeRegistries(server.method_30611());
                } catch (Throwable t) {
                    logError("Failed to dump runtime registries", t);
                }
            }

            if (CONFIG.tags.rawTagJsonsEnabled) {
                try {
                    dumpAllTagJsons(server);
                } catch (Throwable t) {
                    logError("Failed to dump raw tag JSONs", t);
                }
            }

            if (CONFIG.tags.expandedRuntimeTagsEnabled) {
                try {
                    dumpAllExpandedRuntimeTags(server.method_30611());
                } catch (Throwable t) {
                    logError("Failed to dump expanded runtime tags", t);
                }
            }

            if (CONFIG.recipes.rawRecipeJsonsEnabled) {
                try {
                    dumpAllRecipeJsons(server);
                } catch (Throwable t) {
                    logError("Failed to dump raw recipe JSONs", t);
                }
            }

            // The unknown top-level data dump is nested inside resources.enabled, so switching the
            // generic resource section off also stops it, even when dumpUnknownTopLevelDataFolders
            // is true.
            if (CONFIG.resources.enabled) {
                try {
                    dumpConfiguredDataResources(server);
                } catch (Throwable t) {
                    logError("Failed to dump configured data resources", t);
                }

                if (CONFIG.resources.dumpUnknownTopLevelDataFolders) {
                    try {
                        dumpUnknownTopLevelDataResources(server);
                    } catch (Throwable t) {
                        logError("Failed to dump unknown top-level data resources", t);
                    }
                }
            }

            // Written last; it records only config switches and the runtime registry count, not
            // the results of the dumps above.
            if (CONFIG.reports.writeGlobalSummary) {
                try {
                    writeGlobalSummary(server);
                } catch (Throwable t) {
                    logError("Failed to write global summary", t);
                }
            }
        });
    }

    /**
     * side is compared to the literals "client" and "server"; any other string never reloads. A
     * reload replaces the whole config, so dumpRoot and every section switch may change between
     * starts.
     */
    private static void reloadConfigIfRequested(String side) {
        if ((side.equals("client") && CONFIG.triggers.reloadConfigOnClientStart)
                || (side.equals("server") && CONFIG.triggers.reloadConfigOnServerStart)) {
            CONFIG = RegistryDumperConfig.load();
            log("Reloaded config on " + side + " start");
        }
    }

    /**
     * The enable switch is checked before the run-once flag, so a disabled dump does not consume
     * the flag; if a later reload enables it, the dump can still run once.
     */
    private static void runBuiltinRegistryDumpIfConfigured() {
        if (!CONFIG.registry.builtInRegistriesEnabled) {
            return;
        }
        if (CONFIG.general.runOncePerSession && !BUILTIN_REG_DUMP_RAN.compareAndSet(false, true)) {
            return;
        }
        try {
            dumpAllBuiltInRegistries();
        } catch (Throwable t) {
            logError("Failed to dump built-in registries", t);
        }
    }

    /**
     * Resolved anew on each call from the current CONFIG, so a reload can move the output folder.
     * A relative folder name lands under the game folder; by Path.resolve rules an absolute one
     * replaces it.
     */
    private static Path dumpRoot() {
        return Platform.getGameFolder().resolve(CONFIG.general.dumpRootFolderName);
    }

    /**
     * ISO-8601 text with the system default zone's offset, used in every header and summary.
     */
    private static String nowIso() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static void log(String msg) {
        System.out.println("[" + MOD_ID + "] " + msg);
    }

    /**
     * Only the message goes to stderr; the stack trace is printed only when
     * printStackTracesToConsole is on.
     */
    private static void logError(String msg, Throwable t) {
        System.err.println("[" + MOD_ID + "] " + msg + ": " + t.getMessage());
        if (CONFIG.reports.printStackTracesToConsole) {
            t.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------
    // Built-in + runtime registries
    // -------------------------------------------------------------------------

    private static void dumpAllBuiltInRegistries() throws IOException {
        // createDirectories creates missing parents and does nothing when the folder already
        // exists, so repeated runs overwrite files in place.
        Path root = dumpRoot().resolve(CONFIG.paths.registryBuiltInRoot);
        Files.createDirectories(root);

        // The ids of class_7923.field_41167 are sorted by namespace (method_12836) then path
        // (method_12832), so the output order is stable between runs.
        List<class_2960> registryIds = class_7923.field_41167.method_10235().stream()
                .sorted(Comparator.comparing(class_2960::method_12836).thenComparing(class_2960::method_12832))
                .collect(Collectors.toList());

        int registriesWritten = 0;
        int totalEntries = 0;

        for (class_2960 registryId : registryIds) {
            // An id whose lookup returns null is skipped and counted neither as a registry nor as
            // entries.
            class_2378<?> reg = class_7923.field_41167.method_10223(registryId);
            if (reg == null) {
                continue;
            }

            // Each registry is written to root/<namespace>/<path segments>/ as _entries.txt or
            // _entries.json; the returned count is its number of ids.
            int count = dumpRegistryEntriesWildcard(registryId, reg, root, CONFIG.registry.builtInRegistryDumpFormat);
            registriesWritten++;
            totalEntries += count;
        }

        // Lambdas may only capture effectively final locals, and the counters were changed in the
        // loop, so their final values are copied first.
        int finalRegistriesWritten = registriesWritten;
        int finalTotalEntries = totalEntries;
        writeSummaryFile(root.resolve("_summary.txt"), "Built-in registry dump summary", w -> {
            w.write("# Registries written: " + finalRegistriesWritten);
            w.newLine();
            w.write("# Total entries written (sum): " + finalTotalEntries);
            w.newLine();
        });

        log("Dumped " + registriesWritten + " built-in registries to " + root);
    }

    private static void dumpAllRuntimeRegistries(class_5455 registryAccess) throws IOException {
        Path root = dumpRoot().resolve(CONFIG.paths.registryRuntimeRoot);
        Files.createDirectories(root);

        // method_40311 streams the entries; comp_350().method_29177() is the id used for sorting
        // and folder naming, and comp_351() is the registry that is written.
        List<class_5455.class_6892<?>> registries = registryAccess.method_40311()
                .sorted(Comparator.<class_5455.class_6892<?>, String>comparing(e -> e.comp_350().method_29177().method_12836())
                        .thenComparing(e -> e.comp_350().method_29177().method_12832()))
                .collect(Collectors.toList());

        int registriesWritten = 0;
        int totalEntries = 0;

        for (class_5455.class_6892<?> entry : registries) {
            class_2960 registryId = entry.comp_350().method_29177();
            class_2378<?> reg = entry.comp_351();
            int count = dumpRegistryEntriesWildcard(registryId, reg, root, CONFIG.registry.runtimeRegistryDumpFormat);
            registriesWritten++;
            totalEntries += count;
        }

        int finalRegistriesWritten = registriesWritten;
        int finalTotalEntries = totalEntries;
        writeSummaryFile(root.resolve("_summary.txt"), "Runtime registry dump summary", w -> {
            w.write("# Registries written: " + finalRegistriesWritten);
            w.newLine();
            w.write("# Total entries written (sum): " + finalTotalEntries);
            w.newLine();
        });

        log("Dumped " + registriesWritten + " runtime registries to " + root);
    }

    /**
     * Binds the wildcard to a named type T through castRegistry, so the typed method can pass a
     * value from method_10223 back into method_10206.
     */
    private static int dumpRegistryEntriesWildcard(class_2960 registryId, class_2378<?> registry, Path root, String format) throws IOException {
        return dumpRegistryEntriesTyped(registryId, castRegistry(registry), root, format);
    }

    /**
     * Generics are erased, so this cast never fails at runtime; it only lets callers name the
     * element type.
     */
    @SuppressWarnings("unchecked")
    private static <T> class_2378<T> castRegistry(class_2378<?> registry) {
        return (class_2378<T>) registry;
    }

    private static <T> int dumpRegistryEntriesTyped(class_2960 registryId, class_2378<T> registry, Path root, String format) throws IOException {
        List<class_2960> ids = registry.method_10235().stream()
                .sorted(Comparator.comparing(class_2960::method_12836).thenComparing(class_2960::method_12832))
                .collect(Collectors.toList());

        Path baseFolder = resolveResourceFolder(root, registryId);
        Files.createDirectories(baseFolder);

        // A null format falls back to "txt". The comparison is case-insensitive, so "JSON" selects
        // JSON, while any other value such as "csv" selects the text layout.
        String normalizedFormat = format == null ? "txt" : format.toLowerCase(Locale.ROOT);
        if ("json".equals(normalizedFormat)) {
            Path out = baseFolder.resolve("_entries.json");
            // Presized to the id count, since exactly one row is added per id.
            List<Map<String, Object>> arr = new ArrayList<>(ids.size());

            for (class_2960 id : ids) {
                T value = registry.method_10223(id);
                // LinkedHashMap keeps the keys in insertion order, so every row prints id,
                // namespace, path, raw_id and then the optional class.
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", id.toString());
                row.put("namespace", id.method_12836());
                row.put("path", id.method_12832());
                // raw_id is -1 when method_10223 returns null for the id; otherwise it is the
                // number method_10206 gives for the value.
                row.put("raw_id", value == null ? -1 : registry.method_10206(value));
                if (CONFIG.registry.includeEntryClassNames && value != null) {
                    row.put("class", value.getClass().getName());
                }
                arr.add(row);
            }

            // The whole array is serialized in one call; Files.write creates the file or truncates
            // an existing one.
            Files.write(out, GSON.toJson(arr).getBytes(StandardCharsets.UTF_8));
        } else {
            Path out = baseFolder.resolve("_entries.txt");
            // Text layout: a five-line # header, one blank line, then one line per id in the form
            // <id> raw_id=<n>, plus class=<name> when class names are enabled.
            try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                w.write("# Registry dump");
                w.newLine();
                w.write("# Registry: " + registryId);
                w.newLine();
                w.write("# Minecraft: " + Platform.getMinecraftVersion());
                w.newLine();
                // The count is the number of ids, including ids whose value lookup returned null.
                w.write("# Entries: " + ids.size());
                w.newLine();
                w.write("# Generated: " + nowIso());
                w.newLine();
                w.newLine();

                for (class_2960 id : ids) {
                    T value = registry.method_10223(id);
                    int rawId = value == null ? -1 : registry.method_10206(value);
                    w.write(id.toString());
                    w.write(" raw_id=");
                    w.write(Integer.toString(rawId));
                    if (CONFIG.registry.includeEntryClassNames && value != null) {
                        w.write(" class=");
                        w.write(value.getClass().getName());
                    }
                    w.newLine();
                }
            }
        }

        // Returns the number of ids, whatever the format; the callers add it to their summary
        // totals.
        return ids.size();
    }

    // -------------------------------------------------------------------------
    // Expanded runtime tags
    // -------------------------------------------------------------------------

    private static void dumpAllExpandedRuntimeTags(class_5455 registryAccess) throws IOException {
        Path tagsRoot = dumpRoot().resolve(CONFIG.paths.expandedRuntimeTagsRoot);
        Files.createDirectories(tagsRoot);

        List<class_5455.class_6892<?>> registries = registryAccess.method_40311()
                .sorted(Comparator.<class_5455.class_6892<?>, String>comparing(e -> e.comp_350().method_29177().method_12836())
                        .thenComparing(e -> e.comp_350().method_29177().method_12832()))
                .collect(Collectors.toList());

        // visited counts every registry; registriesWithTags and tagFilesWritten only grow for
        // registries that wrote at least one tag file.
        int registriesVisited = 0;
        int registriesWithTags = 0;
        int tagFilesWritten = 0;

        for (class_5455.class_6892<?> entry : registries) {
            registriesVisited++;
            // A return of 0 means the registry has no tags; in that case no folder was created for
            // it.
            int written = dumpExpandedTagsForRegistryWildcard(entry.comp_350().method_29177(), entry.comp_351(), tagsRoot);
            if (written > 0) {
                registriesWithTags++;
                tagFilesWritten += written;
            }
        }

        int finalRegistriesVisited = registriesVisited;
        int finalRegistriesWithTags = registriesWithTags;
        int finalTagFilesWritten = tagFilesWritten;
        writeSummaryFile(tagsRoot.resolve("_summary.txt"), "Expanded runtime tag dump summary", w -> {
            w.write("# Registries visited: " + finalRegistriesVisited);
            w.newLine();
            w.write("# Registries with tags: " + finalRegistriesWithTags);
            w.newLine();
            w.write("# Tag files written: " + finalTagFilesWritten);
            w.newLine();
        });

        log("Dumped " + tagFilesWritten + " expanded runtime tag files to " + tagsRoot);
    }

    /**
     * Same wildcard-to-T bridge as dumpRegistryEntriesWildcard.
     */
    private static int dumpExpandedTagsForRegistryWildcard(class_2960 registryId, class_2378<?> registry, Path root) throws IOException {
        return dumpExpandedTagsForRegistryTyped(registryId, castRegistry(registry), root);
    }

    private static <T> int dumpExpandedTagsForRegistryTyped(class_2960 registryId, class_2378<T> registry, Path root) throws IOException {
        // Each pair from method_40272 supplies a tag id (getFirst().comp_327()) and its member
        // holders (getSecond().method_40239()). Members become id strings and are sorted
        // alphabetically, so a file's order does not follow the order in which the tag was
        // defined. The tags are then sorted by namespace and path.
        List<ExpandedTagDump> tags = registry.method_40272()
                .map(pair -> new ExpandedTagDump(
                        pair.getFirst().comp_327(),
                        pair.getSecond().method_40239()
                                .map(holder -> holderToIdString(registry, holder))
                                .sorted()
                                .collect(Collectors.toList())
                ))
                .sorted(Comparator.comparing((ExpandedTagDump t) -> t.tagId.method_12836())
                        .thenComparing(t -> t.tagId.method_12832()))
                .collect(Collectors.toList());

        // The early return keeps registries without tags from leaving empty folders behind.
        if (tags.isEmpty()) {
            return 0;
        }

        // Layout is root/<registry namespace>/<registry path>/<tag namespace>/<tag path>.<ext>.
        Path registryFolder = resolveResourceFolder(root, registryId);
        Files.createDirectories(registryFolder);

        int filesWritten = 0;
        for (ExpandedTagDump tag : tags) {
            // Example: tag namespace ns, path mineable/axe, format json gives
            // registryFolder/ns/mineable/axe.json. Because tag paths can nest, the parent folder
            // must be created for each file.
            Path out = resolveTagOutputFile(registryFolder, tag.tagId, CONFIG.tags.expandedRuntimeTagsFormat);
            Files.createDirectories(out.getParent());

            // Uses the same case-insensitive test as resolveTagOutputFile, so the extension always
            // matches the content; any other format value writes text.
            if ("json".equalsIgnoreCase(CONFIG.tags.expandedRuntimeTagsFormat)) {
                // The "entries" value is the size of the sorted list, so it equals the number of
                // lines under the text header.
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("registry", registryId.toString());
                payload.put("tag", tag.tagId.toString());
                payload.put("entries", tag.values.size());
                payload.put("generated", nowIso());
                payload.put("values", tag.values);
                Files.write(out, GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
            } else {
                try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
                    w.write("# Expanded runtime tag dump");
                    w.newLine();
                    w.write("# Registry: " + registryId);
                    w.newLine();
                    w.write("# Tag: " + tag.tagId);
                    w.newLine();
                    w.write("# Entries: " + tag.values.size());
                    w.newLine();
                    w.write("# Minecraft: " + Platform.getMinecraftVersion());
                    w.newLine();
                    w.write("# Generated: " + nowIso());
                    w.newLine();
                    w.newLine();
                    for (String v : tag.values) {
                        w.write(v);
                        w.newLine();
                    }
                }
            }

            // An IOException on any file aborts this registry and propagates through
            // dumpAllExpandedRuntimeTags, ending the whole section, where the handler logs it.
            filesWritten++;
        }

        return filesWritten;
    }

    // -------------------------------------------------------------------------
    // Raw tag JSONs
    // -------------------------------------------------------------------------

    private static void dumpAllTagJsons(MinecraftServer server) throws IOException {
        // method_34864 supplies the class_3300 whose method_14488 lists the tag files below.
        class_3300 resourceManager = server.method_34864();
        class_5455 registryAccess = server.method_30611();

        Path tagsRoot = dumpRoot().resolve(CONFIG.paths.rawTagsRoot);
        Files.createDirectories(tagsRoot);

        // Candidate registry paths come longest first, because routeTagJson takes the first
        // registry whose path prefixes the tag file path.
        List<RegistryTypePath> registryTypePaths = collectRegistryTypePaths(registryAccess);
        // Keys keep their full path, still beginning with tags/; the filter admits only names
        // ending in .json.
        Map<class_2960, class_3298> tagResources = resourceManager.method_14488("tags", id -> id.method_12832().endsWith(".json"));

        List<Map.Entry<class_2960, class_3298>> entries = tagResources.entrySet().stream()
                .sorted(Comparator.<Map.Entry<class_2960, class_3298>, String>comparing(e -> e.getKey().method_12836())
                        .thenComparing(e -> e.getKey().method_12832()))
                .collect(Collectors.toList());

        int written = 0;
        int unknownType = 0;

        for (Map.Entry<class_2960, class_3298> entry : entries) {
            class_2960 rl = entry.getKey();
            class_3298 resource = entry.getValue();

            // Example: tags/block/mineable/axe.json becomes block/mineable/axe.json. Files outside
            // tags, and non-JSON files, are skipped but still counted in "Resources discovered".
            String relativePath = stripPrefix(rl.method_12832(), "tags/");
            if (relativePath == null || !relativePath.endsWith(".json")) {
                continue;
            }

            // Continuing the example, block/mineable/axe routes to the registry whose path is
            // block, with tagPath mineable/axe.
            String noExt = stripJsonExtension(relativePath);
            TagJsonRoute route = routeTagJson(noExt, registryTypePaths);

            // Output is grouped first by the namespace of the tag file, which can differ from the
            // namespace of the registry it routes to.
            Path modFolder = tagsRoot.resolve(rl.method_12836());
            // No registry path matched, so the file keeps its whole path below the unknown-type
            // folder; it counts both as written and as unknown.
            if (route == null) {
                Path typeFolder = modFolder.resolve(CONFIG.paths.unknownTagTypeFolderName);
                Path outFile = resolvePathFile(typeFolder, noExt, "json");
                Files.createDirectories(outFile.getParent());
                // A read failure here is not caught and ends the whole raw tag section; the recipe
                // dump instead skips the unreadable file.
                writePossiblyPrettyJson(outFile, readAllBytes(resource), CONFIG.tags.prettyPrintRawTagJsons);
                written++;
                unknownType++;
                continue;
            }

            Path typeFolder = resolveResourceFolder(modFolder, route.registryKeyId);
            Path outFile = resolvePathFile(typeFolder, route.tagPath, "json");
            Files.createDirectories(outFile.getParent());
            writePossiblyPrettyJson(outFile, readAllBytes(resource), CONFIG.tags.prettyPrintRawTagJsons);
            written++;
        }

        int finalWritten = written;
        int finalUnknownType = unknownType;
        writeSummaryFile(tagsRoot.resolve("_summary.txt"), "Raw tag JSON dump summary", w -> {
            // entries.size() counts every matched resource, including the ones skipped by the path
            // checks, so it can exceed "Files written".
            w.write("# Resources discovered: " + entries.size());
            w.newLine();
            w.write("# Files written: " + finalWritten);
            w.newLine();
            w.write("# Unknown tag type folder count: " + finalUnknownType);
            w.newLine();
        });

        log("Dumped " + written + " raw tag JSON files to " + tagsRoot);
    }

    // -------------------------------------------------------------------------
    // Raw recipe JSONs
    // -------------------------------------------------------------------------

    private static void dumpAllRecipeJsons(MinecraftServer server) throws IOException {
        class_3300 resourceManager = server.method_34864();

        Path recipesRoot = dumpRoot().resolve(CONFIG.paths.rawRecipesRoot);
        Files.createDirectories(recipesRoot);

        // Scans the recipe folder with the same .json filter; keys again keep their full path.
        Map<class_2960, class_3298> recipeResources = resourceManager.method_14488("recipe", id -> id.method_12832().endsWith(".json"));
        List<Map.Entry<class_2960, class_3298>> entries = recipeResources.entrySet().stream()
                .sorted(Comparator.<Map.Entry<class_2960, class_3298>, String>comparing(e -> e.getKey().method_12836())
                        .thenComparing(e -> e.getKey().method_12832()))
                .collect(Collectors.toList());

        int written = 0;
        int unknownType = 0;
        int invalidJson = 0;

        for (Map.Entry<class_2960, class_3298> entry : entries) {
            class_2960 rl = entry.getKey();
            class_3298 resource = entry.getValue();

            // Read failures are logged and skipped; the file still counts in "Resources
            // discovered" but not in any written count.
            byte[] bytes;
            try {
                bytes = readAllBytes(resource);
            } catch (Exception e) {
                logError("Failed to read recipe resource " + rl, e);
                continue;
            }

            // Example: recipe/tools/axe.json gives tools/axe.json through stripPrefix's plain
            // startsWith branch, since the prefix already ends in a slash.
            String relativePath = stripPrefix(rl.method_12832(), "recipe/");
            if (relativePath == null || !relativePath.endsWith(".json")) {
                continue;
            }

            String recipePathNoExt = stripJsonExtension(relativePath);
            // Three outcomes: a parse exception sends the file to the invalid-JSON folder; a null
            // id (no string "type", or an unparseable one) sends it to the unknown-type folder;
            // otherwise the type id picks the folder.
            class_2960 recipeTypeId = null;
            boolean validJson = true;
            try {
                recipeTypeId = extractRecipeTypeId(bytes);
            } catch (Throwable t) {
                validJson = false;
            }

            Path modFolder = recipesRoot.resolve(rl.method_12836());
            Path typeFolder;
            if (!validJson) {
                typeFolder = modFolder.resolve(CONFIG.paths.invalidJsonFolderName);
                invalidJson++;
            } else if (recipeTypeId == null) {
                typeFolder = modFolder.resolve(CONFIG.paths.unknownRecipeTypeFolderName);
                unknownType++;
            } else {
                // Example: type namespace a and path b/c give modFolder/a/b/c/tools/axe.json.
                typeFolder = resolveResourceFolder(modFolder, recipeTypeId);
            }

            Path outFile = resolvePathFile(typeFolder, recipePathNoExt, "json");
            Files.createDirectories(outFile.getParent());
            // Invalid JSON is still written; writePossiblyPrettyJson falls back to the original
            // bytes when parsing fails.
            writePossiblyPrettyJson(outFile, bytes, CONFIG.recipes.prettyPrintRawRecipeJsons);
            written++;
        }

        int finalWritten = written;
        int finalUnknownType = unknownType;
        int finalInvalidJson = invalidJson;
        writeSummaryFile(recipesRoot.resolve("_summary.txt"), "Raw recipe JSON dump summary", w -> {
            w.write("# Resources discovered: " + entries.size());
            w.newLine();
            w.write("# Files written: " + finalWritten);
            w.newLine();
            w.write("# Unknown recipe type folder count: " + finalUnknownType);
            w.newLine();
            w.write("# Invalid JSON folder count: " + finalInvalidJson);
            w.newLine();
        });

        log("Dumped " + written + " raw recipe JSON files to " + recipesRoot);
    }

    // -------------------------------------------------------------------------
    // Generic configured resource-rule dumps (server/data and client/assets)
    // -------------------------------------------------------------------------

    private static void dumpConfiguredDataResources(MinecraftServer server) throws IOException {
        class_3300 resourceManager = server.method_34864();
        // All data rules share this base; each rule writes below base/<its output folder>.
        Path base = dumpRoot().resolve(CONFIG.paths.rawDataFoldersRoot);
        Files.createDirectories(base);

        int totalRulesRun = 0;
        int totalFiles = 0;

        for (RegistryDumperConfig.ResourceRule rule : CONFIG.resources.dataRules) {
            // Null and disabled rules are skipped and left out of "Rules run".
            if (rule == null || !rule.enabled) {
                continue;
            }
            // false marks the data side; it only changes the Side line of the per-rule summary.
            int count = dumpResourceRule(resourceManager, rule, base, false);
            totalRulesRun++;
            totalFiles += count;
        }

        int finalTotalRulesRun = totalRulesRun;
        int finalTotalFiles = totalFiles;
        writeSummaryFile(base.resolve("_summary.txt"), "Configured raw data resource dump summary", w -> {
            w.write("# Rules run: " + finalTotalRulesRun);
            w.newLine();
            w.write("# Files written: " + finalTotalFiles);
            w.newLine();
        });

        log("Dumped " + totalFiles + " configured data resource files to " + base);
    }

    private static void dumpUnknownTopLevelDataResources(MinecraftServer server) throws IOException {
        class_3300 resourceManager = server.method_34864();
        // Written into an _unknown_top_level subfolder of the raw data root, beside the rule
        // outputs.
        Path base = dumpRoot().resolve(CONFIG.paths.rawDataFoldersRoot).resolve("_unknown_top_level");
        Files.createDirectories(base);

        // "tags" and "recipe" are treated as known only while their dedicated dumps are enabled.
        // With a dump disabled, that folder is copied here instead.
        Set<String> knownTopLevels = new LinkedHashSet<>();
        if (CONFIG.tags.rawTagJsonsEnabled) knownTopLevels.add("tags");
        if (CONFIG.recipes.rawRecipeJsonsEnabled) knownTopLevels.add("recipe");

        // Each enabled rule marks its first prefix segment as known. For example, sourcePrefix
        // worldgen/biome marks worldgen, so every file under worldgen is left out here, even those
        // no rule copies. The prefix is not normalized here, so a leading slash yields an empty
        // segment and marks nothing.
        for (RegistryDumperConfig.ResourceRule rule : CONFIG.resources.dataRules) {
            if (rule == null || !rule.enabled || rule.sourcePrefix == null) continue;
            String top = firstPathSegment(rule.sourcePrefix);
            if (top != null && !top.isEmpty()) {
                knownTopLevels.add(top);
            }
        }

        // A resource is copied only when its first path segment is not known and its extension is
        // allowed; an empty or null extension list allows every extension.
        Predicate<class_2960> filter = id -> {
            String path = id.method_12832();
            if (path == null || path.isEmpty()) return false;
            String top = firstPathSegment(path);
            if (top == null) return false;
            if (knownTopLevels.contains(top)) return false;
            return extensionAllowed(path, CONFIG.resources.unknownDataAllowedExtensions);
        };

        // The empty prefix lets the filter alone decide which resources are returned.
        Map<class_2960, class_3298> all = resourceManager.method_14488("", filter);
        int written = 0;

        for (Map.Entry<class_2960, class_3298> entry : all.entrySet()) {
            class_2960 rl = entry.getKey();
            class_3298 resource = entry.getValue();
            String path = rl.method_12832();
            // The output keeps the full path, top folder included: base/<namespace>/<path>.
            Path out = base.resolve(rl.method_12836()).resolve(path);
            Files.createDirectories(out.getParent());

            byte[] bytes = readAllBytes(resource);
            // Only .json files are reformatted, and only when prettyPrintUnknownJson is set; all
            // other files are copied byte for byte.
            if (CONFIG.resources.prettyPrintUnknownJson && path.endsWith(".json")) {
                writePossiblyPrettyJson(out, bytes, true);
            } else {
                Files.write(out, bytes);
            }
            written++;
        }

        int finalWritten = written;
        writeSummaryFile(base.resolve("_summary.txt"), "Unknown top-level data resource dump summary", w -> {
            w.write("# Files written: " + finalWritten);
            w.newLine();
            // Reports the size of the known-folder set, not the number of files that were skipped.
            w.write("# Known top-level folders skipped: " + knownTopLevels.size());
            w.newLine();
        });

        log("Dumped " + written + " unknown top-level data resources to " + base);
    }

    /**
     * getMethod finds only a public method named getResourceManager on the runtime class; a lookup
     * failure or a result that is not a class_3300 throws and is logged by the client handler.
     */
    private static void dumpClientAssetsFromMinecraftInstance(Object minecraftInstance) throws Exception {
        Method getResourceManager = minecraftInstance.getClass().getMethod("getResourceManager");
        Object rmObj = getResourceManager.invoke(minecraftInstance);
        if (!(rmObj instanceof class_3300 resourceManager)) {
            throw new IllegalStateException("Client getResourceManager() did not return ResourceManager");
        }

        Path base = dumpRoot().resolve(CONFIG.paths.rawAssetsFoldersRoot);
        Files.createDirectories(base);

        int totalRulesRun = 0;
        int totalFiles = 0;

        for (RegistryDumperConfig.ResourceRule rule : CONFIG.assets.assetRules) {
            if (rule == null || !rule.enabled) {
                continue;
            }
            // true marks the asset side, which changes only the Side line of each rule summary.
            int count = dumpResourceRule(resourceManager, rule, base, true);
            totalRulesRun++;
            totalFiles += count;
        }

        if (CONFIG.assets.dumpUnknownTopLevelAssetFolders) {
            // The unknown-asset count is added to totalFiles, which is why the summary line says
            // it includes them.
            totalFiles += dumpUnknownTopLevelAssets(resourceManager, base.resolve("_unknown_top_level"));
        }

        int finalTotalRulesRun = totalRulesRun;
        int finalTotalFiles = totalFiles;
        writeSummaryFile(base.resolve("_summary.txt"), "Configured raw asset resource dump summary", w -> {
            w.write("# Rules run: " + finalTotalRulesRun);
            w.newLine();
            w.write("# Files written (including unknown top-level if enabled): " + finalTotalFiles);
            w.newLine();
        });

        log("Dumped client asset resources to " + base);
    }

    /**
     * Returns the number of files copied, so the caller can add it to its total.
     */
    private static int dumpUnknownTopLevelAssets(class_3300 resourceManager, Path base) throws IOException {
        Files.createDirectories(base);

        // Unlike the data side, "tags" and "recipe" are never added here. Only enabled asset
        // rules mark folders as known.
        Set<String> knownTopLevels = new LinkedHashSet<>();
        for (RegistryDumperConfig.ResourceRule rule : CONFIG.assets.assetRules) {
            if (rule == null || !rule.enabled || rule.sourcePrefix == null) continue;
            String top = firstPathSegment(rule.sourcePrefix);
            if (top != null && !top.isEmpty()) {
                knownTopLevels.add(top);
            }
        }

        Predicate<class_2960> filter = id -> {
            String path = id.method_12832();
            if (path == null || path.isEmpty()) return false;
            String top = firstPathSegment(path);
            if (top == null) return false;
            if (knownTopLevels.contains(top)) return false;
            return extensionAllowed(path, CONFIG.assets.unknownAssetAllowedExtensions);
        };

        // Unlike the data side, assets are always copied raw; no JSON pretty printing is applied.
        Map<class_2960, class_3298> all = resourceManager.method_14488("", filter);
        int written = 0;

        for (Map.Entry<class_2960, class_3298> entry : all.entrySet()) {
            class_2960 rl = entry.getKey();
            class_3298 resource = entry.getValue();
            Path out = base.resolve(rl.method_12836()).resolve(rl.method_12832());
            Files.createDirectories(out.getParent());
            Files.write(out, readAllBytes(resource));
            written++;
        }

        int finalWritten = written;
        writeSummaryFile(base.resolve("_summary.txt"), "Unknown top-level asset resource dump summary", w -> {
            w.write("# Files written: " + finalWritten);
            w.newLine();
            w.write("# Known top-level folders skipped: " + knownTopLevels.size());
            w.newLine();
        });

        return written;
    }

    /**
     * Normalizes the prefix, lists the resources under it that pass the rule's extension filter,
     * copies each to categoryRoot/<namespace>/<relative path>, optionally copies resource stacks,
     * and optionally writes a rule summary. Returns copied files plus stack files.
     */
    private static int dumpResourceRule(class_3300 resourceManager, RegistryDumperConfig.ResourceRule rule, Path outputBase, boolean isAssetSide) throws IOException {
        String prefix = normalizePrefix(rule.sourcePrefix);
        // A null prefix returns 0 before any folder is made. A prefix that becomes empty after
        // trimming proceeds, and with no outputFolder resolve("") makes categoryRoot the output
        // base itself.
        if (prefix == null) return 0;

        Predicate<class_2960> filter = id -> extensionAllowed(id.method_12832(), rule.extensions);

        // Without an outputFolder the normalized prefix names the folder, with slashes turned to
        // underscores; worldgen/biome becomes worldgen_biome.
        Path categoryRoot = outputBase.resolve(rule.outputFolder == null || rule.outputFolder.isEmpty() ? prefix.replace('/', '_') : rule.outputFolder);
        Files.createDirectories(categoryRoot);

        int written = 0;
        int stackFiles = 0;
        int collisions = 0;
        Map<class_2960, class_3298> resources = resourceManager.method_14488(prefix, filter);
        Map<Path, Integer> collisionCounts = new TreeMap<>();

        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            class_2960 rl = entry.getKey();
            class_3298 resource = entry.getValue();
            // Example: prefix models and path models/block/stone.json give block/stone.json. A
            // path equal to the prefix gives an empty string, which becomes the file name _root.
            String rel = stripPrefix(rl.method_12832(), prefix);
            if (rel == null) continue;
            if (rel.startsWith("/")) rel = rel.substring(1);
            if (rel.isEmpty()) rel = "_root";

            Path out = categoryRoot.resolve(rl.method_12836()).resolve(rel);
            Files.createDirectories(out.getParent());

            byte[] bytes = readAllBytes(resource);
            if (CONFIG.resources.prettyPrintJsonInGenericRawDumps && rl.method_12832().endsWith(".json")) {
                writePossiblyPrettyJson(out, bytes, true);
            } else {
                Files.write(out, bytes);
            }
            written++;

            // put returns the previous count, or null the first time a path is seen. A non-null
            // result means two resources mapped to the same output file; the later write replaced
            // the earlier one, and it is counted as a collision.
            Integer seen = collisionCounts.put(out, collisionCounts.getOrDefault(out, 0) + 1);
            if (seen != null && seen > 0) collisions++;

            // Both the rule's switch and the global performance switch must be on; the call is
            // made once per copied resource.
            if (rule.dumpResourceStacks && CONFIG.performance.tryListResourceStacksWhenAvailable) {
                stackFiles += dumpStacksIfAvailable(resourceManager, prefix, rl, categoryRoot, rule);
            }
        }

        if (CONFIG.reports.writePerRuleSummaries) {
            Path summary = categoryRoot.resolve("_summary.txt");
            int fWritten = written;
            int fStackFiles = stackFiles;
            int fCollisions = collisions;
            String fRuleName = safe(rule.name);
            String fSide = isAssetSide ? "assets/client" : "data/server";
            writeSummaryFile(summary, "Raw resource rule dump summary", w -> {
                w.write("# Rule name: " + fRuleName);
                w.newLine();
                w.write("# Side: " + fSide);
                w.newLine();
                w.write("# Source prefix: " + prefix);
                w.newLine();
                w.write("# Files written: " + fWritten);
                w.newLine();
                w.write("# Stack files written (optional): " + fStackFiles);
                w.newLine();
                w.write("# Path collisions observed: " + fCollisions);
                w.newLine();
            });
        }

        // The caller adds this total to its "Files written" figure, so stack files are counted
        // there as well.
        return written + stackFiles;
    }

    // listResourceStacks is looked up reflectively; managers without it are skipped.
    private static int dumpStacksIfAvailable(class_3300 resourceManager, String prefix, class_2960 targetRl, Path categoryRoot, RegistryDumperConfig.ResourceRule rule) {
        try {
            Method m = resourceManager.getClass().getMethod("listResourceStacks", String.class, Predicate.class);
            // The predicate matches only targetRl, so the returned map holds at most that one
            // entry.
            Object raw = m.invoke(
                    resourceManager,
                    prefix,
                    (Predicate<class_2960>) rl -> rl.equals(targetRl)
            );
            // Anything other than a Map holding a non-empty List under targetRl yields 0 without
            // writing.
            if (!(raw instanceof Map<?, ?> map)) return 0;
            Object v = map.get(targetRl);
            if (!(v instanceof List<?> list) || list.isEmpty()) return 0;

            String rel = stripPrefix(targetRl.method_12832(), prefix);
            if (rel == null) return 0;
            if (rel.startsWith("/")) rel = rel.substring(1);
            // Example: rel block/stone.json gives stem block/stone and ext json, so the files are
            // block/stone__stack_0.json, block/stone__stack_1.json and so on. A name without a dot
            // gets the ext bin.
            int dot = rel.lastIndexOf('.');
            String stem = dot >= 0 ? rel.substring(0, dot) : rel;
            String ext = dot >= 0 ? rel.substring(dot + 1) : "bin";

            int written = 0;
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                // Elements that are not class_3298 are skipped but keep their index, so the stack
                // numbers can have gaps.
                if (!(o instanceof class_3298 res)) continue;
                Path out = categoryRoot.resolve(targetRl.method_12836()).resolve(stem + "__stack_" + i + "." + ext);
                Files.createDirectories(out.getParent());
                byte[] bytes = readAllBytes(res);
                if (CONFIG.resources.prettyPrintJsonInGenericRawDumps && out.toString().endsWith(".json")) {
                    writePossiblyPrettyJson(out, bytes, true);
                } else {
                    Files.write(out, bytes);
                }
                written++;
            }
            return written;
        } catch (NoSuchMethodException ignored) {
            return 0;
        } catch (Throwable t) {
            logError("Failed optional listResourceStacks() dump for " + targetRl, t);
            return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Global summary
    // -------------------------------------------------------------------------

    private static void writeGlobalSummary(MinecraftServer server) throws IOException {
        // Placed at the top of the dump root, beside the section folders.
        Path out = dumpRoot().resolve("_summary.txt");
        Files.createDirectories(out.getParent());

        try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            w.write("# Registry Dumper 3000 Global Summary");
            w.newLine();
            w.write("# Mod ID: " + MOD_ID);
            w.newLine();
            w.write("# Minecraft: " + Platform.getMinecraftVersion());
            w.newLine();
            w.write("# Loader: " + getPlatformVersionText());
            w.newLine();
            w.write("# Generated: " + nowIso());
            w.newLine();
            w.newLine();
            // Plain sections of key=value lines, so the file can be read line by line.
            w.write("[config]"); w.newLine();
            w.write("config_version=" + safe(CONFIG.configVersion)); w.newLine();
            w.write("run_once_per_session=" + CONFIG.general.runOncePerSession); w.newLine();
            w.write("dump_root=" + dumpRoot()); w.newLine();
            w.newLine();
            w.write("[enabled_sections]"); w.newLine();
            w.write("built_in_registries=" + CONFIG.registry.builtInRegistriesEnabled); w.newLine();
            w.write("runtime_registries=" + CONFIG.registry.runtimeRegistriesEnabled); w.newLine();
            w.write("raw_tags=" + CONFIG.tags.rawTagJsonsEnabled); w.newLine();
            w.write("expanded_runtime_tags=" + CONFIG.tags.expandedRuntimeTagsEnabled); w.newLine();
            w.write("raw_recipes=" + CONFIG.recipes.rawRecipeJsonsEnabled); w.newLine();
            w.write("generic_data_resources=" + CONFIG.resources.enabled); w.newLine();
            w.write("client_assets=" + CONFIG.assets.enabled); w.newLine();
            w.newLine();
            // Counts the stream from method_40311 and casts the long to int.
            int runtimeRegistryCount = (int) server.method_30611().method_40311().count();
            w.write("[runtime]"); w.newLine();
            w.write("runtime_registry_count=" + runtimeRegistryCount); w.newLine();
        }

        log("Wrote global summary to " + out);
    }

    /**
     * Tries three Platform methods in turn through reflection. The first one that exists wins,
     * even if it returns null, which yields "<unknown>" without trying the next; only a thrown
     * failure moves on.
     */
    private static String getPlatformVersionText() {
        try {
            Method m = Platform.class.getMethod("getCurrentVersion");
            Object v = m.invoke(null);
            return v == null ? "<unknown>" : String.valueOf(v);
        } catch (Throwable ignored) {
        }

        try {
            Method m = Platform.class.getMethod("getPlatformName");
            Object v = m.invoke(null);
            return v == null ? "<unknown>" : String.valueOf(v);
        } catch (Throwable ignored) {
        }

        try {
            Method m = Platform.class.getMethod("getEnvironment");
            Object v = m.invoke(null);
            return v == null ? "<unknown>" : String.valueOf(v);
        } catch (Throwable ignored) {
        }
        return "<unknown>";
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static class_2960 extractRecipeTypeId(byte[] jsonBytes) {
        // Gson throws on malformed text; dumpAllRecipeJsons treats that throw as invalid JSON.
        String text = new String(jsonBytes, StandardCharsets.UTF_8);
        JsonElement root = JsonParser.parseString(text);
        // Valid JSON that is not an object, or that lacks a string "type" field, returns null and
        // is routed as an unknown type rather than invalid.
        if (!root.isJsonObject()) return null;
        JsonObject obj = root.getAsJsonObject();
        JsonElement typeEl = obj.get("type");
        if (typeEl == null || !typeEl.isJsonPrimitive() || !typeEl.getAsJsonPrimitive().isString()) {
            return null;
        }
        return parseResourceLocationCompat(typeEl.getAsString());
    }

    /**
     * Null or blank input returns null. Otherwise method_60654 is tried first; if it throws, a
     * public static tryParse(String) is looked up reflectively, and a result that is not a
     * class_2960, null included, yields null.
     */
    private static class_2960 parseResourceLocationCompat(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return class_2960.method_60654(value);
        } catch (Throwable ignored) {
        }

        try {
            Method m = class_2960.class.getMethod("tryParse", String.class);
            Object out = m.invoke(null, value);
            if (!(out instanceof class_2960 rl)) return null;
            return rl;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * With prettyPrint off the bytes are copied unchanged. Otherwise the text is parsed and
     * re-serialized through GSON, and any parse failure writes the original bytes, so a file is
     * written in either case.
     */
    private static void writePossiblyPrettyJson(Path out, byte[] bytes, boolean prettyPrint) throws IOException {
        if (!prettyPrint) {
            Files.write(out, bytes);
            return;
        }
        try {
            String text = new String(bytes, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(text);
            Files.write(out, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Files.write(out, bytes);
        }
    }

    /**
     * Gathers runtime registry ids first and then built-in ones not yet seen, removing duplicates
     * by their string form, so each registry path is offered to routeTagJson once per distinct id.
     */
    private static List<RegistryTypePath> collectRegistryTypePaths(class_5455 registryAccess) {
        Set<String> seen = new LinkedHashSet<>();
        List<RegistryTypePath> out = new ArrayList<>();

        registryAccess.method_40311().forEach(e -> {
            class_2960 id = e.comp_350().method_29177();
            if (seen.add(id.toString())) {
                out.add(new RegistryTypePath(id));
            }
        });

        for (class_2960 id : class_7923.field_41167.method_10235()) {
            if (seen.add(id.toString())) {
                out.add(new RegistryTypePath(id));
            }
        }

        // Longest registry paths first, so nested registry paths match before their parents.
        out.sort(Comparator.<RegistryTypePath>comparingInt(p -> p.registryKeyId.method_12832().length())
                .reversed()
                .thenComparing(p -> p.registryKeyId.method_12836())
                .thenComparing(p -> p.registryKeyId.method_12832()));

        // Example order: a path of 14 characters sorts before one of 5; equal lengths sort by
        // namespace and then by path.
        return out;
    }

    /**
     * Compares only registry paths, never namespaces; the first match in list order wins. A path
     * equal to a registry path routes to _empty, and regPath/rest routes to rest. Example:
     * block/mineable/axe against block gives mineable/axe.
     */
    private static TagJsonRoute routeTagJson(String noExt, List<RegistryTypePath> registryTypePaths) {
        for (RegistryTypePath typePath : registryTypePaths) {
            String regPath = typePath.registryKeyId.method_12832();

            if (noExt.equals(regPath)) {
                return new TagJsonRoute(typePath.registryKeyId, "_empty");
            }

            if (noExt.startsWith(regPath + "/")) {
                String remainder = noExt.substring(regPath.length() + 1);
                // The remainder is empty only for a path ending in a slash right after the
                // registry path; the search then moves on and can end with null.
                if (!remainder.isEmpty()) {
                    return new TagJsonRoute(typePath.registryKeyId, remainder);
                }
            }
        }
        return null;
    }

    private static byte[] readAllBytes(class_3298 resource) throws IOException {
        // try-with-resources closes the stream even when the read throws.
        try (InputStream in = resource.method_14482()) {
            return in.readAllBytes();
        }
    }

    /**
     * Every summary starts with the same four # lines and a blank line, then the section's own
     * lines; an existing file is overwritten.
     */
    private static void writeSummaryFile(Path out, String header, SummaryWriter body) throws IOException {
        Files.createDirectories(out.getParent());
        try (BufferedWriter w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            w.write("# " + header);
            w.newLine();
            w.write("# Mod ID: " + MOD_ID);
            w.newLine();
            w.write("# Minecraft: " + Platform.getMinecraftVersion());
            w.newLine();
            w.write("# Generated: " + nowIso());
            w.newLine();
            w.newLine();
            body.write(w);
        }
    }

    /**
     * A dedicated interface because java.util.function.Consumer cannot throw the checked
     * IOException that BufferedWriter.write declares.
     */
    @FunctionalInterface
    private interface SummaryWriter {
        void write(BufferedWriter w) throws IOException;
    }

    /**
     * Example: " /models/block// " becomes models/block. A prefix of only slashes becomes an empty
     * string, not null.
     */
    private static String normalizePrefix(String s) {
        if (s == null) return null;
        s = s.trim();
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * A leading dot is optional and case is ignored, so ["png", ".JSON"] matches a/B.Png and
     * x.json. Null or empty entries are skipped, so a list holding only such entries matches
     * nothing.
     */
    private static boolean extensionAllowed(String path, List<String> extensions) {
        if (path == null) return false;
        if (extensions == null || extensions.isEmpty()) return true;
        String lower = path.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (ext == null || ext.isEmpty()) continue;
            String e = ext.startsWith(".") ? ext.toLowerCase(Locale.ROOT) : "." + ext.toLowerCase(Locale.ROOT);
            if (lower.endsWith(e)) return true;
        }
        return false;
    }

    /**
     * Example: models/block/x gives models, pack.mcmeta gives itself, and /x gives an empty
     * string.
     */
    private static String firstPathSegment(String path) {
        if (path == null || path.isEmpty()) return null;
        int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }

    /**
     * Checks run in order: equal strings give "", prefix plus slash drops both, and a bare prefix
     * drops just the prefix. So (models/a.json, models) gives a.json and (modelsx/a, models) gives
     * x/a; anything else gives null.
     */
    private static String stripPrefix(String s, String prefix) {
        if (s == null || prefix == null) return null;
        if (s.equals(prefix)) return "";
        if (s.startsWith(prefix + "/")) return s.substring(prefix.length() + 1);
        if (s.startsWith(prefix)) return s.substring(prefix.length());
        return null;
    }

    /**
     * Removes exactly the five characters of .json; a/b.json becomes a/b, and other names are
     * returned unchanged.
     */
    private static String stripJsonExtension(String s) {
        if (s == null) return null;
        return s.endsWith(".json") ? s.substring(0, s.length() - 5) : s;
    }

    /**
     * Example: namespace ns and path worldgen//biome/ give base/ns/worldgen/biome; empty segments
     * are skipped.
     */
    private static Path resolveResourceFolder(Path base, class_2960 id) {
        Path p = base.resolve(id.method_12836());
        String[] parts = id.method_12832().split("/");
        for (String part : parts) {
            if (!part.isEmpty()) p = p.resolve(part);
        }
        return p;
    }

    /**
     * A path made only of slashes splits into zero parts and gives _empty.<ext>. An empty path
     * splits into one empty part, whose file name also becomes _empty. The last segment is always
     * the file name.
     */
    private static Path resolveTagOutputFile(Path registryFolder, class_2960 tagId, String format) {
        String ext = "json".equalsIgnoreCase(format) ? "json" : "txt";
        Path p = registryFolder.resolve(tagId.method_12836());
        String[] parts = tagId.method_12832().split("/");
        if (parts.length == 0) {
            return p.resolve("_empty." + ext);
        }
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parts[i].isEmpty()) p = p.resolve(parts[i]);
        }
        String last = parts[parts.length - 1];
        if (last.isEmpty()) last = "_empty";
        return p.resolve(last + "." + ext);
    }

    /**
     * Same splitting as resolveTagOutputFile but without a namespace level; (tools/axe, json)
     * gives base/tools/axe.json.
     */
    private static Path resolvePathFile(Path base, String pathString, String extensionWithoutDot) {
        Path p = base;
        String[] parts = pathString.split("/");
        if (parts.length == 0) {
            return p.resolve("_empty." + extensionWithoutDot);
        }
        for (int i = 0; i < parts.length - 1; i++) {
            if (!parts[i].isEmpty()) p = p.resolve(parts[i]);
        }
        String last = parts[parts.length - 1];
        if (last.isEmpty()) last = "_empty";
        return p.resolve(last + "." + extensionWithoutDot);
    }

    /**
     * Prefers the key held by the holder (method_40230). Failing that, it looks up the id of the
     * holder's value (comp_349) in the registry through method_10221, and returns "<unknown>" when
     * that lookup gives null.
     */
    private static <T> String holderToIdString(class_2378<T> registry, class_6880<T> holder) {
        return holder.method_40230()
                .map(resourceKey -> resourceKey.method_29177().toString())
                .orElseGet(() -> {
                    T value = holder.comp_349();
                    class_2960 id = registry.method_10221(value);
                    return id != null ? id.toString() : "<unknown>";
                });
    }

    /**
     * Turns null into an empty string so that summary lines never print the word null.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Wraps one registry id for routing; only its path is compared against tag file paths.
     */
    private static final class RegistryTypePath {
        final class_2960 registryKeyId;
        private RegistryTypePath(class_2960 registryKeyId) {
            this.registryKeyId = registryKeyId;
        }
    }

    /**
     * Result of routeTagJson: the registry id that picks the output folders, and the tag path
     * written below them.
     */
    private static final class TagJsonRoute {
        final class_2960 registryKeyId;
        final String tagPath;

        private TagJsonRoute(class_2960 registryKeyId, String tagPath) {
            this.registryKeyId = registryKeyId;
            this.tagPath = tagPath;
        }
    }

    /**
     * A tag id paired with its member id strings, which are already sorted when the object is
     * built.
     */
    private static final class ExpandedTagDump {
        final class_2960 tagId;
        final List<String> values;

        private ExpandedTagDump(class_2960 tagId, List<String> values) {
            this.tagId = tagId;
            this.values = values;
        }
    }
}
