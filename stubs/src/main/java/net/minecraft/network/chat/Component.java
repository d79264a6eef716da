// Stand-in for Minecraft's Component (host API; not the real class): chat text with style and siblings; a brigadier Message.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.function.BiConsumer;

public interface Component extends Message {
    static MutableComponent literal(String text) { return new MutableComponent(text, null); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key); }
    static MutableComponent empty() { return literal(""); }

    /** This component's own text (literal, or the resolved translation), without siblings. */
    String getContentText();
    Style getStyle();
    List<Component> getSiblings();
    MutableComponent copy();

    /** All text, own text first and then each sibling in order. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> out.append(text), Style.EMPTY);
        return out.toString();
    }

    /** Internal: every text piece in order with its effective style (a child's unset fields come from its parent). */
    default void visit(BiConsumer<Style, String> visitor, Style parent) {
        Style style = getStyle().applyTo(parent);
        String text = getContentText();
        if (!text.isEmpty()) {
            visitor.accept(style, text);
        }
        for (Component sibling : getSiblings()) {
            sibling.visit(visitor, style);
        }
    }
}
