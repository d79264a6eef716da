// Stand-in for Minecraft's EditBox (host API; not the real class): a one-line text field with filter, responder and max length; a click focuses it (or unfocuses it when outside), and while focused it takes characters, Backspace/Delete, arrows, Home/End.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox implements GuiEventListener, Renderable, NarratableEntry {
    private final Font font;
    private final int width, height;
    private int x, y;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private boolean bordered = true, focused;
    private int textColor = 0xFFE0E0E0, textColorUneditable = 0xFF707070;
    private int cursor, displayPos;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    /** A longer current value is cut, which counts as a change. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) change(value.substring(0, maxLength), maxLength);
    }

    /** Ignored if the filter rejects it; otherwise cut to the max length, cursor to the end, responder told. */
    public void setValue(String text) {
        if (filter.test(text)) change(text.length() > maxLength ? text.substring(0, maxLength) : text, Integer.MAX_VALUE);
    }

    private void change(String newValue, int newCursor) {
        value = newValue;
        cursor = Math.min(newCursor, value.length());
        if (responder != null) responder.accept(value);
    }

    /** Edits go through the filter too, so a rejected edit leaves the value as it was. */
    private void edit(String newValue, int newCursor) {
        if (filter.test(newValue)) change(newValue, newCursor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        setFocused(inside);
        if (inside) cursor = Math.min(value.length(), displayPos + Math.max(0, (int) (mouseX - textX() + 3) / 6));
        return inside;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!focused || c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) edit(value.substring(0, cursor) + c + value.substring(cursor), cursor + 1);
        return true;
    }

    /** Keys the field does not use (Escape, Enter, letters...) return false so the screen gets them. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!focused) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (cursor > 0) edit(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1); }
            case GLFW.GLFW_KEY_DELETE -> { if (cursor < value.length()) edit(value.substring(0, cursor) + value.substring(cursor + 1), cursor); }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    private int textX() { return bordered ? x + 4 : x; }

    /** Shows the part of the value around the cursor; the cursor is a bar while focused. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = bordered ? y + (height - 8) / 2 : y, inner = (bordered ? width - 8 : width) / 6;
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        displayPos = Math.max(Math.min(displayPos, cursor), cursor - inner);
        String shown = value.substring(displayPos, Math.min(value.length(), displayPos + inner));
        graphics.drawString(font, shown, textX(), textY, textColor, true);
        if (focused) {
            int cx = textX() + (cursor - displayPos) * 6 - 1;
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
