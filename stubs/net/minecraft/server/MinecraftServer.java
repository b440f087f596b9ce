// Stand-in for the Minecraft server, not the game: its data resource manager over datapacks/, and its
// registries (the built-in ones plus those loaded from data packs), with tags bound from tags/<registry path>/.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7923;

public class MinecraftServer {
    /** The registries the stand-in loads from data packs: data/<ns>/<registry path>/<name>.json is entry ns:name. */
    private static final List<String> DATA_PACK_REGISTRIES = List.of("worldgen/biome", "dimension_type");

    private final class_3300 resourceManager;
    private final class_5455 registryManager;

    public MinecraftServer(Path gameFolder) throws IOException {
        resourceManager = new class_3300(gameFolder.resolve("datapacks"), "data");
        List<class_5455.class_6892<?>> registries = new ArrayList<>();
        for (class_2960 id : class_7923.field_41167.method_10235()) {
            registries.add(entry(id, class_7923.field_41167.method_10223(id)));
        }
        for (String path : DATA_PACK_REGISTRIES) {
            class_2378<String> registry = new class_2378<>();
            // Only two data pack registries load here, each entry holding the file's raw JSON
            // text, unlike the game, which loads many more and decodes each file.
            for (Map.Entry<class_2960, class_3298> file : resourceManager.method_14488(path, id -> id.method_12832().endsWith(".json")).entrySet()) {
                String name = file.getKey().method_12832();
                registry.register(class_2960.method_60655(file.getKey().method_12836(), name.substring(path.length() + 1, name.length() - 5)),
                        new String(read(file.getValue()), StandardCharsets.UTF_8));
            }
            registries.add(entry(class_2960.method_60654(path), registry));
        }
        for (class_5455.class_6892<?> registry : registries) {
            bindTags(registry.comp_351(), registry.comp_350().method_29177().method_12832());
        }
        registryManager = new class_5455(registries);
    }

    public class_3300 method_34864() {
        return resourceManager;
    }

    public class_5455 method_30611() {
        return registryManager;
    }

    @SuppressWarnings("unchecked")
    private static <T> class_5455.class_6892<T> entry(class_2960 id, class_2378<?> registry) {
        return new class_5455.class_6892<>(new class_5321<>(id), (class_2378<T>) registry);
    }

    private static byte[] read(class_3298 resource) throws IOException {
        try (InputStream in = resource.method_14482()) {
            return in.readAllBytes();
        }
    }

    /** Reads {"values": ["ns:id", "#ns:tag"]} files; a file that can't be read is skipped, as the game logs and skips it. */
    private void bindTags(class_2378<?> registry, String registryPath) {
        String prefix = "tags/" + registryPath;
        Map<class_2960, List<String>> raw = new LinkedHashMap<>();
        // Only the top-most copy of each tag file is read and "replace" is ignored, unlike the
        // game, which merges a tag's files from all packs unless one sets replace.
        resourceManager.method_14488(prefix, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            try {
                List<String> values = new ArrayList<>();
                for (JsonElement v : JsonParser.parseString(new String(read(resource), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                    values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                }
                raw.put(class_2960.method_60655(file.method_12836(), path.substring(prefix.length() + 1, path.length() - 5)), values);
            } catch (Exception e) {
                System.err.println("Couldn't read tag " + file + ": " + e);
            }
        });
        Map<class_2960, Set<class_2960>> members = new LinkedHashMap<>();
        raw.keySet().forEach(tag -> members.put(tag, expand(tag, raw, new LinkedHashSet<>())));
        registry.bindTags(members);
    }

    private static Set<class_2960> expand(class_2960 tag, Map<class_2960, List<String>> raw, Set<class_2960> visiting) {
        Set<class_2960> out = new LinkedHashSet<>();
        if (!visiting.add(tag) || !raw.containsKey(tag)) {
            return out;
        }
        for (String value : raw.get(tag)) {
            if (value.startsWith("#")) {
                out.addAll(expand(class_2960.method_60654(value.substring(1)), raw, visiting));
            } else {
                // Ids are not checked against the registry here; the game fails a tag naming a
                // missing required entry.
                out.add(class_2960.method_60654(value));
            }
        }
        visiting.remove(tag);
        return out;
    }
}
