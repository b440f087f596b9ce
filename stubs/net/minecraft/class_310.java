// Stand-in for the Minecraft client, not the game: only its asset resource manager over resourcepacks/.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;

public class class_310 {
    private final class_3300 resourceManager;

    public class_310(Path gameFolder) throws IOException {
        resourceManager = new class_3300(gameFolder.resolve("resourcepacks"), "assets");
    }

    public class_3300 getResourceManager() {
        return resourceManager;
    }
}
