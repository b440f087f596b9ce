// Stand-in for Minecraft's built-in registries, not the game's own: a few registries with a few entries each.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2378<?>> field_41167 = new class_2378<>();

    static {
        register("block", "stone", "dirt", "grass_block", "oak_log", "oak_planks");
        register("item", "stone", "dirt", "stick", "diamond", "oak_planks");
        register("fluid", "empty", "water", "lava");
    }

    private class_7923() {
    }

    private static void register(String registry, String... entries) {
        class_2378<String> reg = new class_2378<>();
        for (String entry : entries) {
            reg.register(class_2960.method_60654(entry), entry);
        }
        field_41167.register(class_2960.method_60654(registry), reg);
    }
}
