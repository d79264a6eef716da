// Stand-in for NeoForge's RegisterPayloadHandlersEvent (host API; not the real class): mod bus, hands out payload registrars.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** One protocol version for everything, so the version is not checked. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}
