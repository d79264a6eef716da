/*
 * Runs a client-side screen for configuring a shop block. It reads a server snapshot of categories
 * and entries. It filters those entries by the current buy/sell mode, the chosen category and the
 * search text into a four-column scrolling card grid. When a card's SELECT button is clicked or
 * the mode is toggled, it sends a select-item payload through the supplied consumer. Layout
 * rectangles are computed in init from the screen size and reused by render, tooltips and click
 * handling, so drawing and hit tests line up. A modal category picker, while open, replaces the
 * normal view and takes every click, scroll, key and typed character.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps the layout rectangles, selection state and picker scroll between frames. Any change to
 * mode, category, search text or payload must be followed by rebuildGrid so filteredItems matches
 * the state.
 */
public class ShopBlockConfigScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 416;
    private static final int IDEAL_PANEL_HEIGHT = 276;

    /**
     * Four 92-wide cards with 6-pixel gaps span 4*92+3*6 = 386 pixels from GRID_START_X 14, ending
     * at 400. That leaves room for the 5-wide scrollbar at PANEL_WIDTH - 11 = 405 inside the
     * 416-wide panel.
     */
    private static final int CARD_WIDTH = 92;
    private static final int CARD_HEIGHT = 44;
    private static final int CARDS_PER_ROW = 4;
    private static final int CARD_GAP_X = 6;
    private static final int CARD_GAP_Y = 6;

    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;

    private static final int GRID_START_X = 14;
    private static final int GRID_START_Y = 66;

    /**
     * These exact lowercase strings are stored in selectedMode and sent in every select payload;
     * normalizeMode maps incoming modes onto them.
     */
    private static final String MODE_BUY = "buy";
    private static final String MODE_SELL = "sell";

    /**
     * Receives every outgoing selection: card selections carry ids, and mode toggles carry empty
     * ids.
     */
    private final Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender;

    private ShopPackets.ShopBlockConfigSnapshotPayload payload;
    private ShopSnapshot snapshot;
    private List<ShopCategory> categories;
    private String selectedCategoryId;
    private String selectedItemId;
    private String ownerName;
    /**
     * Starts as sell, and applyPayload overwrites it at once; any mode other than buy also ends up
     * as sell.
     */
    private String selectedMode = MODE_SELL;
    /**
     * True only for block tier 2 and above; when false the mode button has zero width and is
     * neither drawn nor clickable.
     */
    private boolean supportsModeSelection;

    /**
     * Index into categories, where -1 means All Categories. It is kept by position, not by id,
     * across snapshot updates, and is only reset when it falls past the end of the new list.
     */
    private int selectedCategoryIndex = -1;
    private final GridScroller scroller = new GridScroller();
    /**
     * Holds the lowercased, trimmed query so it survives init being rerun on resize.
     */
    private String searchText = "";
    private EditBox searchField;
    /**
     * Pairs each matching entry with its category, in snapshot order, and is cleared and refilled
     * by rebuildGrid.
     */
    private final List<VisibleItem> filteredItems = new ArrayList<>();

    private int leftPos;
    private int topPos;
    private int panelH;

    /**
     * Number of card rows that fit in the panel; it drives paging, the scrollbar and the
     * empty-state position.
     */
    private int visibleRows;

    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;

    private int modeX;
    private int modeY;
    private int modeW;
    private int modeH;

    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;

    private int scrollTrackX;
    private int scrollTrackY;
    private int scrollTrackH;

    private boolean categoryPickerOpen;
    /**
     * Index of the first picker row shown; it persists between openings and is clamped before
     * every use.
     */
    private int categoryPickerFirstRow;

    public ShopBlockConfigScreen(ShopPackets.ShopBlockConfigSnapshotPayload payload,
                                 Consumer<ShopPackets.ShopBlockSelectItemPayload> selectSender) {
        // getTitle is static because super must be called before any field is set, so the title
        // comes straight from the payload.
        super(Component.literal(getTitle(payload)));
        this.selectSender = selectSender;
        applyPayload(payload);
    }

    /**
     * Unlike construction, an update arrives after init has run, so the grid is rebuilt here;
     * search text and category index carry over.
     */
    public void updateSnapshot(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        applyPayload(payload);
        rebuildGrid();
    }

    private void applyPayload(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        this.payload = payload;
        this.snapshot = payload.snapshot();
        // Copied into a new list so the screen's list does not share identity with the snapshot's
        // own collection.
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.selectedCategoryId = payload.selectedCategoryId();
        this.selectedItemId = payload.selectedItemId();
        // Falls back to "Unknown" when the owner name is null or only whitespace.
        this.ownerName = payload.ownerName() != null && !payload.ownerName().isBlank() ? payload.ownerName() : "Unknown";
        this.supportsModeSelection = payload.blockTier() >= 2;
        this.selectedMode = normalizeMode(payload.mode());
        // Guards against a snapshot with fewer categories than before; without this,
        // getCategoryLabel and the picker would index past the end.
        if (selectedCategoryIndex >= categories.size()) {
            selectedCategoryIndex = -1;
        }
    }

    @Override
    protected void init() {
        super.init();
        // Centres the fixed-width panel horizontally; every other rectangle is offset from leftPos
        // and topPos.
        leftPos = (width - PANEL_WIDTH) / 2;
        // Caps the height so a short window keeps at least a 4-pixel margin above and below.
        panelH = Math.min(IDEAL_PANEL_HEIGHT, height - 8);
        topPos = (height - panelH) / 2;

        modeX = leftPos + 14;
        modeY = topPos + 38;
        modeW = supportsModeSelection ? 58 : 0;
        modeH = 22;

        // The category button shifts right by the mode button's 58 width plus an 8-pixel gap when
        // mode selection exists: 14 + 58 + 8 = 80.
        categoryX = supportsModeSelection ? leftPos + 80 : leftPos + 14;
        categoryY = topPos + 38;
        categoryW = 104;
        categoryH = 22;

        searchX = categoryX + categoryW + 8;
        searchY = topPos + 38;
        // The search box fills to 14 pixels from the right edge. With the mode button, searchX is
        // leftPos + 192 and searchW is 416 - 14 - 192 = 210. Without it, searchX is leftPos + 126
        // and searchW is 276.
        searchW = leftPos + PANEL_WIDTH - 14 - searchX;
        searchH = 22;

        // Adding one gap back counts the last row, which needs no trailing gap. For panelH 276
        // this gives (276 - 66 - 16 + 6) / 50 = 4 rows; Math.max keeps at least one row on tiny
        // windows.
        visibleRows = Math.max(1, (panelH - GRID_START_Y - 16 + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));
        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // The track spans the visible rows minus the final gap: 4 * 50 - 6 = 194 for the
        // full-height panel.
        scrollTrackH = visibleRows * (CARD_HEIGHT + CARD_GAP_Y) - CARD_GAP_Y;

        // The edit box sits 8 pixels inside the box drawn by renderTopBar and is unbordered, so
        // that drawn box is its visible frame.
        searchField = new EditBox(font, searchX + 8, searchY + 7, searchW - 16, 12,
                Component.translatable("screen.migueleconomy.search"));
        searchField.setBordered(false);
        searchField.setTextColor(0xFFFFE9C5);
        searchField.setTextColorUneditable(0xFF9C9082);
        searchField.setMaxLength(50);
        // init runs again on every resize, so the kept search text is put back. setValue runs
        // before setResponder so restoring it does not call onSearchChanged or reset the scroll.
        searchField.setValue(searchText);
        searchField.setResponder(this::onSearchChanged);
        addRenderableWidget(searchField);

        // Rebuilt after layout because visibleRows may have changed with the window size, and the
        // scroller must be clamped against it.
        rebuildGrid();
    }

    /**
     * Lowercases and trims the query so matching ignores case and surrounding spaces. It jumps
     * back to the top because the old scroll row may not exist in the new result.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase().trim();
        scroller.reset();
        rebuildGrid();
    }

    /**
     * With -1 every category is scanned in snapshot order, so an item appears once per category
     * that contains it. Any other out-of-range index leaves the grid empty. The scroller is then
     * clamped to the new row count.
     */
    private void rebuildGrid() {
        filteredItems.clear();
        if (selectedCategoryIndex < 0) {
            for (ShopCategory category : categories) {
                addFilteredItems(category);
            }
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }
        scroller.clamp(getTotalRows(), visibleRows);
    }

    private int getTotalRows() {
        // Rounds up, so 9 items need (9 + 3) / 4 = 3 rows and 0 items need 0 rows.
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    private int cardX(int col) {
        return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X);
    }

    /**
     * screenRow counts from the first visible row, not from the top of filteredItems.
     */
    private int cardY(int screenRow) {
        return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y);
    }

    /**
     * Entries are first limited to those the current mode allows. A non-empty query must then
     * appear as a substring of the lowercased display name or item id.
     */
    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
            if (!isEntrySelectable(entry)) {
                continue;
            }
            if (!searchText.isEmpty()
                    && !entry.getDisplayName().toLowerCase().contains(searchText)
                    && !entry.getItemId().toLowerCase().contains(searchText)) {
                continue;
            }
            filteredItems.add(new VisibleItem(category, entry));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The picker overlay replaces the panel entirely, so nothing underneath is drawn or
        // hoverable while it is open.
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        if (categoryPickerOpen) {
            renderCategoryPickerOverlay(graphics, mouseX, mouseY);
            return;
        }

        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderCards(graphics, mouseX, mouseY);
        renderGridScrollbar(graphics);
        renderGridFooter(graphics);
        searchField.render(graphics, mouseX, mouseY, partialTick);
        // The placeholder is drawn where the edit box text starts, only while the box is empty and
        // unfocused.
        if (searchField.getValue().isEmpty() && !searchField.isFocused()) {
            graphics.drawString(font, "Search item or id...", searchX + 8, searchY + 7, 0xFF8D765D, false);
        }
        // Tooltips are drawn last so they appear above the cards and the search field.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(GuiGraphics graphics) {
        renderPanelFrame(graphics, leftPos, topPos, PANEL_WIDTH, panelH);
        graphics.drawCenteredString(font, Component.literal(getTitle(payload)).withStyle(ChatFormatting.BOLD),
                leftPos + PANEL_WIDTH / 2, topPos + 10, 0xFFFFCC42);
        // Truncated to the panel width minus the 14-pixel margins on each side.
        graphics.drawCenteredString(font, truncate("Owner: " + ownerName, PANEL_WIDTH - 28),
                leftPos + PANEL_WIDTH / 2, topPos + 23, 0xFFC9A77A);
    }

    private void renderTopBar(GuiGraphics graphics, int mouseX, int mouseY) {
        if (supportsModeSelection) {
            // Buy mode draws the button in blue tones and sell mode in brown, matching the
            // category button.
            drawButton(graphics, modeX, modeY, modeW, modeH, getModeLabel(), true,
                    isIn(mouseX, mouseY, modeX, modeY, modeW, modeH),
                    isBuyMode() ? 0xFF2D5575 : 0xFF5C4226,
                    isBuyMode() ? 0xFF386A92 : 0xFF7A5831);
        }
        drawButton(graphics, categoryX, categoryY, categoryW, categoryH, getCategoryLabel(), true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH), 0xFF5C4226, 0xFF7A5831);
        drawBox(graphics, searchX, searchY, searchW, searchH, 0xF0482C15, 0xFFD6B37A);
    }

    /**
     * When nothing matches, a two-line message is centred vertically in the grid track instead of
     * drawing cards.
     */
    private void renderCards(GuiGraphics graphics, int mouseX, int mouseY) {
        if (filteredItems.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + GRID_START_Y + scrollTrackH / 2;
            graphics.drawCenteredString(font, "No " + getModeAdjective() + " items found",
                    centerX, centerY, 0xFFFFCC42);
            graphics.drawCenteredString(font, "Try another search or category",
                    centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        // Only the page starting at the scroller's first row is drawn. With firstRow 2, 4 visible
        // rows and 21 items, start is 8 and end is min(24, 21) = 21, so 13 cards are drawn and the
        // last row holds one.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; ++i) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(i), mouseX, mouseY);
        }
    }

    private void renderCard(GuiGraphics graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // A card counts as selected only when both its category id and item id match the current
        // selection.
        boolean selected = isSelected(visible);

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT,
                hovered ? 0xFF674523 : 0xFF57361C,
                selected ? 0xFFFFCC42 : 0xFFD6B37A);
        // The 18x18 slot is drawn one pixel wider than the 16-pixel item on each side, so the item
        // is placed at +5.
        graphics.fill(x + 4, y + 4, x + 22, y + 22, 0xFF3A2312);
        outline(graphics, x + 4, y + 4, 18, 18, 0xFF8D6538);

        ItemStack stack = entry.displayStack();
        graphics.renderItem(stack, x + 5, y + 5);
        graphics.renderItemDecorations(font, stack, x + 5, y + 5);

        graphics.drawString(font, truncate(entry.getDisplayName(), 62),
                x + 26, y + 5, 0xFFFFE9C5, true);
        graphics.drawString(font, "Batch: " + entry.getQuantity(),
                x + 26, y + 15, 0xFFC9A77A, false);

        // This button rectangle (x+6, y+28, 80x12) must match the hit test in handleMouseClicked.
        // A selected card draws it disabled with the SELECTED label.
        int buttonY = y + 28;
        drawButton(graphics, x + 6, buttonY, 80, 12, selected ? "SELECTED" : "SELECT", !selected,
                isIn(mouseX, mouseY, x + 6, buttonY, 80, 12), 0xFF2E6E2C, 0xFF3D9538);
    }

    private void renderGridScrollbar(GuiGraphics graphics) {
        // The track width 5 and the row counts must match the values passed to handleTrackClick so
        // clicks land where the bar is drawn.
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows, 0xFF3A2312, 0xFFD6B37A);
    }

    private void renderGridFooter(GuiGraphics graphics) {
        // Counts every filtered item, not just the cards on the current page.
        int count = filteredItems.size();
        String label = count + (count == 1 ? " item" : " items");
        graphics.drawCenteredString(font, label, leftPos + PANEL_WIDTH / 2, topPos + panelH - 13, 0xFFC9A77A);
    }

    private void renderCategoryPickerOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, 0xD8000000);

        // Clamped first because the window or category list may have changed since the last
        // scroll. The modal geometry below is recomputed the same way in handleMouseClicked and
        // getCategoryPickerOptionAt, so all three must stay in step.
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (width - modalW) / 2;
        // Keeps the modal at least 8 pixels from the top even when it is taller than the window.
        int modalY = Math.max(8, (height - modalH) / 2);

        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);
        graphics.drawString(font, "Select Category", modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        int optionCount = getCategoryPickerOptionCount();
        // Option 0 is All Categories and option i is categories[i - 1], so the visible slice
        // starts at firstRow * columns.
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int i = startOption; i < endOption; ++i) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, i, mouseX, mouseY);
        }
        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(GuiGraphics graphics, int x, int y, int optionIndex, int mouseX, int mouseY) {
        // Maps the picker option back to a category index, with option 0 becoming -1 for All
        // Categories.
        int categoryIndex = optionIndex - 1;
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        int fill = selected ? 0xFF7A5831 : hovered ? 0xFF6A4624 : 0xFF4D351A;
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT,
                fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4, selected ? 0xFFFFCC42 : 0xFFC9A77A);
            graphics.drawString(font, truncate("All Categories", 96), x + 25, y + 6,
                    selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
        } else {
            ShopCategory category = categories.get(categoryIndex);
            // The category icon is wrapped in a fresh ItemStack on every frame.
            graphics.renderItem(new ItemStack(category.getIcon()), x + 5, y + 2);
            graphics.drawString(font, truncate(category.getName(), 96), x + 25, y + 6,
                    selected ? 0xFFFFCC42 : 0xFFFFE9C5, true);
        }
    }

    /**
     * Draws a 14x14 two-by-two grid of 6-pixel squares with 2-pixel gaps as the icon for All
     * Categories.
     */
    private void renderAllCategoriesIcon(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 6, y + 6, color);
        graphics.fill(x + 8, y, x + 14, y + 6, color);
        graphics.fill(x, y + 8, x + 6, y + 14, color);
        graphics.fill(x + 8, y + 8, x + 14, y + 14, color);
    }

    /**
     * With 20 categories there are 21 options; in 3 columns that is 7 rows, with 5 visible and
     * maxFirstRow 2. trackH is 5 * 20 + 4 * 5 = 120, and thumbH is 120 * 5 / 7 = 85, leaving 35
     * pixels of travel. At firstRow 1 the thumb sits 35 / 2 = 17 pixels down.
     */
    private void renderCategoryPickerScrollbar(GuiGraphics graphics, int modalX, int modalY, int modalW,
                                               int columns, int visibleRows) {
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        int trackH = visibleRows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP;

        graphics.fill(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, trackY + trackH, 0xFF3A2312);
        // The thumb is at least 12 pixels tall, and the Math.max keeps the divisor non-zero.
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        // When nothing can scroll, the thumb stays at the top rather than dividing by zero.
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.fill(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, thumbY + thumbH, 0xFFD6B37A);
    }

    /**
     * The first match wins: the mode button, then the category button, then a card. Only the card
     * currently under the cursor gets a tooltip.
     */
    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            tooltip(graphics, Component.literal("Switch Buy/Sell mode"), mouseX, mouseY);
            return;
        }
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, Component.literal("Open category picker"), mouseX, mouseY);
            return;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; ++i) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();
            // The tooltip covers the whole card area, not just the SELECT button.
            if (isIn(mouseX, mouseY, cardX, cardY, CARD_WIDTH, CARD_HEIGHT)) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(entry.getDisplayName()).withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Category: " + visible.category().getName()).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Item: " + entry.getItemId()).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Mode: " + getModeDisplayName()).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Batch: " + entry.getQuantity()).withStyle(ChatFormatting.YELLOW));
                componentTooltip(graphics, tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the picker is open, other mouse buttons are swallowed so nothing reaches the
        // widgets behind it.
        if (button != 0) {
            return categoryPickerOpen || super.handleMouseClicked(mouseX, mouseY, button);
        }

        // In the picker, the X button or an option closes it. A click outside the modal also
        // closes it. A click on the modal's empty space is consumed and keeps it open.
        if (categoryPickerOpen) {
            int columns = getCategoryPickerColumns();
            int rows = getCategoryPickerVisibleRows(columns);
            int modalW = getCategoryPickerWidth(columns);
            int modalH = getCategoryPickerHeight(rows);
            int modalX = (width - modalW) / 2;
            int modalY = Math.max(8, (height - modalH) / 2);
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closeCategoryPicker();
                return true;
            }
            int optionIndex = getCategoryPickerOptionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }
            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
                closeCategoryPicker();
            }
            return true;
        }

        // The checks run in a fixed order: mode button, category button, scrollbar track, then
        // card buttons, before anything falls through to the base class.
        if (supportsModeSelection && isIn(mouseX, mouseY, modeX, modeY, modeW, modeH)) {
            toggleMode();
            return true;
        }
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker();
            return true;
        }
        if (scroller.handleTrackClick(mouseX, mouseY, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows)) {
            return true;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; ++i) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            // Only an unselected card's button reacts, so clicking the current selection falls
            // through. The local selection is updated before the payload is sent, so the card
            // shows SELECTED before any server reply.
            if (!isSelected(visible) && isIn(mouseX, mouseY, cardX + 6, cardY + 28, 80, 12)) {
                selectedCategoryId = visible.category().getId();
                selectedItemId = visible.entry().getItemId();
                selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(payload.pos(), selectedCategoryId, selectedItemId, selectedMode));
                return true;
            }
        }

        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (categoryPickerOpen) {
            if (scrollY > 0) {
                scrollCategoryPicker(-1);
            } else if (scrollY < 0) {
                scrollCategoryPicker(1);
            }
            return true;
        }

        if (scrollY > 0) {
            scroller.scrollBy(-1, getTotalRows(), visibleRows);
        } else if (scrollY < 0) {
            scroller.scrollBy(1, getTotalRows(), visibleRows);
        }
        return true;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Every key is consumed while the picker is open. Escape or the inventory key closes only
        // the picker, not the screen.
        if (categoryPickerOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) {
                closeCategoryPicker();
            }
            return true;
        }
        // The inventory key closes the screen only when the search field is unfocused, so that
        // key's letter can still be typed into a search.
        if (isInventoryKey(keyCode, scanCode) && !searchField.isFocused()) {
            onClose();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        // Blocks typed characters so the search field behind the overlay cannot change.
        if (categoryPickerOpen) {
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    /**
     * Switching mode changes which entries are selectable, so the selection is cleared both
     * locally and on the server by sending empty ids with the new mode. The category index is
     * kept.
     */
    private void toggleMode() {
        selectedMode = isBuyMode() ? MODE_SELL : MODE_BUY;
        selectedCategoryId = "";
        selectedItemId = "";
        scroller.reset();
        rebuildGrid();
        selectSender.accept(new ShopPackets.ShopBlockSelectItemPayload(payload.pos(), "", "", selectedMode));
    }

    /**
     * Scrolls the picker so the current category is on screen. It unfocuses the search field so
     * key input no longer targets it.
     */
    private void openCategoryPicker() {
        categoryPickerOpen = true;
        scrollCategoryPickerToSelection();
        if (searchField != null) {
            searchField.setFocused(false);
        }
    }

    private void closeCategoryPicker() {
        categoryPickerOpen = false;
    }

    private void selectCategory(int categoryIndex) {
        // Accepts -1 for All Categories through size - 1; any other index is ignored without
        // changing the grid.
        if (categoryIndex < -1 || categoryIndex >= categories.size()) {
            return;
        }
        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    private String getCategoryLabel() {
        if (selectedCategoryIndex < 0) {
            return "All Categories";
        }
        // Relies on selectedCategoryIndex staying within the list, which applyPayload and
        // selectCategory maintain.
        return categories.get(selectedCategoryIndex).getName();
    }

    private boolean isSelected(VisibleItem visible) {
        // Matching needs both ids, so the same item id listed in two categories is marked selected
        // only under the selected category.
        return visible.category().getId().equals(selectedCategoryId)
                && visible.entry().getItemId().equals(selectedItemId);
    }

    private boolean isEntrySelectable(ShopEntry entry) {
        // Buy mode lists entries that can be bought, and sell mode lists entries that can be sold.
        return isBuyMode() ? entry.isCanBuy() : entry.isCanSell();
    }

    private boolean isBuyMode() {
        return MODE_BUY.equals(selectedMode);
    }

    private String getModeLabel() {
        return isBuyMode() ? "BUY" : "SELL";
    }

    private String getModeDisplayName() {
        return isBuyMode() ? "Buy" : "Sell";
    }

    private String getModeAdjective() {
        return isBuyMode() ? "buyable" : "sellable";
    }

    private String getModeVerbThirdPerson() {
        return isBuyMode() ? "Buys" : "Sells";
    }

    private static String normalizeMode(String mode) {
        // Ignores case, so "BUY" becomes buy; null or any other value becomes sell.
        return MODE_BUY.equalsIgnoreCase(mode) ? MODE_BUY : MODE_SELL;
    }

    private static String getTitle(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        // Any tier of 2 or more is titled Tier 2, and everything below is titled Tier 1.
        return payload.blockTier() >= 2 ? "Tier 2 Shop Block" : "Tier 1 Shop Block";
    }

    private void scrollCategoryPicker(int rows) {
        // May overshoot in either direction; the clamp pulls it back into 0..maxFirstRow.
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    /**
     * Moves the window only as far as needed. With 3 columns and category index 7, option 8 is on
     * row 2; with 2 visible rows starting at 0, firstRow becomes 2 - 2 + 1 = 1.
     */
    private void scrollCategoryPickerToSelection() {
        int columns = getCategoryPickerColumns();
        int selectedOptionIndex = selectedCategoryIndex + 1;
        int selectedRow = selectedOptionIndex / columns;
        int visibleRows = getCategoryPickerVisibleRows(columns);
        if (selectedRow < categoryPickerFirstRow) {
            categoryPickerFirstRow = selectedRow;
        } else if (selectedRow >= categoryPickerFirstRow + visibleRows) {
            categoryPickerFirstRow = selectedRow - visibleRows + 1;
        }
        clampCategoryPickerScroll();
    }

    private void clampCategoryPickerScroll() {
        int maxFirstRow = getCategoryPickerMaxFirstRow(getCategoryPickerColumns());
        categoryPickerFirstRow = Math.max(0, Math.min(categoryPickerFirstRow, maxFirstRow));
    }

    private int getCategoryPickerOptionCount() {
        // One more than the category count, for the All Categories option.
        return categories.size() + 1;
    }

    /**
     * Fits up to 3 columns into the window width less 32, but never more columns than options. A
     * width of 427 gives (395 + 5) / 131 = 3, and a single category gives 2 options and so 2
     * columns.
     */
    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        int availableWidth = width - 32;
        int maxColumns = Math.max(1, Math.min(3, (availableWidth + CATEGORY_PICKER_OPTION_GAP)
                / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    private int getCategoryPickerRows(int columns) {
        // Rounds up, so 21 options in 3 columns fill 7 rows.
        return (int) Math.ceil((double) getCategoryPickerOptionCount() / columns);
    }

    /**
     * Limited by the total rows, by the cap of 5 and by the window height less margins, header and
     * padding. A height of 240 leaves 180, fitting (180 + 5) / 25 = 7 rows, so 5 are shown.
     */
    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        int availableHeight = height - 16 - CATEGORY_PICKER_HEADER_HEIGHT - CATEGORY_PICKER_PADDING;
        int maxRowsByHeight = Math.max(1, (availableHeight + CATEGORY_PICKER_OPTION_GAP)
                / (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP));
        return Math.min(totalRows, Math.min(CATEGORY_PICKER_MAX_VISIBLE_ROWS, maxRowsByHeight));
    }

    private boolean isCategoryPickerScrollable(int columns) {
        return getCategoryPickerRows(columns) > getCategoryPickerVisibleRows(columns);
    }

    private int getCategoryPickerMaxFirstRow(int columns) {
        return Math.max(0, getCategoryPickerRows(columns) - getCategoryPickerVisibleRows(columns));
    }

    /**
     * Space for the scrollbar is added only when rows overflow. Three columns without scrolling
     * give 24 + 378 + 10 = 412.
     */
    private int getCategoryPickerWidth(int columns) {
        return CATEGORY_PICKER_PADDING * 2
                + columns * CATEGORY_PICKER_OPTION_WIDTH
                + Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP
                + (isCategoryPickerScrollable(columns)
                ? CATEGORY_PICKER_SCROLLBAR_GAP + CATEGORY_PICKER_SCROLLBAR_WIDTH
                : 0);
    }

    private int getCategoryPickerHeight(int rows) {
        // Five rows give 32 + 100 + 20 + 12 = 164.
        return CATEGORY_PICKER_HEADER_HEIGHT
                + rows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP
                + CATEGORY_PICKER_PADDING;
    }

    /**
     * Repeats the overlay's geometry to map a point to a visible option index, returning -1 when
     * no option is hit.
     */
    private int getCategoryPickerOptionAt(double mouseX, double mouseY) {
        clampCategoryPickerScroll();
        int columns = getCategoryPickerColumns();
        int rows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(rows);
        int modalX = (width - modalW) / 2;
        int modalY = Math.max(8, (height - modalH) / 2);
        int optionCount = getCategoryPickerOptionCount();
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + rows * columns);
        for (int i = startOption; i < endOption; ++i) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING
                    + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT
                    + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            if (isIn(mouseX, mouseY, optionX, optionY, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }

    /**
     * Keeps the category an entry was found in, which supplies its id for selection and its name
     * for the tooltip.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {
    }
}
