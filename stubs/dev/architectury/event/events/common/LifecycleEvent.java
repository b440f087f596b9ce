// Stand-in for Architectury's common lifecycle events, not Architectury's own.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;

import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTED = new Event<>(listeners -> server -> listeners.forEach(l -> l.stateChanged(server)));

    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
