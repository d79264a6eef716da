// Stand-in for Minecraft's HoverEvent (host API; not the real class): what hovering chat text shows.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Only SHOW_TEXT exists here, and there are no getters; Minecraft's HoverEvent also has SHOW_ITEM,
 * SHOW_ENTITY, getAction() and getValue(Action).
 */
public class HoverEvent {
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override public String toString() { return name; }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && action == h.action && value.equals(h.value); }
    @Override public int hashCode() { return Objects.hash(action, value); }
    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }
}
