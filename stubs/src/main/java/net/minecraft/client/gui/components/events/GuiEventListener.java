// Stand-in for Minecraft's GuiEventListener (host API; not the real interface): input callbacks a screen routes to its widgets; each returns true when it used the event.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char codePoint, int modifiers) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
