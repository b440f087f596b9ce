// Stand-in for Minecraft's resource manager, not the game's own type: the files of one side ("data" or
// "assets") of every pack folder in a folder, packs in name order, later packs on top.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class class_3300 {
    private final Map<class_2960, List<class_3298>> stacks = new TreeMap<>(Comparator.comparing(class_2960::toString));

    public class_3300(Path packsFolder, String side) throws IOException {
        if (!Files.isDirectory(packsFolder)) {
            return;
        }
        List<Path> packs;
        try (Stream<Path> s = Files.list(packsFolder)) {
            packs = s.filter(Files::isDirectory).sorted().toList();
        }
        for (Path pack : packs) {
            Path root = pack.resolve(side);
            if (!Files.isDirectory(root)) {
                continue;
            }
            List<Path> files;
            try (Stream<Path> s = Files.walk(root)) {
                files = s.filter(Files::isRegularFile).map(root::relativize).filter(p -> p.getNameCount() > 1).sorted().toList();
            }
            for (Path rel : files) {
                class_2960 id;
                try {
                    id = class_2960.method_60655(rel.getName(0).toString(), rel.subpath(1, rel.getNameCount()).toString());
                } catch (IllegalArgumentException e) {
                    System.err.println("Skipping " + pack.relativize(root.resolve(rel)) + ": " + e.getMessage());
                    continue;
                }
                stacks.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(root.resolve(rel)));
            }
        }
    }

    /** Every id whose path is the prefix or lies under prefix/ (all for ""), with its top-most copy. */
    public Map<class_2960, class_3298> method_14488(String prefix, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> out = new LinkedHashMap<>();
        listResourceStacks(prefix, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    /** The same ids with every pack's copy, bottom first. */
    public Map<class_2960, List<class_3298>> listResourceStacks(String prefix, Predicate<class_2960> filter) {
        Map<class_2960, List<class_3298>> out = new LinkedHashMap<>();
        stacks.forEach((id, stack) -> {
            String path = id.method_12832();
            if ((prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) && filter.test(id)) {
                out.put(id, List.copyOf(stack));
            }
        });
        return out;
    }
}
