package com.elrezo.economy.npc;

import com.elrezo.economy.shop.ShopEntry;

import java.util.List;

/**
 * One capability of an NPC, as read from its definition file. Shop, banker, market and orders
 * open a screen; dialogue and commands run on every right-click.
 */
public sealed interface NpcAbility {

    /**
     * A shop backed either by a shop category (categoryId set, no name, no items) or by items of
     * its own (categoryId null, a name and at least one item).
     */
    record ShopAbility(String categoryId, String shopName, List<ShopEntry> items) implements NpcAbility {
        public ShopAbility {
            items = List.copyOf(items);
        }

        public boolean isInline() {
            return categoryId == null;
        }
    }

    record BankerAbility() implements NpcAbility {
    }

    record MarketAbility() implements NpcAbility {
    }

    record OrdersAbility() implements NpcAbility {
    }

    /** Lines sent one after another, each delayTicks after the previous one. */
    record DialogueAbility(List<String> lines, int delayTicks) implements NpcAbility {
        public DialogueAbility {
            lines = List.copyOf(lines);
        }
    }

    /** Command lines run as the server console, in list order. */
    record CommandsAbility(List<String> commands) implements NpcAbility {
        public CommandsAbility {
            commands = List.copyOf(commands);
        }
    }
}
