// Stand-in for Minecraft's EntitySpawnReason (host API; not the real class).
package net.minecraft.world.entity;

public enum EntitySpawnReason { COMMAND }
