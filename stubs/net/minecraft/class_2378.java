// Stand-in for Minecraft's registry, not the game's own type: entries in registration order, raw ids 0, 1, 2…, and bound tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, Integer> rawIds = new IdentityHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private Map<class_2960, List<class_6880<T>>> tags = Map.of();

    public void register(class_2960 id, T value) {
        // A duplicate id replaces the earlier value here and still takes a new raw id; Minecraft's
        // registry rejects a duplicate key with an exception.
        byId.put(id, value);
        rawIds.put(value, rawIds.size());
        ids.put(value, id);
    }

    /** Replaces the bound tags; member ids that this registry lacks are left out. */
    public void bindTags(Map<class_2960, ? extends Collection<class_2960>> members) {
        Map<class_2960, List<class_6880<T>>> bound = new LinkedHashMap<>();
        members.forEach((tag, ids) -> bound.put(tag, ids.stream().filter(byId::containsKey)
                .map(id -> new class_6880<>(new class_5321<T>(id), byId.get(id))).toList()));
        tags = bound;
    }

    public Set<class_2960> method_10235() {
        return byId.keySet();
    }

    public T method_10223(class_2960 id) {
        return byId.get(id);
    }

    public int method_10206(T value) {
        return rawIds.getOrDefault(value, -1);
    }

    public class_2960 method_10221(T value) {
        return ids.get(value);
    }

    public Stream<Pair<class_6862<T>, class_6885.class_6888<T>>> method_40272() {
        return tags.entrySet().stream().map(e -> Pair.of(new class_6862<>(e.getKey()), new class_6885.class_6888<>(e.getValue())));
    }
}
