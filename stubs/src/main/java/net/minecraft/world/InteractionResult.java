// Stand-in for Minecraft's InteractionResult (host API; not the real class; vanilla 1.21.2 is an interface with these constants).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS
}
