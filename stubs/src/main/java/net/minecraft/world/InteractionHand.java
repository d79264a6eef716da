// Stand-in for Minecraft's InteractionHand (host API; not the real class): which hand acts.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
