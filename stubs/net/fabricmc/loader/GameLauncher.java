// Stand-in for the game started with Fabric Loader, not the game: it loads the mod from fabric.mod.json as
// Fabric does, then starts a client (on the client side) and a server on a game folder.
package net.fabricmc.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.architectury.event.events.client.ClientLifecycleEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

public final class GameLauncher {
    private GameLauncher() {
    }

    /** Arguments: the game folder, "client" or "server", and how many times the world is started (default 1). */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[1].matches("client|server")) {
            throw new IllegalArgumentException("Usage: <game folder> <client|server> [world starts]");
        }
        Path gameFolder = Path.of(args[0]).toAbsolutePath();
        boolean client = args[1].equals("client");
        int worldStarts = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        Platform.setGameFolder(gameFolder);

        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(GameLauncher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (Object main : create(entrypoints, "main")) {
            ((ModInitializer) main).onInitialize();
        }
        if (client) {
            for (Object clientEntrypoint : create(entrypoints, "client")) {
                ((ClientModInitializer) clientEntrypoint).onInitializeClient();
            }
            ClientLifecycleEvent.CLIENT_STARTED.invoker().stateChanged(new class_310(gameFolder));
        }
        for (int i = 0; i < worldStarts; i++) {
            LifecycleEvent.SERVER_STARTED.invoker().stateChanged(new MinecraftServer(gameFolder));
        }
    }

    private static List<Object> create(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        JsonArray classes = entrypoints.getAsJsonArray(kind);
        for (JsonElement name : classes == null ? new JsonArray() : classes) {
            // This launcher needs each entrypoint to be a plain class-name string and builds it
            // with its no-argument constructor; Fabric also accepts objects with a value and an
            // adapter, and Class::member references.
            out.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
        }
        return out;
    }
}
