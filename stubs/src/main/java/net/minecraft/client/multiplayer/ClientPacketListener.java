// Stand-in for Minecraft's ClientPacketListener (host API; not the real class): only the feature flags the server enabled (the vanilla ones).
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;

public class ClientPacketListener {
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }
}
