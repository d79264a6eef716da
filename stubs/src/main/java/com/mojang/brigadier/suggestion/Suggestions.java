// Stand-in for Brigadier's Suggestions (host API; not the real class): the completion texts offered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    /** Not kept: nothing reads the suggested texts. */
    public Suggestions(List<String> list) {
    }
}
