package com.elrezo.economy.claim;

import java.util.UUID;

/**
 * One claimed chunk as a claim provider reports it. The dimension is the level id string
 * (for example {@code minecraft:overworld}), and the owner is the player who pays for it.
 */
public record ClaimedChunkInfo(String dimension, int chunkX, int chunkZ, UUID owner, boolean forceLoaded) {
}
