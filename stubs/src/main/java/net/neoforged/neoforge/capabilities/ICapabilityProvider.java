// Stand-in for NeoForge's ICapabilityProvider (host API; not the real interface): builds a capability for an object and context.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    /** Null when the object does not offer the capability in this context. */
    T getCapability(O object, C context);
}
