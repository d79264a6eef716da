// Stand-in for Brigadier's Message (host API; not the real class): text carried by command errors.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
