// Stand-in for Minecraft's NarratableEntry (host API; not the real interface): a marker for widgets the narrator could read; nothing is narrated here.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
