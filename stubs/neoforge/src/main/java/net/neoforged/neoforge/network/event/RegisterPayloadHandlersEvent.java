// Stand-in for NeoForge: posted on the mod bus so mods register their payloads.
package net.neoforged.neoforge.network.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<String, PayloadRegistrar.Registration<?>> registry = new LinkedHashMap<>();

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(registry); }

    /** Stand-in only: what was registered, by channel id. */
    public Map<String, PayloadRegistrar.Registration<?>> registrations() { return registry; }
}
