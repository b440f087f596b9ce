package com.elvitec.registry_dumper_3000;

import dev.architectury.event.events.common.LifecycleEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Writes a test's game folder and starts the stand-in server on it, as the launcher does. */
final class GameFolder {
    private GameFolder() {
    }

    static void write(Path gameFolder, String relativePath, String text) throws IOException {
        Path file = gameFolder.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static String read(Path file) throws IOException {
        return Files.readString(file);
    }

    /** Fires SERVER_STARTED on a new server over the folder and returns what the mod printed. */
    static String startServer(Path gameFolder) throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream both = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(both);
        System.setErr(both);
        try {
            LifecycleEvent.SERVER_STARTED.invoker().stateChanged(new MinecraftServer(gameFolder));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
