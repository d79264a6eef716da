// Stand-in for Brigadier's LiteralMessage (host API; not the real class): plain-text Message for built-in errors.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() {
        return getString;
    }
}
