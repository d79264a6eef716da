package com.elrezo.economy.compat;

import java.util.UUID;

/** A resolved player profile: id plus name, either of which the host may leave null. */
public record PlayerRef(UUID id, String name) {
    public String nameOrEmpty() {
        return name == null ? "" : name;
    }
}
