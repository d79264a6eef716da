// Stand-in for Minecraft's FeatureFlagSet (host API; not the real class): enabled experimental features (always the vanilla set here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() { return VANILLA; }
}
