// Stand-in for Architectury's client lifecycle events, not Architectury's own.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;

import net.minecraft.class_310;

public interface ClientLifecycleEvent {
    Event<ClientState> CLIENT_STARTED = new Event<>(listeners -> client -> listeners.forEach(l -> l.stateChanged(client)));

    interface ClientState {
        void stateChanged(class_310 client);
    }
}
