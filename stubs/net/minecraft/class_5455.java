// Stand-in for Minecraft's registry manager, not the game's own type: the registries one server holds.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_5455 {
    private final List<class_6892<?>> registries;

    public class_5455(List<class_6892<?>> registries) {
        this.registries = registries;
    }

    public Stream<class_6892<?>> method_40311() {
        return registries.stream();
    }

    public record class_6892<T>(class_5321<class_2378<T>> comp_350, class_2378<T> comp_351) {
    }
}
