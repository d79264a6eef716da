/*
 * A client shop screen built from a server snapshot. It shows the shop as a scrollable grid of
 * item cards, four per row, filtered by the chosen category and by search text. Buy, sell and
 * price-history requests go out through the two consumers given to the constructor. Three overlays
 * share the screen: a quantity box, a price-history chart and a category picker. The render and
 * input handlers always check the quantity box first, and each open overlay returns early, so at
 * most one layer is drawn or takes a click. init derives all geometry from the window size, and
 * rebuildGrid recomputes the visible entries after any change to the snapshot, category or search.
 */
package com.elrezo.economy.client.shop;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopSnapshot;
import com.elrezo.economy.shop.ShopTransactionService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
 * Builds on EconomyScreen, whose drawBox, drawButton, outline, isIn, truncate, tooltip helpers and
 * handle* input hooks it uses; each hook here intercepts input for an open overlay before
 * deferring to the superclass.
 */
public class ShopScreen extends EconomyScreen {
    /**
     * The width is fixed. The height starts from IDEAL_PANEL_HEIGHT and is reduced in init when
     * the window is too short.
     */
    private static final int PANEL_WIDTH  = 416;
    private static final int IDEAL_PANEL_HEIGHT = 286;

    /**
     * Four 92-pixel cards plus three 6-pixel gaps span 386 pixels. Starting 14 pixels into the
     * panel, the grid ends at 400, which leaves room for the 5-pixel scrollbar track placed 11
     * pixels from the 416-pixel panel edge.
     */
    private static final int CARD_WIDTH      = 92;
    private static final int CARD_HEIGHT     = 48;
    private static final int CARDS_PER_ROW   = 4;
    private static final int CARD_GAP_X      = 6;
    private static final int CARD_GAP_Y      = 6;

    /**
     * Both renderCategoryPickerOverlay and getCategoryPickerOptionAt lay out options from these
     * constants, so changing one moves the drawing and the hit testing together.
     */
    private static final int CATEGORY_PICKER_OPTION_WIDTH = 126;
    private static final int CATEGORY_PICKER_OPTION_HEIGHT = 20;
    private static final int CATEGORY_PICKER_OPTION_GAP = 5;
    private static final int CATEGORY_PICKER_PADDING = 12;
    private static final int CATEGORY_PICKER_HEADER_HEIGHT = 32;
    private static final int CATEGORY_PICKER_MAX_VISIBLE_ROWS = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_WIDTH = 5;
    private static final int CATEGORY_PICKER_SCROLLBAR_GAP = 6;
    /**
     * The quantity field's position in init and in openQuantityModal is derived from this size,
     * centred horizontally and kept at least 8 pixels from the top.
     */
    private static final int QUANTITY_MODAL_WIDTH = 286;
    private static final int QUANTITY_MODAL_HEIGHT = 184;
    /**
     * The digit count of this limit also sets the quantity field's maximum length, and
     * canSubmitQuantity rejects any trade count above it.
     */
    private static final int MAX_BULK_TRADES = ShopTransactionService.MAX_TRADES;

    /**
     * These offsets are relative to leftPos/topPos. The top bar occupies topPos+30 to topPos+52,
     * so a grid starting at 60 sits just below it.
     */
    private static final int GRID_START_X = 14;
    private static final int GRID_START_Y = 60;
    /**
     * Packed colour ints passed directly to fill and draw calls; GOLD and GRAPH_LINE hold the same
     * value.
     */
    private static final int GRAPH_BG = -12637674;
    private static final int GRAPH_HOVER_BG = -10863587;
    private static final int GRAPH_LINE = -13246;
    private static final int CHART_GRID = 1429873426;
    private static final int GOLD = -13246;
    private static final int CHART_SELL = -33949;
    /**
     * Only hours and minutes in the system default zone are shown, so a history spanning more than
     * a day gives axis labels without the date.
     */
    private static final DateTimeFormatter CHART_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Replaced by updateSnapshot. Balance, currency symbol, money style and categories are all
     * read from the current snapshot at draw or click time.
     */
    private ShopSnapshot snapshot;
    /**
     * A mutable copy that updateSnapshot refills in place; selectedCategoryIndex and the picker's
     * option indices are positions in this list.
     */
    private final List<ShopCategory> categories;
    private final Consumer<ShopPackets.ShopActionPayload> actionSender;
    private final Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender;

    /**
     * -1 means every category; otherwise it is an index into categories. The picker shows this as
     * option index selectedCategoryIndex + 1.
     */
    private int selectedCategoryIndex = -1;

    /**
     * Tracks the first visible grid row; it is reset on search or category change and re-clamped
     * whenever the grid is rebuilt.
     */
    private final GridScroller scroller = new GridScroller();

    /**
     * Stored lower-cased and trimmed, and kept outside the EditBox so it survives init re-creating
     * the field on resize.
     */
    private String searchText = "";
    private EditBox searchField;

    /**
     * Entries that match the current category and search, in category order. The entry at index i
     * belongs to absolute grid row i / 4 and column i % 4.
     */
    private List<VisibleItem> filteredItems = new ArrayList<>();

    /**
     * All the layout fields below are assigned in init and shared by render, tooltip and click
     * code, so they must be recomputed whenever the window size changes.
     */
    private int leftPos, topPos;
    private int panelH;
    private int visibleRows;

    private int categoryX, categoryY, categoryW, categoryH;
    private int searchX, searchY, searchW, searchH;
    private int balanceX, balanceW;
    private int scrollTrackX, scrollTrackY, scrollTrackH;
    private boolean categoryPickerOpen;
    /**
     * The first picker row on screen. clampCategoryPickerScroll keeps it between 0 and the row
     * count minus the visible rows.
     */
    private int categoryPickerFirstRow;
    /**
     * NONE means the quantity box is closed. quantityModalItem and quantityField are non-null only
     * while it is open.
     */
    private QuantityMode quantityMode = QuantityMode.NONE;
    private VisibleItem quantityModalItem;
    private EditBox quantityField;
    /**
     * The error text from the last failed submit, shown in place of the usual note. It is cleared
     * whenever the box opens or closes.
     */
    private String quantityModalStatus = "";
    /**
     * Price-history overlay state. The ids identify which response updatePriceHistory will accept,
     * and loading stays true until a matching response arrives.
     */
    private boolean priceHistoryOpen;
    private boolean priceHistoryLoading;
    private String priceHistoryCategoryId = "";
    private String priceHistoryItemId = "";
    private String priceHistoryTitle = "";
    private boolean priceHistoryCanBuy;
    private boolean priceHistoryCanSell;
    private long priceHistoryCurrentBuyPrice;
    private long priceHistoryCurrentSellPrice;
    private List<ShopPriceService.PriceHistorySample> priceHistorySamples = List.of();

    private enum QuantityMode {
        NONE,
        BUY,
        SELL
    }

    /**
     * Takes a copy of the snapshot's categories so later refreshes can replace the list contents
     * without touching the snapshot.
     */
    public ShopScreen(ShopSnapshot snapshot,
                      Consumer<ShopPackets.ShopActionPayload> actionSender,
                      Consumer<ShopPackets.PriceHistoryRequestPayload> priceHistoryRequestSender) {
        super(Component.translatable("screen.migueleconomy.shop"));
        this.snapshot = snapshot;
        this.categories = new ArrayList<>(snapshot.getCategories());
        this.actionSender = actionSender;
        this.priceHistoryRequestSender = priceHistoryRequestSender;
    }

    /**
     * Keeps the selected category by position rather than by id, falling back to All only when
     * that position no longer exists. The grid scroll is not reset; rebuildGrid clamps it to the
     * new row count instead.
     */
    public void updateSnapshot(ShopSnapshot snapshot) {
        this.snapshot = snapshot;
        this.categories.clear();
        this.categories.addAll(snapshot.getCategories());
        if (selectedCategoryIndex >= categories.size()) {
            selectedCategoryIndex = -1;
        }
        rebuildGrid();
    }

    @Override
    protected void init() {
        super.init();

        // The panel is centred, and its height is capped at the window height minus 8. For
        // example, a 240-pixel window gives panelH 232 and topPos 4.
        leftPos  = (this.width  - PANEL_WIDTH) / 2;
        panelH   = Math.min(IDEAL_PANEL_HEIGHT, this.height - 8);
        topPos   = (this.height - panelH) / 2;

        categoryX = leftPos + 14;
        categoryY = topPos + 30;
        categoryW = 96;
        categoryH = 22;

        // The balance box is right-aligned 14 pixels from the panel edge. With balanceW 80 it
        // starts at leftPos+322, so the search box fills 118 to 314: searchW = 322 - 8 - 118 =
        // 196.
        balanceW = 80;
        balanceX = leftPos + PANEL_WIDTH - 14 - balanceW;

        searchX = leftPos + 118;
        searchY = topPos + 30;
        searchW = balanceX - 8 - searchX;
        searchH = 22;

        // Adding one gap back means the last row needs no trailing gap. At full height, (286 - 60
        // - 16 + 6) / 54 = 4 rows; at panelH 232, 162 / 54 = 3. A very short window still gets one
        // row.
        visibleRows = Math.max(1, (panelH - GRID_START_Y - 16 + CARD_GAP_Y) / (CARD_HEIGHT + CARD_GAP_Y));

        scrollTrackX = leftPos + PANEL_WIDTH - 11;
        scrollTrackY = topPos + GRID_START_Y;
        // The track covers exactly the visible rows without the final gap; with 4 rows that is 4 ×
        // 54 - 6 = 210 pixels.
        scrollTrackH = visibleRows * (CARD_HEIGHT + CARD_GAP_Y) - CARD_GAP_Y;

        // The borderless field is inset 8 pixels into the search box drawn by renderTopBar, so it
        // appears to sit inside that box.
        searchField = new EditBox(font, searchX + 8, searchY + 7, searchW - 16, 12,
                Component.translatable("screen.migueleconomy.search"));
        searchField.setBordered(false);
        searchField.setTextColor(-5691);
        searchField.setTextColorUneditable(-6516606);
        searchField.setMaxLength(50);
        // init runs again on every resize, so the kept search text is put back. setValue runs
        // before setResponder so restoring it does not call onSearchChanged or reset the scroll.
        searchField.setValue(searchText);
        searchField.setResponder(this::onSearchChanged);
        addRenderableWidget(searchField);
        // The quantity box is recentred on a resize, so an open box's field moves with it.
        if (quantityField != null) {
            quantityField.setPosition((width - QUANTITY_MODAL_WIDTH) / 2 + 78, Math.max(8, (height - QUANTITY_MODAL_HEIGHT) / 2) + 96);
        }

        // Re-run because visibleRows may have changed, and the scroller must be clamped against
        // the new window size.
        rebuildGrid();
    }

    /**
     * Resets the scroll so new results start from the top, then refilters using the normalised
     * text.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase().trim();
        scroller.reset();
        rebuildGrid();
    }

    /**
     * Scrolls the picker so the current choice is visible, and drops search focus so typing while
     * the picker is open does not reach the search box.
     */
    private void openCategoryPicker() {
        categoryPickerOpen = true;
        scrollCategoryPickerToSelection();
        if (searchField != null) searchField.setFocused(false);
    }

    private void closeCategoryPicker() {
        categoryPickerOpen = false;
    }

    /**
     * Accepts -1 (All) through categories.size() - 1 and ignores anything else; changing the
     * category returns the grid to its first row.
     */
    private void selectCategory(int categoryIndex) {
        if (categoryIndex < -1 || categoryIndex >= categories.size()) return;
        selectedCategoryIndex = categoryIndex;
        scroller.reset();
        rebuildGrid();
    }

    private Component getCategoryLabel() {
        if (selectedCategoryIndex < 0) return Component.literal("All Categories");
        return Component.literal(categories.get(selectedCategoryIndex).getName());
    }

    /**
     * Rebuilt from scratch each time. In All mode, categories are appended in list order. An index
     * past the list end yields an empty grid rather than an exception. The scroller is then
     * clamped against the new total.
     */
    private void rebuildGrid() {
        filteredItems.clear();

        if (selectedCategoryIndex < 0) {
            for (ShopCategory cat : categories) {
                addFilteredItems(cat);
            }
        } else if (selectedCategoryIndex < categories.size()) {
            addFilteredItems(categories.get(selectedCategoryIndex));
        }

        scroller.clamp(getTotalRows(), visibleRows);
    }

    /**
     * Ceiling division by the row width: 9 items give (9 + 3) / 4 = 3 rows, and 0 items give 0.
     */
    private int getTotalRows() {
        return (filteredItems.size() + CARDS_PER_ROW - 1) / CARDS_PER_ROW;
    }

    private int cardX(int col) {
        return leftPos + GRID_START_X + col * (CARD_WIDTH + CARD_GAP_X);
    }

    /**
     * screenRow counts from the top of the visible window, not from the first grid row; callers
     * subtract the scroll offset first.
     */
    private int cardY(int screenRow) {
        return topPos + GRID_START_Y + screenRow * (CARD_HEIGHT + CARD_GAP_Y);
    }

    /**
     * An empty search keeps every entry. Otherwise, a case-insensitive substring match on either
     * the display name or the item id is enough.
     */
    private void addFilteredItems(ShopCategory category) {
        for (ShopEntry entry : category.getItems()) {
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
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);

        if (quantityMode != QuantityMode.NONE) {
            renderQuantityModal(graphics, mouseX, mouseY, partialTick);
            return;
        }

        if (priceHistoryOpen) {
            renderPriceHistoryOverlay(graphics, mouseX, mouseY);
            return;
        }

        if (categoryPickerOpen) {
            renderCategoryPickerOverlay(graphics, mouseX, mouseY);
            return;
        }

        renderPanel(graphics);
        renderTopBar(graphics, mouseX, mouseY);
        renderCards(graphics, mouseX, mouseY);
        renderGridScrollbar(graphics);
        renderGridFooter(graphics);

        // The placeholder is drawn by hand, only while the field is empty and unfocused, at the
        // same offset as the field text.
        searchField.render(graphics, mouseX, mouseY, partialTick);
        if (searchField.getValue().isEmpty() && !searchField.isFocused()) {
            graphics.drawString(font, "Search item or id...", searchX + 8, searchY + 7, -7506339, false);
        }

        // Tooltips come last so they draw over the cards and the top bar.
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(GuiGraphics graphics) {
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 10, "Shop");
    }

    private void renderTopBar(GuiGraphics graphics, int mouseX, int mouseY) {
        drawButton(graphics, categoryX, categoryY, categoryW, categoryH, getCategoryLabel().getString(), true,
                isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH), -10730970, -8759247);
        drawBox(graphics, searchX, searchY, searchW, searchH, -263705579, -2706566);
        drawBox(graphics, balanceX, categoryY, balanceW, categoryH, -11717350, -2509732);

        // The balance is formatted with the snapshot's currency symbol and money style and is
        // truncated to fit inside the box.
        String balance = money(snapshot.getPlayerBalance());
        graphics.drawString(font, truncate(balance, balanceW - 12), balanceX + 6, categoryY + 7, GOLD, true);
    }

    /**
     * When nothing matches, a two-line message is centred vertically in the grid area instead of
     * drawing cards.
     */
    private void renderCards(GuiGraphics graphics, int mouseX, int mouseY) {
        if (filteredItems.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + GRID_START_Y + scrollTrackH / 2;
            graphics.drawCenteredString(font, "No items found", centerX, centerY, GOLD);
            graphics.drawCenteredString(font, "Try a different search or category", centerX, centerY + 12, -3561606);
            return;
        }

        // Only one screen of entries is drawn. With firstRow 2, 4 visible rows and 30 items,
        // indices 8 up to min(24, 30) = 24 are drawn, and local index 0 lands at the top-left
        // slot.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());

        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            renderCard(graphics, cardX(col), cardY(row), filteredItems.get(i), mouseX, mouseY);
        }
    }

    /**
     * The price text colours follow only the entry's buy/sell flags. The BUY/SELL button state
     * also uses balance and ownership through canBuy and canSell, so a price can look available
     * while its button is disabled.
     */
    private void renderCard(GuiGraphics graphics, int x, int y, VisibleItem visible, int mouseX, int mouseY) {
        ShopEntry entry = visible.entry();
        boolean hovered = isIn(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        boolean canBuyNow = canBuy(entry);
        boolean canSellNow = canSell(entry);
        boolean dynamic = entry.isDynamic();

        drawBox(graphics, x, y, CARD_WIDTH, CARD_HEIGHT, hovered ? -10009309 : -11061732, -2706566);

        graphics.fill(x + 4, y + 4, x + 22, y + 22, -12967150);
        outline(graphics, x + 4, y + 4, 18, 18, -7510728);
        ItemStack stack = entry.displayStack();
        graphics.renderItem(stack, x + 5, y + 5);
        graphics.renderItemDecorations(font, stack, x + 5, y + 5);

        // Dynamic entries lose 16 pixels of name width to make room for the graph badge at the
        // card's top-right.
        int nameMaxWidth = 62 - (dynamic ? 16 : 0);
        graphics.drawString(font, truncate(entry.getDisplayName(), nameMaxWidth), x + 26, y + 4, -5691, true);

        if (dynamic) {
            renderGraphBadge(graphics, x + CARD_WIDTH - 16, y + 4, isIn(mouseX, mouseY, x + CARD_WIDTH - 16, y + 4, 12, 12));
        }

        // The owned count is coloured by whether the player holds at least one trade's worth,
        // which is the same threshold canSell uses.
        graphics.drawString(font, "Own " + entry.getOwnedCount(), x + 26, y + 14,
                entry.getOwnedCount() >= entry.getQuantity() ? -9445270 : -3561606, false);

        String buyText = truncate(money(entry.getBuyPrice()), 40);
        graphics.drawString(font, buyText, x + 5, y + 24, entry.isCanBuy() ? -9445270 : -6516606, false);
        String sellText = truncate(money(entry.getSellPrice()), 40);
        // The sell price is right-aligned 5 pixels from the card edge by subtracting its measured
        // width.
        graphics.drawString(font, sellText, x + CARD_WIDTH - 5 - font.width(sellText), y + 24,
            entry.isCanSell() ? CHART_SELL : -6516606, false);

        // The button rectangles here (x+5 and x+48, y+34, 39×12) are repeated in renderTooltips
        // and handleMouseClicked; all three must change together.
        int buttonY = y + 34;
        drawButton(graphics, x + 5, buttonY, 39, 12, "BUY", canBuyNow,
                isIn(mouseX, mouseY, x + 5, buttonY, 39, 12), -13734356, -12741320);
        drawButton(graphics, x + 48, buttonY, 39, 12, "SELL", canSellNow,
                isIn(mouseX, mouseY, x + 48, buttonY, 39, 12), -7718870, -5683659);
    }

    private void renderGridScrollbar(GuiGraphics graphics) {
        scroller.renderScrollbar(graphics, scrollTrackX, scrollTrackY, 5, scrollTrackH,
                getTotalRows(), visibleRows, -12967150, -2706566);
    }

    /**
     * Counts all filtered entries, not just those in view; the singular form is used only for
     * exactly one.
     */
    private void renderGridFooter(GuiGraphics graphics) {
        int count = filteredItems.size();
        String label = count + (count == 1 ? " item" : " items");
        graphics.drawCenteredString(font, label, leftPos + PANEL_WIDTH / 2,
                topPos + panelH - 13, -3561606);
    }

    /**
     * A 12-pixel box with four one-pixel bars of different heights, drawn as a small chart icon.
     */
    private void renderGraphBadge(GuiGraphics graphics, int x, int y, boolean hovered) {
        drawBox(graphics, x, y, 12, 12, hovered ? GRAPH_HOVER_BG : GRAPH_BG, -2509732);
        graphics.fill(x + 3, y + 8, x + 4, y + 10, GRAPH_LINE);
        graphics.fill(x + 5, y + 6, x + 6, y + 10, GRAPH_LINE);
        graphics.fill(x + 7, y + 4, x + 8, y + 10, GRAPH_LINE);
        graphics.fill(x + 9, y + 5, x + 10, y + 10, GRAPH_LINE);
    }

    /**
     * The 260×166 box is centred without a top margin. handleMouseClicked repeats these numbers to
     * find the X button.
     */
    private void renderPriceHistoryOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, -436207616);

        int modalW = 260;
        int modalH = 166;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;

        drawBox(graphics, modalX, modalY, modalW, modalH, -264625904, -2706566);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, -2140453598);

        graphics.drawString(font, truncate(priceHistoryTitle + " Price History", modalW - 54), modalX + 12, modalY + 10, GOLD, true);

        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), -7718870, -5683659);

        // While waiting for the response, only the title and close button are drawn.
        if (priceHistoryLoading) {
            graphics.drawCenteredString(font, "Loading price history...", modalX + modalW / 2, modalY + 76, GOLD);
            return;
        }

        if (priceHistorySamples.isEmpty()) {
            graphics.drawCenteredString(font, "No price history yet", modalX + modalW / 2, modalY + 70, GOLD);
            graphics.drawCenteredString(font, "Trade this item to start tracking", modalX + modalW / 2, modalY + 84, -3561606);
            return;
        }

        // The summary shows only the sides this item allows, using current prices from the entry
        // or from the latest response.
        int summaryY = modalY + 29;
        if (priceHistoryCanBuy) {
            graphics.drawString(font, "Buy " + money(priceHistoryCurrentBuyPrice), modalX + 14, summaryY, GOLD, false);
        }
        if (priceHistoryCanSell) {
            graphics.drawString(font, "Sell " + money(priceHistoryCurrentSellPrice), modalX + 96, summaryY, CHART_SELL, false);
        }

        int chartX = modalX + 28;
        int chartY = modalY + 49;
        int chartW = modalW - 48;
        int chartH = 82;

        drawBox(graphics, chartX, chartY, chartW, chartH, -13821171, -7510728);

        // Three horizontal guides at quarter heights; with chartH 82 they fall at offsets 20, 41
        // and 61.
        for (int i = 1; i <= 3; i++) {
            int y = chartY + (chartH * i / 4);
            graphics.fill(chartX + 1, y, chartX + chartW - 1, y + 1, CHART_GRID);
        }

        // Both lines share one scale. When every price is equal, the range is widened by one so
        // the divisor is non-zero; for example, all samples at 50 give a 50..51 scale with the
        // line along the bottom.
        long minPrice = getChartMinPrice();
        long maxPrice = getChartMaxPrice();
        if (maxPrice <= minPrice) maxPrice = minPrice + 1;

        graphics.drawString(font, money(maxPrice), modalX + 7, chartY + 1, -3561606, false);
        graphics.drawString(font, money(minPrice), modalX + 7, chartY + chartH - 9, -3561606, false);

        if (priceHistoryCanBuy) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, true, GOLD);
        }
        if (priceHistoryCanSell) {
            drawChartLine(graphics, chartX, chartY, chartW, chartH, minPrice, maxPrice, false, CHART_SELL);
        }

        // The axis labels come from the first and last samples in list order, with the last label
        // right-aligned to the chart edge.
        ShopPriceService.PriceHistorySample first = priceHistorySamples.get(0);
        ShopPriceService.PriceHistorySample last = priceHistorySamples.get(priceHistorySamples.size() - 1);
        graphics.drawString(font, CHART_TIME_FORMAT.format(Instant.ofEpochMilli(first.timestampMillis())),
                chartX, chartY + chartH + 6, -3561606, false);
        String lastLabel = CHART_TIME_FORMAT.format(Instant.ofEpochMilli(last.timestampMillis()));
        graphics.drawString(font, lastLabel, chartX + chartW - font.width(lastLabel), chartY + chartH + 6, -3561606, false);

        renderChartTooltip(graphics, mouseX, mouseY, chartX, chartY, chartW, chartH, minPrice, maxPrice);
    }

    /**
     * Clamped first because the window size or category count may have changed since the picker
     * was last scrolled.
     */
    private void renderCategoryPickerOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, -671088640);

        clampCategoryPickerScroll();

        int columns = getCategoryPickerColumns();
        int visibleRows = getCategoryPickerVisibleRows(columns);
        int modalW = getCategoryPickerWidth(columns);
        int modalH = getCategoryPickerHeight(visibleRows);
        int modalX = (width - modalW) / 2;
        // The box is centred but never placed closer than 8 pixels to the top; the click handler
        // repeats this layout.
        int modalY = Math.max(8, (height - modalH) / 2);

        drawBox(graphics, modalX, modalY, modalW, modalH, -264625904, -2706566);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, -2140453598);
        graphics.drawString(font, "Select Category", modalX + 12, modalY + 10, GOLD, true);

        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), -7718870, -5683659);

        int optionCount = getCategoryPickerOptionCount();
        // Only rows from categoryPickerFirstRow are drawn. With 10 options, 3 columns, first row 1
        // and 3 visible rows, options 3 up to min(10, 12) = 10 are shown.
        int startOption = categoryPickerFirstRow * columns;
        int endOption = Math.min(optionCount, startOption + visibleRows * columns);
        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            renderCategoryPickerOption(graphics, optionX, optionY, i, mouseX, mouseY);
        }

        if (isCategoryPickerScrollable(columns)) {
            renderCategoryPickerScrollbar(graphics, modalX, modalY, modalW, columns, visibleRows);
        }
    }

    private void renderCategoryPickerOption(GuiGraphics graphics, int x, int y, int optionIndex, int mouseX, int mouseY) {
        // Option 0 is "All Categories"; the rest map onto the category list
        int categoryIndex = optionIndex - 1;
        boolean selected = categoryIndex == selectedCategoryIndex;
        boolean hovered = isIn(mouseX, mouseY, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT);
        // The selected state wins over hover, so the current category keeps its highlight under
        // the cursor.
        int fill = selected ? -8759247 : hovered ? -9812444 : -11717350;
        drawBox(graphics, x, y, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT, fill, selected ? GOLD : -2706566);

        if (categoryIndex < 0) {
            renderAllCategoriesIcon(graphics, x + 6, y + 4, selected ? GOLD : -3561606);
            graphics.drawString(font, truncate("All Categories", CATEGORY_PICKER_OPTION_WIDTH - 30), x + 25, y + 6, selected ? GOLD : -5691, true);
            return;
        }

        ShopCategory category = categories.get(categoryIndex);
        // Each category's icon is shown by rendering a fresh stack of its icon item.
        graphics.renderItem(new ItemStack(category.getIcon()), x + 5, y + 2);
        graphics.drawString(font, truncate(category.getName(), CATEGORY_PICKER_OPTION_WIDTH - 30), x + 25, y + 6, selected ? GOLD : -5691, true);
    }

    /**
     * Four 6-pixel squares with a 2-pixel gap form a 14-pixel grid icon in place of an item.
     */
    private void renderAllCategoriesIcon(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 6, y + 6, color);
        graphics.fill(x + 8, y, x + 14, y + 6, color);
        graphics.fill(x, y + 8, x + 6, y + 14, color);
        graphics.fill(x + 8, y + 8, x + 14, y + 14, color);
    }

    /**
     * The thumb height is proportional to the fraction of rows in view, with a minimum of 12. For
     * example, 5 visible of 8 total rows on a 120-pixel track gives a thumb of 75 and 45 pixels of
     * travel; with maxFirstRow 3 and first row 2, the thumb sits 30 pixels down.
     */
    private void renderCategoryPickerScrollbar(GuiGraphics graphics, int modalX, int modalY, int modalW, int columns, int visibleRows) {
        int totalRows = getCategoryPickerRows(columns);
        int maxFirstRow = getCategoryPickerMaxFirstRow(columns);
        int trackX = modalX + modalW - CATEGORY_PICKER_PADDING - CATEGORY_PICKER_SCROLLBAR_WIDTH;
        int trackY = modalY + CATEGORY_PICKER_HEADER_HEIGHT;
        // The track height matches the visible options: 5 rows give 5 × 20 + 4 × 5 = 120 pixels.
        int trackH = visibleRows * CATEGORY_PICKER_OPTION_HEIGHT + Math.max(0, visibleRows - 1) * CATEGORY_PICKER_OPTION_GAP;

        graphics.fill(trackX, trackY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, trackY + trackH, -12967150);
        int thumbH = Math.max(12, trackH * visibleRows / Math.max(1, totalRows));
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = trackY + (maxFirstRow == 0 ? 0 : categoryPickerFirstRow * thumbTravel / maxFirstRow);
        graphics.fill(trackX, thumbY, trackX + CATEGORY_PICKER_SCROLLBAR_WIDTH, thumbY + thumbH, -2706566);
    }

    /**
     * The background is dimmed before the null check, so the screen still dims if the box is open
     * without an item.
     */
    private void renderQuantityModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, -436207616);
        if (quantityModalItem == null) return;

        ShopEntry entry = quantityModalItem.entry();
        int modalX = (width - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (height - QUANTITY_MODAL_HEIGHT) / 2);

        drawBox(graphics, modalX, modalY, QUANTITY_MODAL_WIDTH, QUANTITY_MODAL_HEIGHT, -264625904, -2706566);
        outline(graphics, modalX + 4, modalY + 4, QUANTITY_MODAL_WIDTH - 8, QUANTITY_MODAL_HEIGHT - 8, -2140453598);

        String actionLabel = quantityMode == QuantityMode.BUY ? "Buy Quantity" : "Sell Quantity";
        graphics.drawString(font, actionLabel, modalX + 12, modalY + 10, GOLD, true);

        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14), -7718870, -5683659);

        graphics.fill(modalX + 18, modalY + 34, modalX + 42, modalY + 58, -12967150);
        outline(graphics, modalX + 18, modalY + 34, 24, 24, -7510728);
        graphics.renderItem(entry.templateStack(), modalX + 22, modalY + 38);

        graphics.drawString(font, truncate(entry.getDisplayName(), 210), modalX + 50, modalY + 36, -5691, true);
        graphics.drawString(font, "Each trade: " + entry.getQuantity() + " item(s)", modalX + 50, modalY + 50, -3561606, false);

        long unitPrice = getQuantityUnitPrice(entry);
        String priceLabel = quantityMode == QuantityMode.BUY ? "Current buy: " : "Current sell: ";
        graphics.drawString(font, priceLabel + money(unitPrice), modalX + 20, modalY + 72,
            quantityMode == QuantityMode.BUY ? -9445270 : CHART_SELL, false);

        // The owned count matters only for selling, so it is shown only in sell mode, coloured
        // against one trade's quantity.
        if (quantityMode == QuantityMode.SELL) {
            graphics.drawString(font, "You own: " + entry.getOwnedCount(), modalX + 164, modalY + 72,
                    entry.getOwnedCount() >= entry.getQuantity() ? -9445270 : -3561606, false);
        }

        graphics.drawString(font, "Trades:", modalX + 20, modalY + 96, -3561606, false);
        drawBox(graphics, modalX + 72, modalY + 91, 70, 18, -263705579, -2706566);
        // The field was never added as a screen widget, so it is drawn here by hand, and keys,
        // chars and clicks reach it through the handlers below.
        if (quantityField != null) {
            quantityField.render(graphics, mouseX, mouseY, partialTick);
        }

        // Summary, total and note are recomputed every frame from the field text, so they follow
        // typing immediately.
        graphics.drawString(font, truncate(getQuantitySummaryText(entry), 246), modalX + 20, modalY + 116, GOLD, false);
        graphics.drawString(font, truncate("Estimated total: " + getQuantityEstimatedTotalText(entry), 246), modalX + 20, modalY + 130, -5691, true);

        String note = getQuantityNote(entry);
        // The note turns to the sell colour when it is showing a submit error rather than the
        // usual hint.
        graphics.drawString(font, truncate(note, 246), modalX + 20, modalY + 144,
            quantityModalStatus.isEmpty() ? -3561606 : CHART_SELL, false);

        int buttonY = modalY + QUANTITY_MODAL_HEIGHT - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Cancel", true,
            isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), -7718870, -5683659);
        // Confirm is enabled by the same check submitQuantityModal uses, so an enabled button
        // always passes validation.
        drawButton(graphics, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16, "Confirm", canSubmitQuantity(),
            isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, buttonY, 70, 16), -13734356, -12741320);
    }

    /**
     * Points are spaced evenly from chartX+2 to chartX+chartW-3, and a single sample is centred.
     * Heights map minPrice to 3 pixels above the bottom and maxPrice to 3 below the top; with
     * chartH 82, min lands at chartY+79 and max at chartY+3. Each point is a 3×3 square joined to
     * the previous one by drawLine.
     */
    private void drawChartLine(GuiGraphics graphics, int chartX, int chartY, int chartW, int chartH,
                               long minPrice, long maxPrice, boolean buy, int color) {
        int lastX = -1;
        int lastY = -1;
        int count = priceHistorySamples.size();

        for (int i = 0; i < count; i++) {
            ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(i);
            long price = buy ? sample.buyPrice() : sample.sellPrice();
            int x = chartX + 2 + (count == 1 ? chartW / 2 : i * (chartW - 5) / (count - 1));
            int y = chartY + chartH - 3 - (int) ((price - minPrice) * (chartH - 6) / Math.max(1L, maxPrice - minPrice));

            if (lastX >= 0) {
                drawLine(graphics, lastX, lastY, x, y, color);
            }
            graphics.fill(x - 1, y - 1, x + 2, y + 2, color);
            lastX = x;
            lastY = y;
        }
    }

    private void renderChartTooltip(GuiGraphics graphics, int mouseX, int mouseY, int chartX, int chartY,
                                    int chartW, int chartH, long minPrice, long maxPrice) {
        if (!isIn(mouseX, mouseY, chartX, chartY, chartW, chartH) || priceHistorySamples.isEmpty()) {
            return;
        }

        int count = priceHistorySamples.size();
        // Picks the sample nearest the cursor by rounding its horizontal fraction. With chartW
        // 212, 5 samples and the cursor 106 pixels in, 106 × 4 / 212 = 2.0 selects index 2. The
        // clamp guards against rounding at the edges.
        int index = count == 1 ? 0 : Math.round((float) (mouseX - chartX) * (count - 1) / Math.max(1, chartW));
        index = Math.max(0, Math.min(count - 1, index));

        ShopPriceService.PriceHistorySample sample = priceHistorySamples.get(index);
        // A one-pixel vertical guide is drawn at the chosen sample's x, using the same spacing
        // formula as drawChartLine.
        int x = chartX + 2 + (count == 1 ? chartW / 2 : index * (chartW - 5) / (count - 1));
        graphics.fill(x, chartY + 1, x + 1, chartY + chartH - 1, -1426069051);

        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(CHART_TIME_FORMAT.format(Instant.ofEpochMilli(sample.timestampMillis()))).withStyle(ChatFormatting.GOLD));
        // The tooltip shows exact amounts rather than the styled display format, for the same
        // sides the chart draws.
        if (priceHistoryCanBuy) {
            tooltip.add(Component.literal("Buy " + moneyExact(sample.buyPrice())).withStyle(ChatFormatting.YELLOW));
        }
        if (priceHistoryCanSell) {
            tooltip.add(Component.literal("Sell " + moneyExact(sample.sellPrice())).withStyle(ChatFormatting.RED));
        }
        componentTooltip(graphics, tooltip, mouseX, mouseY);
    }

    /**
     * The minimum is taken only over the enabled sides. If neither side is enabled or there are no
     * samples, the sentinel is replaced by 0.
     */
    private long getChartMinPrice() {
        long min = Long.MAX_VALUE;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) min = Math.min(min, sample.buyPrice());
            if (priceHistoryCanSell) min = Math.min(min, sample.sellPrice());
        }
        return min == Long.MAX_VALUE ? 0 : min;
    }

    /**
     * The maximum starts at 0, so it is never below 0 even if every price is.
     */
    private long getChartMaxPrice() {
        long max = 0;
        for (ShopPriceService.PriceHistorySample sample : priceHistorySamples) {
            if (priceHistoryCanBuy) max = Math.max(max, sample.buyPrice());
            if (priceHistoryCanSell) max = Math.max(max, sample.sellPrice());
        }
        return max;
    }

    /**
     * Bresenham's integer line algorithm. The error term decides at each step whether x, y or both
     * advance, and sx/sy handle every direction. Each pixel, including both endpoints, is filled
     * as a 1×1 rectangle.
     */
    private void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * The category button is checked first, then each visible card in grid order. Within a card
     * the badge, BUY, SELL and card body are tried in turn, and the first hit shows its tooltip
     * and stops. The button tooltips appear even when a button is disabled, to explain why.
     */
    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            tooltip(graphics, Component.literal("Open category picker"), mouseX, mouseY);
            return;
        }

        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());

        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();

            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + CARD_WIDTH - 16, cardY + 4, 12, 12)) {
                tooltip(graphics, Component.literal("View dynamic price history"), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12)) {
                tooltip(graphics, Component.literal(getBuyStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12)) {
                tooltip(graphics, Component.literal(getSellStatus(entry)), mouseX, mouseY);
                return;
            }
            if (isIn(mouseX, mouseY, cardX, cardY, CARD_WIDTH, CARD_HEIGHT)) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(entry.getDisplayName()).withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Category: " + visible.category().getName()).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("You own: " + entry.getOwnedCount()).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Buy " + entry.getQuantity() + " for " + moneyExact((long) entry.getBuyPrice()))
                        .withStyle(canBuy(entry) ? ChatFormatting.GREEN : ChatFormatting.RED));
                tooltip.add(Component.literal("Sell " + entry.getQuantity() + " for " + moneyExact((long) entry.getSellPrice()))
                        .withStyle(canSell(entry) ? ChatFormatting.GREEN : ChatFormatting.RED));
                componentTooltip(graphics, tooltip, mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (quantityMode != QuantityMode.NONE) {
            if (button == 0) {
                return handleQuantityModalClick(mouseX, mouseY);
            }
            return true;
        }

        if (button != 0) {
            // Non-left clicks are consumed while an overlay is open and only otherwise reach the
            // superclass.
            return priceHistoryOpen || categoryPickerOpen || super.handleMouseClicked(mouseX, mouseY, button);
        }

        // Only the X button reacts in the history overlay. Clicks elsewhere, even outside the box,
        // are consumed without closing it.
        if (priceHistoryOpen) {
            int modalW = 260;
            int modalH = 166;
            int modalX = (width - modalW) / 2;
            int modalY = (height - modalH) / 2;
            if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
                closePriceHistory();
            }
            return true;
        }

        // In the picker, the X button closes it, an option selects and closes, a click outside the
        // box closes it, and a click on empty space inside does nothing.
        if (categoryPickerOpen) {
            clampCategoryPickerScroll();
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
                // The option index is shifted down by one, so option 0 selects -1 (All).
                selectCategory(optionIndex - 1);
                closeCategoryPicker();
                return true;
            }

            if (!isIn(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
                closeCategoryPicker();
            }
            return true;
        }

        if (isIn(mouseX, mouseY, categoryX, categoryY, categoryW, categoryH)) {
            openCategoryPicker();
            return true;
        }

        // A click on the scrollbar track is offered to the scroller before card hits, and it ends
        // handling if the scroller takes it.
        if (scroller.handleTrackClick(mouseX, mouseY, scrollTrackX, scrollTrackY, 5, scrollTrackH, getTotalRows(), visibleRows)) {
            return true;
        }

        // Walks the same visible window as renderCards, so the hit boxes line up with what was
        // drawn.
        int start = scroller.firstRow() * CARDS_PER_ROW;
        int end = Math.min(start + visibleRows * CARDS_PER_ROW, filteredItems.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int row = localIndex / CARDS_PER_ROW;
            int col = localIndex % CARDS_PER_ROW;
            int cardX = cardX(col);
            int cardY = cardY(row);
            VisibleItem visible = filteredItems.get(i);
            ShopEntry entry = visible.entry();

            if (entry.isDynamic() && isIn(mouseX, mouseY, cardX + CARD_WIDTH - 16, cardY + 4, 12, 12)) {
                openPriceHistory(visible);
                return true;
            }

            // The buy button responds only when canBuy passes. Shift opens the quantity box; a
            // plain click sends a single trade at the entry's current buy price.
            if (isIn(mouseX, mouseY, cardX + 5, cardY + 34, 39, 12) && canBuy(entry)) {
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.BUY);
                } else {
                    actionSender.accept(new ShopPackets.ShopActionPayload("buy", visible.category().getId(), entry.getItemId(), (long) entry.getBuyPrice(), 1));
                }
                return true;
            }
            // Selling mirrors buying, gated by canSell: at least one trade's quantity owned and
            // selling enabled.
            if (isIn(mouseX, mouseY, cardX + 48, cardY + 34, 39, 12) && canSell(entry)) {
                if (isShiftDown()) {
                    openQuantityModal(visible, QuantityMode.SELL);
                } else {
                    actionSender.accept(new ShopPackets.ShopActionPayload("sell", visible.category().getId(), entry.getItemId(), (long) entry.getSellPrice(), 1));
                }
                return true;
            }
        }

        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (quantityMode != QuantityMode.NONE) {
            return true;
        }

        if (categoryPickerOpen) {
            if (scrollY > 0) scrollCategoryPicker(-1);
            else if (scrollY < 0) scrollCategoryPicker(1);
            return true;
        }

        if (priceHistoryOpen) {
            return true;
        }

        if (scrollY > 0) scroller.scrollBy(-1, getTotalRows(), visibleRows);
        else if (scrollY < 0) scroller.scrollBy(1, getTotalRows(), visibleRows);
        return true;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // With the quantity box open, Escape and the inventory key close it and Enter submits it.
        // Any other key goes to the field, and every key is consumed.
        if (quantityMode != QuantityMode.NONE) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeQuantityModal();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitQuantityModal();
                return true;
            }
            if (isInventoryKey(keyCode, scanCode)) {
                closeQuantityModal();
                return true;
            }
            if (quantityField != null) {
                widgetKeyPressed(quantityField, keyCode, scanCode, modifiers);
            }
            return true;
        }

        // Only Escape or the inventory key close the history overlay; other keys continue to the
        // checks below.
        if (priceHistoryOpen && (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode))) {
            closePriceHistory();
            return true;
        }

        // The picker consumes every key, so only its close keys have any effect.
        if (categoryPickerOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || isInventoryKey(keyCode, scanCode)) {
                closeCategoryPicker();
            }
            return true;
        }

        // The inventory key closes the screen only when the search field is unfocused, so that
        // letter can still be typed into the search.
        if (isInventoryKey(keyCode, scanCode) && !searchField.isFocused()) {
            onClose();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (quantityMode != QuantityMode.NONE) {
            if (quantityField != null) {
                widgetCharTyped(quantityField, codePoint, modifiers);
            }
            return true;
        }

        return categoryPickerOpen || super.handleCharTyped(codePoint, modifiers);
    }

    /**
     * A response is ignored unless the overlay is still open for the same category and item id, so
     * a late reply for an item closed earlier cannot replace the chart. The buy/sell flags and
     * current prices from the payload override those seeded from the entry.
     */
    public void updatePriceHistory(ShopPackets.PriceHistoryResponsePayload payload) {
        if (!priceHistoryOpen
                || !priceHistoryCategoryId.equals(payload.categoryId())
                || !priceHistoryItemId.equals(payload.itemId())) {
            return;
        }

        priceHistoryLoading = false;
        priceHistoryCanBuy = payload.canBuy();
        priceHistoryCanSell = payload.canSell();
        priceHistoryCurrentBuyPrice = payload.currentBuyPrice();
        priceHistoryCurrentSellPrice = payload.currentSellPrice();
        priceHistorySamples = new ArrayList<>(payload.samples());
    }

    /**
     * Seeds the title, flags and current prices from the entry so the overlay has content before
     * the response arrives, clears any old samples, and then sends the request.
     */
    private void openPriceHistory(VisibleItem visible) {
        ShopEntry entry = visible.entry();
        priceHistoryOpen = true;
        priceHistoryLoading = true;
        priceHistoryCategoryId = visible.category().getId();
        priceHistoryItemId = entry.getItemId();
        priceHistoryTitle = entry.getDisplayName();
        priceHistoryCanBuy = entry.isCanBuy();
        priceHistoryCanSell = entry.isCanSell();
        priceHistoryCurrentBuyPrice = (long) entry.getBuyPrice();
        priceHistoryCurrentSellPrice = (long) entry.getSellPrice();
        priceHistorySamples = List.of();
        // Keys typed while the overlay is open must not edit the search behind it.
        if (searchField != null) searchField.setFocused(false);

        priceHistoryRequestSender.accept(new ShopPackets.PriceHistoryRequestPayload(priceHistoryCategoryId, priceHistoryItemId));
    }

    /**
     * Clears the samples along with the flags so a reopened overlay starts empty.
     */
    private void closePriceHistory() {
        priceHistoryOpen = false;
        priceHistoryLoading = false;
        priceHistorySamples = List.of();
    }

    /**
     * Builds a fresh field each time the box opens. The filter admits only digits, and the length
     * limit is the digit count of MAX_BULK_TRADES, so a value above the limit can be typed but is
     * refused by canSubmitQuantity. The default of 1 passes the filter.
     */
    private void openQuantityModal(VisibleItem visible, QuantityMode mode) {
        quantityMode = mode;
        quantityModalItem = visible;
        quantityModalStatus = "";
        if (searchField != null) searchField.setFocused(false);

        int modalX = (width - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (height - QUANTITY_MODAL_HEIGHT) / 2);
        quantityField = new EditBox(font, modalX + 78, modalY + 96, 58, 12, Component.literal("Trades"));
        quantityField.setBordered(false);
        quantityField.setTextColor(-5691);
        quantityField.setTextColorUneditable(-6516606);
        quantityField.setMaxLength(Integer.toString(MAX_BULK_TRADES).length());
        quantityField.setFilter(value -> value.matches("\\d*"));
        quantityField.setValue("1");
        quantityField.setFocused(true);
    }

    /**
     * Nulling the field makes getQuantityTradeCount return 0 and stops rendering and input
     * forwarding to it.
     */
    private void closeQuantityModal() {
        quantityMode = QuantityMode.NONE;
        quantityModalItem = null;
        quantityField = null;
        quantityModalStatus = "";
    }

    /**
     * The X and Cancel buttons close the box. The field's box focuses the field and passes the
     * click on. Confirm submits. Any other click only drops focus. Every click is consumed, so
     * clicking outside never closes the box.
     */
    private boolean handleQuantityModalClick(double mouseX, double mouseY) {
        int modalX = (width - QUANTITY_MODAL_WIDTH) / 2;
        int modalY = Math.max(8, (height - QUANTITY_MODAL_HEIGHT) / 2);

        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 24, modalY + 8, 14, 14)
                || isIn(mouseX, mouseY, modalX + 20, modalY + QUANTITY_MODAL_HEIGHT - 26, 64, 16)) {
            closeQuantityModal();
            return true;
        }

        if (isIn(mouseX, mouseY, modalX + 72, modalY + 91, 70, 18)) {
            if (quantityField != null) {
                quantityField.setFocused(true);
                clickWidget(quantityField, mouseX, mouseY, 0);
            }
            return true;
        }

        if (isIn(mouseX, mouseY, modalX + QUANTITY_MODAL_WIDTH - 90, modalY + QUANTITY_MODAL_HEIGHT - 26, 70, 16)) {
            submitQuantityModal();
            return true;
        }

        if (quantityField != null) {
            quantityField.setFocused(false);
        }
        return true;
    }

    /**
     * If validation fails, the reason from getQuantitySubmitError is stored and shown as the note,
     * and the box stays open. On success, one payload carries the unit price and the trade count,
     * and the box closes.
     */
    private void submitQuantityModal() {
        if (!canSubmitQuantity()) {
            quantityModalStatus = getQuantitySubmitError();
            return;
        }

        VisibleItem visible = quantityModalItem;
        ShopEntry entry = visible.entry();
        int tradeCount = getQuantityTradeCount();
        String action = quantityMode == QuantityMode.BUY ? "buy" : "sell";
        actionSender.accept(new ShopPackets.ShopActionPayload(action, visible.category().getId(), entry.getItemId(), getQuantityUnitPrice(entry), tradeCount));
        closeQuantityModal();
    }

    /**
     * Checks, in order: the trade count is between 1 and MAX_BULK_TRADES, the total items fit in
     * an int, and then selling requires owning all of them while buying requires the estimated
     * cost to fit the balance. For example, 3 trades of 16 items each need 48 owned, so holding 40
     * blocks the sale.
     */
    private boolean canSubmitQuantity() {
        if (quantityModalItem == null) return false;

        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) return false;

        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (totalItems == null || totalItems > Integer.MAX_VALUE) return false;

        if (quantityMode == QuantityMode.SELL) {
            return totalItems <= entry.getOwnedCount();
        }

        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        return estimatedTotal != null && estimatedTotal <= snapshot.getPlayerBalance();
    }

    /**
     * Repeats canSubmitQuantity's checks in the same order to name the first one that fails. The
     * last message covers a buy whose estimated cost exceeds the balance.
     */
    private String getQuantitySubmitError() {
        if (quantityModalItem == null) return "No item selected.";

        ShopEntry entry = quantityModalItem.entry();
        int tradeCount = getQuantityTradeCount();
        if (tradeCount <= 0 || tradeCount > MAX_BULK_TRADES) {
            return "Enter 1-" + MAX_BULK_TRADES + " trades.";
        }

        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (totalItems == null || totalItems > Integer.MAX_VALUE) {
            return "That quantity is too large.";
        }

        if (quantityMode == QuantityMode.SELL && totalItems > entry.getOwnedCount()) {
            return "You only own " + entry.getOwnedCount() + " item(s).";
        }

        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (estimatedTotal == null) {
            return "That total is too large.";
        }
        return "Need about " + money(estimatedTotal.longValue()) + ".";
    }

    /**
     * Shows the multiplication behind the total; for example, 3 trades of 16 give "3 x 16 = 48
     * item(s)".
     */
    private String getQuantitySummaryText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long totalItems = getQuantityTotalItems(entry, tradeCount);
        if (tradeCount <= 0 || totalItems == null) {
            return "Enter how many shop trades to make.";
        }
        return tradeCount + " x " + entry.getQuantity() + " = " + totalItems + " item(s)";
    }

    /**
     * The estimate is the current unit price times the trade count. For dynamic entries with more
     * than one trade it is marked as based on the current price.
     */
    private String getQuantityEstimatedTotalText(ShopEntry entry) {
        int tradeCount = getQuantityTradeCount();
        Long estimatedTotal = getQuantityEstimatedTotal(entry, tradeCount);
        if (tradeCount <= 0 || estimatedTotal == null) {
            return "Too large";
        }

        String total = money(estimatedTotal.longValue());
        if (entry.isDynamic() && tradeCount > 1) {
            return total + " at current price";
        }
        return total;
    }

    /**
     * A stored submit error takes priority over the dynamic-price hint, and otherwise the note is
     * blank.
     */
    private String getQuantityNote(ShopEntry entry) {
        if (!quantityModalStatus.isEmpty()) return quantityModalStatus;
        if (entry.isDynamic() && getQuantityTradeCount() > 1) {
            return "Dynamic price steps after each trade on the server.";
        }
        return "";
    }

    private long getQuantityUnitPrice(ShopEntry entry) {
        return quantityMode == QuantityMode.BUY ? (long) entry.getBuyPrice() : (long) entry.getSellPrice();
    }

    /**
     * Zero or negative counts give 0, and an overflowing product gives null, which callers treat
     * as too large.
     */
    private Long getQuantityTotalItems(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) return 0L;
        try {
            return Math.multiplyExact((long) tradeCount, (long) entry.getQuantity());
        } catch (ArithmeticException e) {
            return null;
        }
    }

    private Long getQuantityEstimatedTotal(ShopEntry entry, int tradeCount) {
        if (tradeCount <= 0) return 0L;
        try {
            return Math.multiplyExact(getQuantityUnitPrice(entry), (long) tradeCount);
        } catch (ArithmeticException e) {
            return null;
        }
    }

    /**
     * A closed box, empty text or out-of-range text all count as 0 trades.
     */
    private int getQuantityTradeCount() {
        if (quantityField == null) return 0;
        return parseInt(quantityField.getValue(), 0);
    }

    /**
     * Checks only one trade's price against the balance; the quantity box does its own check for
     * multiple trades.
     */
    private boolean canBuy(ShopEntry entry) {
        return entry.isCanBuy()
                && snapshot.getPlayerBalance() >= (long) entry.getBuyPrice();
    }

    /**
     * Requires holding at least one trade's worth of items, not just one item.
     */
    private boolean canSell(ShopEntry entry) {
        return entry.isCanSell() && entry.getOwnedCount() >= entry.getQuantity();
    }

    /**
     * Checks the same conditions as canBuy in the same order, so the tooltip explains exactly why
     * the button is disabled.
     */
    private String getBuyStatus(ShopEntry entry) {
        if (!entry.isCanBuy()) return "Buying disabled";
        long price = (long) entry.getBuyPrice();
        if (snapshot.getPlayerBalance() < price) {
            return "Need " + money(price) + " to buy";
        }
        return "Buy for " + money(entry.getBuyPrice()) + " (Shift for quantity)";
    }

    private String getSellStatus(ShopEntry entry) {
        if (!entry.isCanSell()) return "Selling disabled";
        if (entry.getOwnedCount() < entry.getQuantity()) {
            return "Need " + entry.getQuantity() + ", have " + entry.getOwnedCount();
        }
        return "Sell for " + money(entry.getSellPrice()) + " (Shift for quantity)";
    }

    /**
     * Moves by the given number of rows and clamps, so scrolling past either end stays at the
     * edge.
     */
    private void scrollCategoryPicker(int rows) {
        categoryPickerFirstRow += rows;
        clampCategoryPickerScroll();
    }

    /**
     * The selected option's row is (selectedCategoryIndex + 1) / columns, and the picker scrolls
     * only as far as needed to show it. For example, option row 6 with 5 visible rows starting at
     * 0 moves the first row to 2.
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
        return categories.size() + 1;
    }

    /**
     * Up to three columns that fit the window width less 32. A 300-pixel window allows (300 - 32 +
     * 5) / 131 = 2. There is always at least one column and never more than there are options.
     */
    private int getCategoryPickerColumns() {
        int optionCount = getCategoryPickerOptionCount();
        int maxColumns = Math.max(1, Math.min(3, (width - 32 + CATEGORY_PICKER_OPTION_GAP) / (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP)));
        return Math.min(maxColumns, optionCount);
    }

    private int getCategoryPickerRows(int columns) {
        return (int) Math.ceil((double) getCategoryPickerOptionCount() / columns);
    }

    /**
     * The visible rows are limited by the total rows, by five, and by the window height. A
     * 200-pixel window leaves 140 pixels, so (140 + 5) / 25 = 5 rows; a 150-pixel window allows 3.
     */
    private int getCategoryPickerVisibleRows(int columns) {
        int totalRows = getCategoryPickerRows(columns);
        int availableHeight = height - 16 - CATEGORY_PICKER_HEADER_HEIGHT - CATEGORY_PICKER_PADDING;
        int maxRowsByHeight = Math.max(1, (availableHeight + CATEGORY_PICKER_OPTION_GAP) / (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP));
        return Math.min(totalRows, Math.min(CATEGORY_PICKER_MAX_VISIBLE_ROWS, maxRowsByHeight));
    }

    private boolean isCategoryPickerScrollable(int columns) {
        return getCategoryPickerRows(columns) > getCategoryPickerVisibleRows(columns);
    }

    private int getCategoryPickerMaxFirstRow(int columns) {
        return Math.max(0, getCategoryPickerRows(columns) - getCategoryPickerVisibleRows(columns));
    }

    /**
     * The scrollbar width and gap are reserved only when not all rows fit. For example, three
     * columns without scrolling give 24 + 378 + 10 = 412 pixels.
     */
    private int getCategoryPickerWidth(int columns) {
        return CATEGORY_PICKER_PADDING * 2
                + columns * CATEGORY_PICKER_OPTION_WIDTH
                + Math.max(0, columns - 1) * CATEGORY_PICKER_OPTION_GAP
                + (isCategoryPickerScrollable(columns) ? CATEGORY_PICKER_SCROLLBAR_WIDTH + CATEGORY_PICKER_SCROLLBAR_GAP : 0);
    }

    /**
     * Five rows give 32 + 100 + 20 + 12 = 164 pixels.
     */
    private int getCategoryPickerHeight(int rows) {
        return CATEGORY_PICKER_HEADER_HEIGHT
                + rows * CATEGORY_PICKER_OPTION_HEIGHT
                + Math.max(0, rows - 1) * CATEGORY_PICKER_OPTION_GAP
                + CATEGORY_PICKER_PADDING;
    }

    /**
     * Repeats the overlay's layout step by step so hits match what was drawn. It returns the
     * absolute option index, where 0 is All, or -1 when no option is under the cursor.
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

        for (int i = startOption; i < endOption; i++) {
            int localIndex = i - startOption;
            int col = localIndex % columns;
            int row = localIndex / columns;
            int optionX = modalX + CATEGORY_PICKER_PADDING + col * (CATEGORY_PICKER_OPTION_WIDTH + CATEGORY_PICKER_OPTION_GAP);
            int optionY = modalY + CATEGORY_PICKER_HEADER_HEIGHT + row * (CATEGORY_PICKER_OPTION_HEIGHT + CATEGORY_PICKER_OPTION_GAP);
            if (isIn(mouseX, mouseY, optionX, optionY, CATEGORY_PICKER_OPTION_WIDTH, CATEGORY_PICKER_OPTION_HEIGHT)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The display overloads use the snapshot's money style. moneyExact bypasses the style and is
     * used for tooltip amounts.
     */
    private String money(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String money(double price) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(price, snapshot.getMoneyStyle());
    }

    private String moneyExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Parses as a long so values just beyond the int range give the fallback instead of wrapping.
     * Any exception, including one from null or non-numeric text, also gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value.trim());
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) return fallback;
            return (int) parsed;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Pairs each entry with its category so that, even in the All view, payloads can carry the
     * category id and tooltips can show the category name.
     */
    private record VisibleItem(ShopCategory category, ShopEntry entry) {}
}
