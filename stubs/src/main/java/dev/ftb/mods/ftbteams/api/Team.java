// Stand-in for the team type of dev.ftb.mods.ftbteams.api (claim-mod team API; not the real class): only the owner is kept.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public final class Team {
    private final UUID owner;

    /** Stand-in internal: a player's personal team. */
    public Team(UUID owner) {
        this.owner = owner;
    }

    public UUID getOwner() {
        return owner;
    }
}
