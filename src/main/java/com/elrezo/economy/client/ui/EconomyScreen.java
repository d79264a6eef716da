package com.elrezo.economy.client.ui;

import com.elrezo.economy.compat.CompatScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Base class for economy GUI screens, providing consistent theming,
 * drawing helpers, and hit-testing utilities.
 */
public abstract class EconomyScreen extends CompatScreen {

    protected EconomyScreen(Component title) {
        super(title);
    }

    /** Draws a bordered box with a background fill and accent outline. */
    protected void drawBox(GuiGraphics graphics, int x, int y, int w, int h, int fill, int border) {
        // Later fills paint over earlier ones. The second fill is inset one pixel, so a one-pixel
        // rim of the first colour stays visible around the fill colour.
        graphics.fill(x, y, x + w, y + h, -14019062);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        outline(graphics, x, y, w, h, border);
    }

    /** Draws a centered button with hover/disabled state. */
    protected void drawButton(GuiGraphics graphics, int x, int y, int w, int h,
            String label, boolean enabled, boolean hovered, int fill, int hoverFill) {
        int bg = enabled ? (hovered ? hoverFill : fill) : -12897236;
        int textColor = enabled ? -5691 : -6516606;
        drawBox(graphics, x, y, w, h, bg, enabled ? -2706566 : -10726840);
        // Centres text assuming glyphs about 8 px tall, then nudges it down one pixel; for
        // example, h = 20 puts the text at y + 7.
        graphics.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2 + 1, textColor);
    }

    /** Draws a standard dark panel frame with a drop shadow. */
    protected void renderPanelFrame(GuiGraphics graphics, int leftPos, int topPos, int panelWidth, int panelHeight) {
        // The shadow is drawn first and offset 4 right and 5 down, so the panel fills drawn
        // afterwards hide all of it except the strips past the right and bottom edges.
        graphics.fill(leftPos + 4, topPos + 5, leftPos + panelWidth + 4, topPos + panelHeight + 5, 0xAA000000);
        graphics.fill(leftPos, topPos, leftPos + panelWidth, topPos + panelHeight, -14019062);
        // Each later fill is inset further (2, then 4 px), leaving bands of the earlier colours as
        // a layered border.
        graphics.fill(leftPos + 2, topPos + 2, leftPos + panelWidth - 2, topPos + panelHeight - 2, -9812444);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + panelWidth - 4, topPos + panelHeight - 4, 0xF03A2110);
        outline(graphics, leftPos + 1, topPos + 1, panelWidth - 2, panelHeight - 2, -2706566);
        outline(graphics, leftPos + 6, topPos + 6, panelWidth - 12, panelHeight - 12, 0x806B4522);
    }

    /** Renders a bold centered panel title. */
    protected void renderPanelTitle(GuiGraphics graphics, int leftPos, int panelWidth, int titleY, String title) {
        graphics.drawCenteredString(font, Component.literal(title).withStyle(ChatFormatting.BOLD),
                leftPos + panelWidth / 2, titleY, -13246);
    }

    /** Renders both the frame and title in one call. */
    protected void renderPanel(GuiGraphics graphics, int leftPos, int topPos, int panelWidth, int panelHeight,
            int titleY, String title) {
        renderPanelFrame(graphics, leftPos, topPos, panelWidth, panelHeight);
        renderPanelTitle(graphics, leftPos, panelWidth, titleY, title);
    }

    /** Hit-test: returns true if the mouse coordinates are within the rect bounds. */
    protected boolean isIn(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so two rects that share an edge never both
        // match one point.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Truncates a string to fit within maxWidth pixels, appending "...". */
    protected String truncate(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // Leaves room for the ellipsis before cutting. When maxWidth is narrower than "...", the
        // cut width clamps to 0 and the result can still be wider than maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }
}
