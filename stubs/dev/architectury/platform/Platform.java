// Stand-in for Architectury's Platform, not Architectury's own: the game folder the launcher was started on,
// the stand-in game's version, and the loader's name.
package dev.architectury.platform;

import architectury_inject_registry_dumper_3000_common_d70be8e66a3b4a7f94e5b97a300d105a_b8c0845da5cf64570195de74ee3c5d00cc96f803c2fa4ff8155a4d979a458798registry_dumper_3000common110devjar.PlatformMethods;

import java.nio.file.Path;

public final class Platform {
    private static Path gameFolder = Path.of("").toAbsolutePath();

    private Platform() {
    }

    /** Set by the launcher, as the game sets it at start. */
    public static void setGameFolder(Path folder) {
        gameFolder = folder;
    }

    public static Path getGameFolder() {
        return gameFolder;
    }

    public static String getMinecraftVersion() {
        return "1.21.1";
    }

    public static String getPlatformName() {
        return PlatformMethods.getCurrentTarget();
    }
}
