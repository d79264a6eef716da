package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Runs every ability of a right-clicked NPC (dialogue, then each commands ability, then the
 * openable abilities: opened directly if there is one, offered as a menu if there are more)
 * on the server. Only entities carrying the {@code meco_npc} tag are handled.
 */
public final class NpcInteractionHandler {

    /** Spawn id of the NPC whose ability menu was last sent to each player. */
    private static final Map<UUID, String> OPEN_MENUS = new ConcurrentHashMap<>();

    private NpcInteractionHandler() {
    }

    /**
     * The tag is the only test; a tagged entity counts even if the tracker has no record of it.
     */
    public static boolean hasNpcTag(Entity entity) {
        return entity.getTags().contains("meco_npc");
    }

    /** @return {@code true} if the entity is an NPC and the right-click was consumed. */
    public static boolean handleInteract(ServerPlayer player, Entity entity) {
        if (!hasNpcTag(entity)) {
            return false;
        }

        NpcSpawnTracker.SpawnRecord spawn =
                MiguelEconomy.getNpcSpawnTracker().findByEntityUuid(entity.getUUID());
        if (spawn == null) {
            // Tagged in-world but not tracked: still consume the interaction so it never falls
            // through to vanilla behavior.
            return true;
        }

        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(spawn.getNpcId());
        if (definition == null) {
            player.sendSystemMessage(Component.literal("This NPC's definition is missing."));
            return true;
        }

        // Dialogue (all, scheduled) + commands (all, immediate, in list order).
        for (NpcAbility.DialogueAbility dialogue : definition.getDialogueAbilities()) {
            sendDialogue(player, dialogue);
        }
        for (NpcAbility.CommandsAbility commandsAbility : definition.getCommandsAbilities()) {
            NpcCommandRunner.run(player, commandsAbility);
        }

        // Openable abilities: open directly (exactly one) vs. menu (two or more).
        List<NpcAbility> openable = definition.getOpenableAbilities();
        if (openable.size() == 1) {
            // Clearing the pending menu here makes a later selection from an older menu get
            // rejected.
            OPEN_MENUS.remove(player.getUUID());
            NpcAbilityOpener.open(player, openable.get(0));
        } else if (openable.size() > 1) {
            // Records which spawn's menu was sent; only a selection carrying this id is accepted.
            OPEN_MENUS.put(player.getUUID(), spawn.getSpawnId());
            NpcNetworkBridge.openNpcMenu(player, buildMenuSnapshot(spawn.getSpawnId(), definition, openable));
        } else {
            OPEN_MENUS.remove(player.getUUID());
        }

        return true;
    }

    /**
     * The spawn id must match the last menu sent to this player. The entry is not removed, so the
     * same menu can be used again.
     */
    public static void handleMenuSelect(ServerPlayer player, String spawnId, int index) {
        if (spawnId == null || !spawnId.equals(OPEN_MENUS.get(player.getUUID()))) {
            return;
        }
        NpcSpawnTracker.SpawnRecord spawn = MiguelEconomy.getNpcSpawnTracker().getSpawn(spawnId);
        if (spawn == null) {
            return;
        }
        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(spawn.getNpcId());
        if (definition == null) {
            return;
        }

        List<NpcAbility> openable = definition.getOpenableAbilities();
        // The index is resolved against the definition's current openable list, and an
        // out-of-range index is ignored.
        if (index >= 0 && index < openable.size()) {
            NpcAbilityOpener.open(player, openable.get(index));
        }
    }

    private static NpcPackets.NpcMenuSnapshotPayload buildMenuSnapshot(String spawnId, NpcDefinition definition,
            List<NpcAbility> openable) {
        List<NpcPackets.MenuEntry> entries = new ArrayList<>();
        for (int i = 0; i < openable.size(); i++) {
            // The entry index is the list position that handleMenuSelect resolves.
            entries.add(new NpcPackets.MenuEntry(i, NpcAbilityOpener.menuLabel(openable.get(i))));
        }
        return new NpcPackets.NpcMenuSnapshotPayload(spawnId, definition.getName(), entries);
    }

    private static void sendDialogue(ServerPlayer player, NpcAbility.DialogueAbility dialogue) {
        // Captured once so every scheduled line uses the same name.
        final String playerName = player.getName().getString();
        List<String> lines = dialogue.lines();
        int delayTicks = dialogue.delayTicks();

        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            // Line i waits i * delayTicks. For example, a delay of 20 sends three lines at 0, 20
            // and 40 ticks.
            NpcScheduler.schedule(i * delayTicks, () -> {
                if (player.isRemoved()) {
                    // Player is gone; skip this line.
                    return;
                }
                player.sendSystemMessage(NpcTextUtil.colorizedComponent(NpcTextUtil.withPlayerName(line, playerName)));
            });
        }
    }
}
