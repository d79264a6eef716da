package com.elrezo.economy.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Reusable scroll controller for grid-based list screens.
 * Tracks scroll position and handles clamping, rendering the scrollbar,
 * and processing click-based paging.
 */
public class GridScroller {

    /**
     * Index of the top visible row; clamp keeps it within 0 to max(0, totalRows - visibleRows).
     */
    private int firstRow;

    public int firstRow() { return firstRow; }

    public void reset() { this.firstRow = 0; }

    /** Clamps the scroll position after the total row count changes. */
    public void clamp(int totalRows, int visibleRows) {
        // For example, 25 rows with 10 visible gives a maximum of 15; if all rows fit, the maximum
        // is 0.
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        this.firstRow = Math.max(0, Math.min(this.firstRow, maxFirstRow));
    }

    /** Adjusts the scroll by the given number of rows and clamps. Positive = down, negative = up. */
    public void scrollBy(int rows, int totalRows, int visibleRows) {
        this.firstRow += rows;
        clamp(totalRows, visibleRows);
    }

    /** Returns true when the total rows exceed the visible area (scroll is needed). */
    public boolean isScrollable(int totalRows, int visibleRows) {
        return totalRows > visibleRows;
    }

    /** Renders the scrollbar visual: a track and a thumb. */
    public void renderScrollbar(GuiGraphics graphics, int x, int y, int width, int trackH,
            int totalRows, int visibleRows, int trackColor, int thumbColor) {
        if (!isScrollable(totalRows, visibleRows)) return;

        graphics.fill(x, y, x + width, y + trackH, trackColor);
        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        // Thumb height is proportional to the visible share but at least 12 px; for example, a 100
        // px track showing 10 of 40 rows gives 25. Math.max(1, ...) avoids dividing by zero.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // Maps firstRow linearly onto the thumb's travel, using integer division. The zero check
        // guards the division.
        int thumbY = y + (maxFirstRow == 0 ? 0 : firstRow * thumbTravel / maxFirstRow);
        graphics.fill(x, thumbY, x + width, thumbY + thumbH, thumbColor);
    }

    /** Processes a mouse click on the scroll track. Scrolls one page up or down depending on click position. */
    public boolean handleTrackClick(double mouseX, double mouseY, int x, int y, int width, int trackH,
            int totalRows, int visibleRows) {
        if (!isScrollable(totalRows, visibleRows)) return false;
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + trackH) return false;

        int maxFirstRow = Math.max(0, totalRows - visibleRows);
        // Must match the geometry in renderScrollbar exactly, or clicks will not line up with the
        // drawn thumb.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = y + (maxFirstRow == 0 ? 0 : firstRow * thumbTravel / maxFirstRow);
        // A click above the thumb pages up and one below pages down. A click on the thumb itself
        // does not scroll but is still consumed.
        if (mouseY < thumbY) {
            scrollBy(-visibleRows, totalRows, visibleRows);
        } else if (mouseY >= thumbY + thumbH) {
            scrollBy(visibleRows, totalRows, visibleRows);
        }
        return true;
    }
}
