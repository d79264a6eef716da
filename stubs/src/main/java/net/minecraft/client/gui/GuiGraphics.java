// Stand-in for Minecraft's GuiGraphics (host API; not the real class): draws for real onto a BufferedImage (alpha-blended fills, bitmap text, items as lettered squares); tooltips are queued and drawn last, above everything, as the real one layers them.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<Runnable> overlays = new ArrayList<>();

    /** Internal: draws onto the image (GUI pixels = image pixels). */
    public GuiGraphics(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
    }

    public int guiWidth() { return image.getWidth(); }

    public int guiHeight() { return image.getHeight(); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if ((argb >>> 24) == 0) return;
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void renderOutline(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow, false);
    }

    /** Each styled piece in its own colour (keeping the given alpha) and boldness; unstyled pieces use the given colour. */
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        int[] end = {x};
        text.visit((style, piece) -> end[0] = text(font, piece, end[0], y,
                style.getColor() == null ? color : (color & 0xFF000000) | style.getColor(), shadow, style.isBold()) - (shadow ? 1 : 0), Style.EMPTY);
        return end[0] + (shadow ? 1 : 0);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text.getString()) / 2, y, color, true);
    }

    /** Colours without alpha count as opaque; the shadow is the colour at a quarter brightness, one pixel down-right. */
    private int text(Font font, String text, int x, int y, int color, boolean shadow, boolean bold) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) font.draw(this, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2, bold);
        return font.draw(this, text, x, y, color, bold) + (shadow ? 1 : 0);
    }

    /** A 16x16 square tinted from the item id, with the id's initials (e.g. diamond_sword -> DS, stone -> St). */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        String path = id.substring(id.indexOf(':') + 1);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.75f);
        fill(x + 1, y + 1, x + 15, y + 15, rgb);
        renderOutline(x + 1, y + 1, 14, 14, 0xFF000000 | (rgb & 0xFEFEFE) >> 1);
        String[] words = path.split("_");
        String initials = words.length > 1 ? "" + words[0].charAt(0) + words[1].charAt(0)
                : path.length() > 1 ? path.substring(0, 2) : path;
        initials = initials.substring(0, 1).toUpperCase() + initials.substring(1);
        text(new Font(), initials, x + 8 - 6 * initials.length() / 2, y + 2, 0xFFFFFFFF, true, false);
    }

    /** The stack count at the bottom right, when it is not 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    /** Queued until {@link #flush()}; placed right of and above the mouse, flipped or clamped to stay on screen. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<Component> texts = List.copyOf(lines);
        if (texts.isEmpty()) return;
        overlays.add(() -> {
            int w = texts.stream().mapToInt(t -> font.width(t.getString())).max().orElse(0);
            int h = 8 + (texts.size() - 1) * 10 + (texts.size() > 1 ? 2 : 0);
            int x = mouseX + 12 + w + 4 > guiWidth() ? Math.max(4, mouseX - 16 - w) : mouseX + 12;
            int y = Math.max(4, Math.min(mouseY - 12, guiHeight() - h - 4));
            fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
            renderOutline(x - 3, y - 3, w + 6, h + 6, 0xFF5000A0);
            for (int i = 0; i < texts.size(); i++) {
                drawString(font, texts.get(i), x, y + i * 10 + (i > 0 ? 2 : 0), 0xFFFFFFFF, true);
            }
        });
    }

    /** Internal: draws the queued tooltips and releases the AWT graphics. */
    public void flush() {
        overlays.forEach(Runnable::run);
        overlays.clear();
        g.dispose();
    }
}
