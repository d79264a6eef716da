// Stand-in for Brigadier's Suggestions (host API; not the real class): the completion texts offered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    /** Internal (real: List of Suggestion): the suggested texts in the order they were added. */
    public List<String> getList() { return list; }
}
