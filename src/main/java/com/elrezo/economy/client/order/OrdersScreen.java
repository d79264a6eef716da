/*
 * Client screen for buy orders. It draws the server's OrdersSnapshot across the Board, My Orders
 * and Create tabs, and turns clicks and keys into request payloads handed to the consumers given
 * at construction. Each reply comes back through a handle*Result method and is shown in a status
 * line that expires. rebuildList refilters the shown list and re-clamps the shared scroller
 * whenever the snapshot, search, tab or layout changes. Drawing and hit-testing both use the same
 * geometry helpers, so rows and cells land where clicks are tested. The *Problem checks both grey
 * out buttons and explain refusals, and an open modal takes all input until it closes.
 */
package com.elrezo.economy.client.order;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.client.ui.GridScroller;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.ItemCatalogCompat;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.order.OrderListingSnapshot;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.order.OrdersSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Buy-order screen with the board of open orders, the player's own orders and a create tab whose
 * picker lists the item catalog. The active tab's rows or item cells scroll with one GridScroller;
 * fulfilling and cancelling go through a confirmation modal, claiming is sent at once.
 */
public class OrdersScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 424;
    private static final int IDEAL_PANEL_HEIGHT = 272;
    private static final int ROW_HEIGHT = 23;
    private static final int ROW_GAP = 3;
    /**
     * Leaves 36 px of the panel width for the left margin, the scrollbar and the right margin: 424
     * - 36 = 388.
     */
    private static final int ROW_W = PANEL_WIDTH - 36;
    /** Pitch of the 18 px item cells in the create tab's picker. */
    private static final int CELL = 20;
    /**
     * Ten columns at a 20 px pitch make the picker 200 px wide. trackX and the create panel's x
     * are placed to the right of it.
     */
    private static final int CATALOG_COLUMNS = 10;
    private static final int MODAL_W = 270;
    private static final int MODAL_H = 150;

    /**
     * Colours are ARGB with full alpha, as GuiGraphics drawing expects.
     */
    private static final int TEXT = 0xFFFFE9C5;
    private static final int MUTED = 0xFFC9A77A;
    private static final int GOLD = 0xFFFFCC42;
    private static final int RED = 0xFFFF7B63;
    private static final int GREEN = 0xFF6FE06A;
    private static final int SLOT_BG = 0xFF3A2312;

    /**
     * Replaced whole by updateSnapshot; never edited in place.
     */
    private OrdersSnapshot snapshot;
    /**
     * Each consumer sends one kind of request to the server. Replies arrive through the matching
     * handle*Result method.
     */
    private final Consumer<OrderPackets.OpenOrdersRequestPayload> refreshSender;
    private final Consumer<OrderPackets.CreateOrderRequestPayload> createSender;
    private final Consumer<OrderPackets.FulfillOrderRequestPayload> fulfillSender;
    private final Consumer<OrderPackets.ClaimOrderItemsRequestPayload> claimSender;
    private final Consumer<OrderPackets.CancelOrderRequestPayload> cancelSender;

    /**
     * One scroller serves every tab. Its row count is the number of list lines or catalog lines,
     * and it is reset on a tab switch or a search change.
     */
    private final GridScroller scroller = new GridScroller();
    /**
     * indexAt and the render loop index into this list on the Board and My Orders tabs, and into
     * filteredCatalog on Create. Only the one for the active tab is filled.
     */
    private final List<OrderListingSnapshot> filteredOrders = new ArrayList<>();
    private final List<CatalogEntry> filteredCatalog = new ArrayList<>();
    /** Built the first time the create tab opens, because walking the catalog is slow. */
    private List<CatalogEntry> catalog;
    /**
     * A copy of the clicked catalog stack, or EMPTY when nothing is picked. It is cleared after a
     * successful create.
     */
    private ItemStack selectedItem = ItemStack.EMPTY;

    private Tab activeTab = Tab.BOARD;
    private Modal modal = Modal.NONE;
    /**
     * The order the open modal acts on. It is set together with modal and cleared with it.
     * updateSnapshot swaps it for the server's newer copy.
     */
    private OrderListingSnapshot pendingOrder;

    private EditBox searchField;
    private EditBox quantityField;
    private EditBox priceField;
    private EditBox amountField;
    /**
     * Kept lowercased and trimmed. An empty value matches everything, because every string
     * contains "".
     */
    private String searchText = "";

    /**
     * Absolute screen coordinates, all derived from leftPos/topPos in init and read by the render
     * and click code.
     */
    private int leftPos;
    private int topPos;
    private int panelH;
    private int tabY;
    private int searchY;
    private int listY;
    private int statusY;
    private int bottomY;
    /**
     * Whole list lines that fit; at least 1. It depends on the tab, because lines and catalog
     * cells have different pitches.
     */
    private int visibleRows;

    private String statusMessage = "";
    private int statusColor = GOLD;
    /**
     * Counts down in tick; when it reaches 0 the message is cleared.
     */
    private int statusTicks;
    /**
     * Set when Refresh is pressed, so that the next snapshot reports "Orders refreshed." once.
     */
    private boolean refreshing;

    public OrdersScreen(OrdersSnapshot snapshot,
                        Consumer<OrderPackets.OpenOrdersRequestPayload> refreshSender,
                        Consumer<OrderPackets.CreateOrderRequestPayload> createSender,
                        Consumer<OrderPackets.FulfillOrderRequestPayload> fulfillSender,
                        Consumer<OrderPackets.ClaimOrderItemsRequestPayload> claimSender,
                        Consumer<OrderPackets.CancelOrderRequestPayload> cancelSender) {
        super(Component.translatable("screen.migueleconomy.orders"));
        this.snapshot = snapshot;
        this.refreshSender = refreshSender;
        this.createSender = createSender;
        this.fulfillSender = fulfillSender;
        this.claimSender = claimSender;
        this.cancelSender = cancelSender;
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel horizontally; for example, a 480 px wide window gives leftPos (480 -
        // 424) / 2 = 28.
        leftPos = (width - PANEL_WIDTH) / 2;
        // Same sizing as the market: at least 4 px above and below the panel on short windows.
        panelH = Math.min(IDEAL_PANEL_HEIGHT, height - 8);
        // Example: on a 240 px high window, panelH = min(272, 232) = 232 and topPos = 4. That puts
        // statusY at 198 and bottomY at 212.
        topPos = (height - panelH) / 2;
        tabY = topPos + 28;
        searchY = topPos + 53;
        listY = topPos + 76;
        statusY = topPos + panelH - 38;
        bottomY = topPos + panelH - 24;

        // init runs again on every resize, so each field is rebuilt at its new place with the text
        // it held. setValue runs before setResponder so restoring the search does not re-filter.
        searchField = rebuild(searchField, "", leftPos + 22, searchY + 6, 232, 50, value -> true);
        searchField.setResponder(this::onSearchChanged);
        // Quantity accepts digits only, at most 10 of them, so parseInt sees either a digit string
        // or an empty one.
        quantityField = rebuild(quantityField, "1", leftPos + 325, listY + 35, 52, 10, value -> value.matches("\\d*"));
        priceField = rebuild(priceField, "", leftPos + 325, listY + 59, 52, 26, MoneyFormat.FIELD_FILTER);
        // The amount box is placed from the modal's centred origin, not the panel's, because the
        // modal draws over the whole screen.
        amountField = rebuild(amountField, "", modalX() + 99, modalY() + 101, 68, 10, value -> value.matches("\\d*"));
        // listY and statusY may have moved, so visibleRows and the scroll clamp must be
        // recomputed.
        rebuildList();
    }

    /**
     * Builds a borderless 12 px high field. When a field from an earlier init exists, its text and
     * focus are carried over.
     */
    private EditBox rebuild(EditBox old, String initial, int x, int y, int w, int maxLength, Predicate<String> filter) {
        EditBox field = new EditBox(font, x, y, w, 12, Component.literal("Value"));
        field.setBordered(false);
        field.setTextColor(TEXT);
        field.setTextColorUneditable(0xFF9C9082);
        field.setMaxLength(maxLength);
        field.setFilter(filter);
        field.setValue(old == null ? initial : old.getValue());
        field.setFocused(old != null && old.isFocused());
        return field;
    }

    /**
     * Takes the server's fresh data. An open modal follows the new copy of its order, so it shows
     * and sends the current price; if the order is gone the modal closes and the player is told.
     */
    public void updateSnapshot(OrdersSnapshot snapshot) {
        this.snapshot = snapshot;
        if (refreshing) {
            refreshing = false;
            setStatus("Orders refreshed.", GREEN);
        }
        if (pendingOrder != null) {
            String id = pendingOrder.getId();
            // Matches by id among the new orders. If the order has gone from the snapshot,
            // pendingOrder becomes null.
            pendingOrder = snapshot.getOrders().stream().filter(order -> order.getId().equals(id)).findFirst().orElse(null);
            if (pendingOrder == null && modal != Modal.NONE) {
                closeModal();
                setStatus("That order changed; please try again.", RED);
            }
        }
        rebuildList();
    }

    /**
     * A created order shows up under My Orders once the snapshot that follows arrives.
     */
    public void handleCreateResult(OrderPackets.CreateOrderResultPayload payload) {
        if (payload.success()) {
            // On success the picked item is dropped and the view moves to My Orders, where the new
            // order will appear.
            selectedItem = ItemStack.EMPTY;
            setActiveTab(Tab.MY);
        }
        showResult(payload.success(), payload.message());
    }

    public void handleFulfillResult(OrderPackets.FulfillOrderResultPayload payload) {
        showResult(payload.success(), payload.message());
    }

    public void handleClaimResult(OrderPackets.ClaimOrderItemsResultPayload payload) {
        showResult(payload.success(), payload.message());
    }

    public void handleCancelResult(OrderPackets.CancelOrderResultPayload payload) {
        showResult(payload.success(), payload.message());
    }

    /**
     * A success closes the modal it answers; a failure leaves it open so the input can be fixed.
     */
    private void showResult(boolean success, String message) {
        if (success && modal != Modal.NONE) {
            closeModal();
        }
        setStatus(message, success ? GREEN : RED);
    }

    private void onSearchChanged(String value) {
        searchText = value.toLowerCase(Locale.ROOT).trim();
        // The list's length changes, so an old scroll offset could point past the end.
        scroller.reset();
        rebuildList();
    }

    /**
     * Board lists every open order, the player's own included; My Orders lists the player's
     * orders, also those only holding delivered items; Create lists the catalog. The search
     * filters whichever list is shown.
     */
    private void rebuildList() {
        filteredOrders.clear();
        filteredCatalog.clear();
        if (activeTab == Tab.CREATE) {
            for (CatalogEntry entry : catalog()) {
                // Catalog entries are matched against their precomputed search text; orders are
                // matched through matchesSearch.
                if (entry.searchText().contains(searchText)) filteredCatalog.add(entry);
            }
        } else {
            for (OrderListingSnapshot order : snapshot.getOrders()) {
                // My Orders keeps every order bought by this player, active or not; Board keeps
                // only active orders from anyone.
                if ((activeTab == Tab.MY ? isOwn(order) : order.isActive()) && matchesSearch(order)) {
                    filteredOrders.add(order);
                }
            }
        }
        // Whole rows between the list top and 4 px above the status line; the last row needs no gap.
        visibleRows = Math.max(1, (statusY - 4 - listY + gap()) / pitch());
        // Pulls the first shown row back when the list shrank below the current scroll position.
        scroller.clamp(totalRows(), visibleRows);
    }

    private List<CatalogEntry> catalog() {
        // Built once and then reused for this screen's lifetime. A resize or a new snapshot does
        // not rebuild it.
        if (catalog == null) {
            catalog = new ArrayList<>();
            for (ItemStack stack : ItemCatalogCompat.itemVariants()) {
                catalog.add(new CatalogEntry(stack, ItemCatalogCompat.searchText(stack)));
            }
        }
        return catalog;
    }

    private boolean matchesSearch(OrderListingSnapshot order) {
        // Case-insensitive substring match on the item name, the item id or the buyer's name.
        return searchText.isEmpty()
                || order.getItemName().toLowerCase(Locale.ROOT).contains(searchText)
                || order.getItemId().toLowerCase(Locale.ROOT).contains(searchText)
                || order.getBuyerName().toLowerCase(Locale.ROOT).contains(searchText);
    }

    // Geometry of the scrolled list. Board and My Orders show one row per line; Create shows item
    // cells CATALOG_COLUMNS to a line. Rendering and clicks both go through these.
    private boolean catalogShown() {
        return activeTab == Tab.CREATE;
    }

    private int pitch() {
        return catalogShown() ? CELL : ROW_HEIGHT + ROW_GAP;
    }

    private int gap() {
        return catalogShown() ? 2 : ROW_GAP;
    }

    private int columns() {
        return catalogShown() ? CATALOG_COLUMNS : 1;
    }

    private int itemCount() {
        return catalogShown() ? filteredCatalog.size() : filteredOrders.size();
    }

    private int totalRows() {
        // Ceiling division into lines: 23 catalog items over 10 columns make 3 lines, and 0 items
        // make 0.
        return (itemCount() + columns() - 1) / columns();
    }

    private int firstVisible() {
        return scroller.firstRow() * columns();
    }

    private int endVisible() {
        return Math.min(itemCount(), firstVisible() + visibleRows * columns());
    }

    private int cellX(int index) {
        // Lists always start at leftPos + 14. Catalog cells move 20 px right for each column:
        // index 13 sits in column 3, at +60.
        return leftPos + 14 + (catalogShown() ? index % CATALOG_COLUMNS * CELL : 0);
    }

    private int cellY(int index) {
        // The line number relative to the first shown line times the pitch. Callers only pass
        // indices from firstVisible to endVisible, so the result is never above listY.
        return listY + (index / columns() - scroller.firstRow()) * pitch();
    }

    private int trackX() {
        // The catalog scrollbar sits 2 px right of the 200 px grid; the list scrollbar sits near
        // the panel's right edge.
        return catalogShown() ? leftPos + 16 + CATALOG_COLUMNS * CELL : leftPos + PANEL_WIDTH - 17;
    }

    private int trackH() {
        // The gap after the last line is dropped; for example, 6 list rows give 6 * 26 - 3 = 153
        // px.
        return visibleRows * pitch() - gap();
    }

    /**
     * Index into the shown list of the cell or row under the mouse, or -1.
     */
    private int indexAt(double mouseX, double mouseY) {
        // Only items on screen are tested. Cells are 18 px squares and rows are ROW_W by
        // ROW_HEIGHT, so a point in a gap gives -1.
        for (int i = firstVisible(); i < endVisible(); i++) {
            if (isIn(mouseX, mouseY, cellX(i), cellY(i), catalogShown() ? 18 : ROW_W, catalogShown() ? 18 : ROW_HEIGHT)) {
                return i;
            }
        }
        return -1;
    }

    private int tabX(Tab tab) {
        int x = leftPos + 14;
        // Adds the width plus 4 px of each earlier tab, so Create starts at leftPos + 14 + 70 + 4
        // + 86 + 4 = leftPos + 178.
        for (int i = 0; i < tab.ordinal(); i++) {
            x += Tab.values()[i].tabWidth + 4;
        }
        return x;
    }

    private int modalX() {
        // Centred on the whole screen, independent of the panel.
        return (width - MODAL_W) / 2;
    }

    private int modalY() {
        return (height - MODAL_H) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        // While a modal is open it replaces the panel entirely, but the status line still shows so
        // replies to the modal stay visible.
        if (modal != Modal.NONE) {
            renderModal(graphics, mouseX, mouseY, partialTick);
            renderStatus(graphics);
            return;
        }

        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 12, "Orders");
        int centerX = leftPos + PANEL_WIDTH / 2;
        // When orders are disabled only this notice is drawn; handleMouseClicked likewise passes
        // every click to the parent.
        if (!snapshot.isOrdersEnabled()) {
            graphics.drawCenteredString(font, "Orders are disabled", centerX, topPos + panelH / 2 - 6, GOLD);
            graphics.drawCenteredString(font, "An admin can turn them on in the config", centerX, topPos + panelH / 2 + 6, MUTED);
            return;
        }

        for (Tab tab : Tab.values()) {
            int x = tabX(tab);
            boolean selected = tab == activeTab;
            drawBox(graphics, x, tabY, tab.tabWidth, 18, selected ? 0xFF765126 : isIn(mouseX, mouseY, x, tabY, tab.tabWidth, 18) ? 0xFF6D4A24 : 0xFF5C4226,
                    selected ? GOLD : 0xFFD6B37A);
            graphics.drawCenteredString(font, tab.label, x + tab.tabWidth / 2, tabY + 5, selected ? GOLD : TEXT);
        }

        drawBox(graphics, leftPos + 14, searchY, 248, 20, 0xF0482C15, 0xFFD6B37A);
        searchField.render(graphics, mouseX, mouseY, partialTick);
        // Placeholder text shows only while the field is empty and not focused.
        if (searchField.getValue().isEmpty() && !searchField.isFocused()) {
            graphics.drawString(font, catalogShown() ? "Search items..." : "Search item or buyer...", leftPos + 22, searchY + 6, 0xFF8D765D, false);
        }
        int moneyX = leftPos + PANEL_WIDTH - 106;
        drawBox(graphics, moneyX, searchY, 92, 20, 0xFF4D351A, 0xFFD9B45C);
        graphics.drawString(font, truncate(format(snapshot.getPlayerBalance()), 82), moneyX + 5, searchY + 6, GOLD, true);

        if (itemCount() == 0) {
            // On Create the empty message is centred under the 200 px grid (leftPos + 14 + 100)
            // instead of the panel.
            int textX = catalogShown() ? leftPos + 114 : centerX;
            graphics.drawCenteredString(font, activeTab.emptyTitle, textX, topPos + 136, GOLD);
            graphics.drawCenteredString(font, activeTab.emptySubtitle, textX, topPos + 148, MUTED);
        }
        for (int i = firstVisible(); i < endVisible(); i++) {
            if (catalogShown()) {
                renderCatalogCell(graphics, cellX(i), cellY(i), filteredCatalog.get(i).stack(), mouseX, mouseY);
            } else {
                renderOrderRow(graphics, cellX(i), cellY(i), filteredOrders.get(i), mouseX, mouseY);
            }
        }
        scroller.renderScrollbar(graphics, trackX(), listY, 5, trackH(), totalRows(), visibleRows, SLOT_BG, 0xFFD6B37A);
        // The create form only exists on the Create tab; its Create Order button sits where the
        // other tabs show nothing.
        if (catalogShown()) {
            renderCreatePanel(graphics, mouseX, mouseY, partialTick);
        }

        drawButton(graphics, leftPos + 14, bottomY, 64, 16, "Refresh", true,
                isIn(mouseX, mouseY, leftPos + 14, bottomY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        graphics.drawCenteredString(font, "Your orders: " + snapshot.getCurrentPlayerActiveOrderCount() + "/" + snapshot.getMaxConcurrentOrdersPerPlayer()
                + "  Board: " + snapshot.getTotalActiveOrderCount() + "/" + snapshot.getMaxTotalActiveOrders(), centerX, bottomY + 4, MUTED);
        renderStatus(graphics);
        renderTooltips(graphics, mouseX, mouseY);
    }

    private void renderOrderRow(GuiGraphics graphics, int x, int y, OrderListingSnapshot order, int mouseX, int mouseY) {
        drawBox(graphics, x, y, ROW_W, ROW_HEIGHT, isIn(mouseX, mouseY, x, y, ROW_W, ROW_HEIGHT) ? 0xFF674523 : 0xFF57361C, 0xFF8D6538);
        graphics.fill(x + 3, y + 3, x + 21, y + 21, SLOT_BG);
        graphics.renderItem(order.requestedItemView(), x + 4, y + 4);
        graphics.drawString(font, truncate(order.getItemName(), 160), x + 26, y + 4, TEXT, true);
        graphics.drawString(font, format(order.getPricePerItem()) + " each", x + 196, y + 4, GOLD, true);
        graphics.drawString(font, order.getRemainingQuantity() + "/" + order.getOriginalQuantity() + " needed", x + 196, y + 15, MUTED, false);
        if (activeTab == Tab.BOARD) {
            graphics.drawString(font, truncate("Buyer: " + order.getBuyerName(), 160), x + 26, y + 15, MUTED, false);
            // The FILL button is drawn enabled only when fulfillProblem finds nothing. Clicking it
            // while disabled still reaches handleRowClick, which shows the reason.
            drawButton(graphics, x + ROW_W - 44, y + 6, 36, 12, "FILL", fulfillProblem(order) == null,
                    isIn(mouseX, mouseY, x + ROW_W - 44, y + 6, 36, 12), 0xFF2E6E2C, 0xFF3D9538);
        } else {
            graphics.drawString(font, "Stored: " + order.getStoredQuantity() + (order.isCancelled() ? "  Cancelled" : ""),
                    x + 26, y + 15, order.getStoredQuantity() > 0 ? GREEN : MUTED, false);
            // CLAIM is enabled once delivered items are stored. CANCEL is enabled only while the
            // order is still active, so a filled or cancelled order can still be claimed from.
            drawButton(graphics, x + ROW_W - 96, y + 6, 44, 12, "CLAIM", order.getStoredQuantity() > 0,
                    isIn(mouseX, mouseY, x + ROW_W - 96, y + 6, 44, 12), 0xFF2E6E2C, 0xFF3D9538);
            drawButton(graphics, x + ROW_W - 48, y + 6, 44, 12, "CANCEL", order.isActive(),
                    isIn(mouseX, mouseY, x + ROW_W - 48, y + 6, 44, 12), 0xFF8A382A, 0xFFA94635);
        }
    }

    private void renderCatalogCell(GuiGraphics graphics, int x, int y, ItemStack stack, int mouseX, int mouseY) {
        // Compared by item and data because selectedItem is a copy and never the same object as
        // the catalog stack.
        boolean selected = !selectedItem.isEmpty() && InventoryCompat.sameItemAndData(stack, selectedItem);
        drawBox(graphics, x, y, 18, 18, selected ? 0xFF765126 : isIn(mouseX, mouseY, x, y, 18, 18) ? 0xFF674523 : SLOT_BG,
                selected ? GOLD : 0xFF8D6538);
        graphics.renderItem(stack, x + 1, y + 1);
    }

    private void renderCreatePanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The form starts right of the catalog grid and its scrollbar.
        int x = leftPos + 236;
        graphics.fill(x, listY, x + 24, listY + 24, SLOT_BG);
        if (selectedItem.isEmpty()) {
            graphics.drawString(font, "Pick an item", x + 31, listY + 3, MUTED, false);
        } else {
            graphics.renderItem(selectedItem, x + 4, listY + 4);
            graphics.drawString(font, truncate(selectedItem.getHoverName().getString(), 140), x + 31, listY + 3, TEXT, true);
        }
        graphics.drawString(font, "Max per order: " + snapshot.getMaxQuantityPerOrder(), x + 31, listY + 14, MUTED, false);

        graphics.drawString(font, "Quantity:", x, listY + 35, MUTED, false);
        drawBox(graphics, leftPos + 318, listY + 30, 66, 18, 0xF0482C15, 0xFFD6B37A);
        quantityField.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, "Price each:", x, listY + 59, MUTED, false);
        drawBox(graphics, leftPos + 318, listY + 54, 66, 18, 0xF0482C15, 0xFFD6B37A);
        priceField.render(graphics, mouseX, mouseY, partialTick);

        // Recomputed every frame from the current field text, so the summary follows each
        // keystroke.
        long reserve = reserve();
        long tax = creationTax(reserve);
        // 10 px apart so the price range line stays above the status line on a 240 px high screen.
        graphics.drawString(font, truncate("Reserve: " + format(reserve), 170), x, listY + 78, TEXT, false);
        graphics.drawString(font, truncate(taxText(tax), 170), x, listY + 88, MUTED, false);
        graphics.drawString(font, truncate("Total: " + format(reserve + tax), 170), x, listY + 98, GOLD, true);
        graphics.drawString(font, truncate("Price: " + format(snapshot.getMinPricePerItem()) + " - " + format(snapshot.getMaxPricePerItem()), 170),
                x, listY + 108, MUTED, false);

        int createX = leftPos + PANEL_WIDTH - 108;
        // Enabled only when createProblem finds nothing; the reason for a disabled button shows in
        // renderTooltips.
        drawButton(graphics, createX, bottomY, 92, 16, "Create Order", createProblem() == null,
                isIn(mouseX, mouseY, createX, bottomY, 92, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    private void renderStatus(GuiGraphics graphics) {
        if (!statusMessage.isEmpty()) {
            // Centred on the screen, so it lines up under the panel and under the modal alike.
            graphics.drawCenteredString(font, truncate(statusMessage, PANEL_WIDTH - 36), width / 2, statusY, statusColor);
        }
    }

    /**
     * Fulfil and cancel share one frame, so their buttons sit in the same places; the amount box
     * only exists in the fulfil modal.
     */
    private void renderModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The near-opaque overlay is drawn first, so whatever sits behind the modal is hidden.
        graphics.fill(0, 0, width, height, 0xF0000000);
        OrderListingSnapshot order = pendingOrder;
        // A modal without an order shows only the overlay.
        if (order == null) {
            return;
        }
        boolean fulfill = modal == Modal.FULFILL;
        int x = modalX();
        int y = modalY();
        drawBox(graphics, x, y, MODAL_W, MODAL_H, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, x + 4, y + 4, MODAL_W - 8, MODAL_H - 8, 0x806B4522);
        graphics.drawString(font, Component.literal(fulfill ? "Fulfill Order" : "Cancel Order").withStyle(ChatFormatting.BOLD),
                x + 12, y + 10, GOLD, true);
        drawButton(graphics, x + MODAL_W - 24, y + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, x + MODAL_W - 24, y + 8, 14, 14), 0xFF8A382A, 0xFFA94635);
        graphics.fill(x + 18, y + 30, x + 40, y + 52, SLOT_BG);
        graphics.renderItem(order.requestedItemView(), x + 21, y + 33);
        graphics.drawString(font, truncate(order.getItemName(), 200), x + 48, y + 37, TEXT, true);

        if (fulfill) {
            graphics.drawString(font, truncate("Buyer: " + order.getBuyerName(), 220), x + 20, y + 58, MUTED, false);
            graphics.drawString(font, "Price each: " + formatExact(order.getPricePerItem()), x + 20, y + 70, GOLD, true);
            graphics.drawString(font, "Needs " + order.getRemainingQuantity() + ", you have " + heldCount(order), x + 20, y + 82, MUTED, false);
            graphics.drawString(font, "Deliver:", x + 20, y + 101, MUTED, false);
            drawBox(graphics, x + 92, y + 96, 82, 18, 0xF0482C15, 0xFFD6B37A);
            amountField.render(graphics, mouseX, mouseY, partialTick);
            // Live preview of the payout: amount times price, with unreadable text counted as 0.
            // For example, 12 at 25 each shows 300.
            graphics.drawString(font, truncate("= " + format(parseInt(amountField.getValue()) * order.getPricePerItem()), 80),
                    x + 180, y + 101, GOLD, true);
        } else {
            // The creation tax is added back only when the order is untouched.
            long taxRefund = order.isUntouched() ? order.getCreationTaxAmount() : 0L;
            graphics.drawString(font, "Open: " + order.getRemainingQuantity() + "/" + order.getOriginalQuantity()
                    + " at " + format(order.getPricePerItem()) + " each", x + 20, y + 58, MUTED, false);
            // Refund = remaining × price + any tax refund; for example, 5 left at 20 each plus 10
            // of tax gives 110.
            graphics.drawString(font, "Refund: " + format(order.getRemainingQuantity() * order.getPricePerItem() + taxRefund),
                    x + 20, y + 72, GOLD, true);
            // The creation tax comes back only for an order nothing was delivered to, the rule
            // OrderActionHandler applies.
            String taxNote = taxRefund > 0 ? "Includes " + format(taxRefund) + " creation tax"
                    : order.getCreationTaxAmount() > 0 ? "Creation tax is not refunded" : "";
            graphics.drawString(font, taxNote, x + 20, y + 86, MUTED, false);
            if (order.getStoredQuantity() > 0) {
                graphics.drawString(font, "Delivered items remain claimable.", x + 20, y + 98, MUTED, false);
            }
        }

        int buttonY = y + MODAL_H - 26;
        drawButton(graphics, x + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, x + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        // Confirm for a cancel is always enabled. Deliver is enabled only when deliverProblem
        // accepts the amount.
        drawButton(graphics, x + MODAL_W - 84, buttonY, 64, 16, fulfill ? "Deliver" : "Confirm", !fulfill || deliverProblem(order) == null,
                isIn(mouseX, mouseY, x + MODAL_W - 84, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * A blocked button explains itself; a row shows the order's details; a catalog cell shows the
     * item's own tooltip.
     */
    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int index = indexAt(mouseX, mouseY);
        // Catalog cells show the item's own tooltip with a click hint added.
        if (index >= 0 && catalogShown()) {
            itemTooltip(graphics, filteredCatalog.get(index).stack(),
                    List.of(Component.literal("Click to order this item").withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
        } else if (index >= 0) {
            OrderListingSnapshot order = filteredOrders.get(index);
            int y = cellY(index);
            String problem = fulfillProblem(order);
            // On the Board, hovering a blocked FILL button explains the block in place of the
            // order details.
            if (activeTab == Tab.BOARD && problem != null && isIn(mouseX, mouseY, cellX(index) + ROW_W - 44, y + 6, 36, 12)) {
                tooltip(graphics, Component.literal(problem), mouseX, mouseY);
                return;
            }
            itemTooltip(graphics, order.requestedItemView(), List.of(
                    Component.literal("Buyer: " + order.getBuyerName()).withStyle(ChatFormatting.GRAY),
                    Component.literal("Price each: " + formatExact(order.getPricePerItem())).withStyle(ChatFormatting.YELLOW),
                    Component.literal("Remaining: " + order.getRemainingQuantity() + "/" + order.getOriginalQuantity()).withStyle(ChatFormatting.GRAY),
                    Component.literal("Stored: " + order.getStoredQuantity()).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (catalogShown() && createProblem() != null && isIn(mouseX, mouseY, leftPos + PANEL_WIDTH - 108, bottomY, 92, 16)) {
            tooltip(graphics, Component.literal(createProblem()), mouseX, mouseY);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // An open modal takes every click, so nothing behind it can be pressed.
        if (modal != Modal.NONE) {
            // Non-left clicks are consumed without acting. Left clicks go to handleModalClick,
            // which always returns true.
            return button != 0 || handleModalClick(mouseX, mouseY);
        }
        if (button != 0 || !snapshot.isOrdersEnabled()) {
            return super.handleMouseClicked(mouseX, mouseY, button);
        }

        // Every field loses focus first. A click on a field refocuses it below, so a click
        // anywhere else leaves none focused.
        focus(null);
        for (Tab tab : Tab.values()) {
            if (isIn(mouseX, mouseY, tabX(tab), tabY, tab.tabWidth, 18)) {
                setActiveTab(tab);
                return true;
            }
        }
        if (isIn(mouseX, mouseY, leftPos + 14, searchY, 248, 20)) {
            return focusField(searchField, mouseX, mouseY);
        }
        if (isIn(mouseX, mouseY, leftPos + 14, bottomY, 64, 16)) {
            // The status stays at "Refreshing..." until updateSnapshot sees the flag and reports
            // the refresh.
            refreshing = true;
            setStatus("Refreshing orders...", GOLD);
            refreshSender.accept(new OrderPackets.OpenOrdersRequestPayload());
            return true;
        }
        // Tried before the list and form hit tests, so a click on the track scrolls rather than
        // selecting.
        if (scroller.handleTrackClick(mouseX, mouseY, trackX(), listY, 5, trackH(), totalRows(), visibleRows)) {
            return true;
        }
        if (catalogShown()) {
            if (isIn(mouseX, mouseY, leftPos + 318, listY + 30, 66, 18)) return focusField(quantityField, mouseX, mouseY);
            if (isIn(mouseX, mouseY, leftPos + 318, listY + 54, 66, 18)) return focusField(priceField, mouseX, mouseY);
            if (isIn(mouseX, mouseY, leftPos + PANEL_WIDTH - 108, bottomY, 92, 16)) {
                submitCreate();
                return true;
            }
        }

        // Nothing else was hit, so the click is tested against the visible rows or cells last.
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return super.handleMouseClicked(mouseX, mouseY, button);
        }
        if (catalogShown()) {
            // Stores a copy, so the selection is independent of the catalog's stack.
            selectedItem = filteredCatalog.get(index).stack().copy();
            return true;
        }
        // Passes coordinates relative to the row's top-left, which is what handleRowClick's button
        // boxes use.
        handleRowClick(filteredOrders.get(index), mouseX - cellX(index), mouseY - cellY(index));
        return true;
    }

    /**
     * Offsets are relative to the row and match renderOrderRow's buttons. A blocked button
     * reports why in the status line instead of acting.
     */
    private void handleRowClick(OrderListingSnapshot order, double dx, double dy) {
        if (activeTab == Tab.BOARD && isIn(dx, dy, ROW_W - 44, 6, 36, 12)) {
            String problem = fulfillProblem(order);
            if (problem != null) {
                setStatus(problem, RED);
            } else {
                // The amount is prefilled with what can be delivered: an order needing 64 from a
                // player holding 40 starts at 40.
                amountField.setValue(Integer.toString(Math.min(order.getRemainingQuantity(), heldCount(order))));
                openModal(Modal.FULFILL, order);
                focus(amountField);
            }
        } else if (activeTab == Tab.MY && isIn(dx, dy, ROW_W - 96, 6, 44, 12)) {
            if (order.getStoredQuantity() <= 0) {
                setStatus("No delivered items to claim yet", RED);
            } else {
                // Claiming needs no confirmation, so the request goes out at once.
                claimSender.accept(new OrderPackets.ClaimOrderItemsRequestPayload(order.getId()));
                setStatus("Claim request sent...", GOLD);
            }
        } else if (activeTab == Tab.MY && isIn(dx, dy, ROW_W - 48, 6, 44, 12)) {
            if (order.isActive()) {
                openModal(Modal.CANCEL, order);
            } else {
                setStatus("Nothing left to cancel on that order", RED);
            }
        }
    }

    private boolean handleModalClick(double mouseX, double mouseY) {
        int x = modalX();
        int y = modalY();
        int buttonY = y + MODAL_H - 26;
        focus(null);
        // The X and Back buttons both close the modal without sending anything.
        if (isIn(mouseX, mouseY, x + MODAL_W - 24, y + 8, 14, 14) || isIn(mouseX, mouseY, x + 20, buttonY, 64, 16)) {
            closeModal();
        } else if (modal == Modal.FULFILL && isIn(mouseX, mouseY, x + 92, y + 96, 82, 18)) {
            focusField(amountField, mouseX, mouseY);
        } else if (isIn(mouseX, mouseY, x + MODAL_W - 84, buttonY, 64, 16)) {
            confirmModal();
        }
        // Always true, so clicks outside the buttons are absorbed by the modal.
        return true;
    }

    /**
     * The request carries the price per item that the modal showed, so a reprice in between is
     * refused by the server rather than paid at another price.
     */
    private void confirmModal() {
        if (pendingOrder == null) {
            return;
        }
        if (modal == Modal.CANCEL) {
            // A cancel is not checked on the client; the modal stays open until showResult closes
            // it on success.
            cancelSender.accept(new OrderPackets.CancelOrderRequestPayload(pendingOrder.getId()));
            setStatus("Cancel request sent...", GOLD);
            return;
        }
        // A delivery is checked against the current amount text and inventory again, because both
        // may have changed since the modal opened.
        String problem = deliverProblem(pendingOrder);
        if (problem != null) {
            setStatus(problem, RED);
            return;
        }
        fulfillSender.accept(new OrderPackets.FulfillOrderRequestPayload(
                pendingOrder.getId(), pendingOrder.getPricePerItem(), parseInt(amountField.getValue())));
        setStatus("Delivery request sent...", GOLD);
    }

    private void submitCreate() {
        String problem = createProblem();
        if (problem != null) {
            setStatus(problem, RED);
            return;
        }
        createSender.accept(new OrderPackets.CreateOrderRequestPayload(
                selectedItem.copy(), parseInt(quantityField.getValue()), parseMoney(priceField.getValue())));
        setStatus("Create order request sent...", GOLD);
    }

    /**
     * The first rule the create form breaks, in the order OrderActionHandler checks them, or null
     * when the order can be sent. The server checks all of them again.
     */
    private String createProblem() {
        // An unreadable quantity parses to 0 and fails the range check below.
        int quantity = parseInt(quantityField.getValue());
        if (selectedItem.isEmpty()) {
            return "Pick an item to order";
        }
        if (quantity < 1 || quantity > snapshot.getMaxQuantityPerOrder()) {
            return "Quantity must be 1 to " + snapshot.getMaxQuantityPerOrder();
        }
        // Checked before the price limits because parseMoney would turn a parse error into 0,
        // which would give the less useful minimum-price message.
        if (MoneyFormat.parse(priceField.getValue()) instanceof MoneyFormat.ParseResult.Err err) {
            return MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        }
        long price = parseMoney(priceField.getValue());
        if (price < snapshot.getMinPricePerItem()) {
            return "Price per item must be at least " + format(snapshot.getMinPricePerItem());
        }
        if (price > snapshot.getMaxPricePerItem()) {
            return "Price per item cannot exceed " + format(snapshot.getMaxPricePerItem());
        }
        // Both limits come from the snapshot, so they can lag behind the server until the next
        // refresh.
        if (snapshot.getCurrentPlayerActiveOrderCount() >= snapshot.getMaxConcurrentOrdersPerPlayer()) {
            return "You reached your order limit";
        }
        if (snapshot.getTotalActiveOrderCount() >= snapshot.getMaxTotalActiveOrders()) {
            return "The orders board is full";
        }
        long reserve = reserve();
        long total = reserve + creationTax(reserve);
        // The balance must cover the reserve plus the tax; for example, a 16000 reserve with 5%
        // tax needs 16800.
        return snapshot.getPlayerBalance() < total ? "Need " + format(total) + " to create this order" : null;
    }

    /**
     * Quantity × price per item; an overflow shows as the largest amount, which no balance
     * covers.
     */
    private long reserve() {
        try {
            // Quantity × price, with negative quantities counted as 0; for example, 64 at 250 each
            // gives 16000.
            return Math.multiplyExact(Math.max(0, parseInt(quantityField.getValue())), parseMoney(priceField.getValue()));
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The rule of OrderActionHandler.calculateCreationTax: no tax when taxing is off, the percent
     * is not positive, or the player holds fewer active orders than the tax-free allowance.
     */
    private long creationTax(long reserve) {
        int percent = snapshot.getOrdersCreationTaxPercent();
        if (!snapshot.isOrdersTaxEnabled() || percent <= 0
                || snapshot.getCurrentPlayerActiveOrderCount() < snapshot.getOrdersTaxFreeListing()) {
            return 0L;
        }
        // The percent is applied separately to the hundreds and to the remainder to keep the
        // product small. For example, 12345 at 5% gives 123 * 5 + 45 * 5 / 100 = 615 + 2 = 617,
        // the floor of 617.25.
        return reserve / 100L * percent + reserve % 100L * percent / 100L;
    }

    private String taxText(long tax) {
        // Tests the same conditions as creationTax, in the same order, to label which case gave
        // the amount.
        if (!snapshot.isOrdersTaxEnabled() || snapshot.getOrdersCreationTaxPercent() <= 0) {
            return "Creation tax: none";
        }
        if (snapshot.getCurrentPlayerActiveOrderCount() < snapshot.getOrdersTaxFreeListing()) {
            return "Creation tax: free (first " + snapshot.getOrdersTaxFreeListing() + ")"; // short enough for the 170 px line
        }
        return "Creation tax (" + snapshot.getOrdersCreationTaxPercent() + "%): " + format(tax);
    }

    private String fulfillProblem(OrderListingSnapshot order) {
        // Checked in order: inactive, then the player's own order, then nothing held. The first
        // match is the message shown.
        if (!order.isActive()) {
            return "That order is already filled";
        }
        if (isOwn(order)) {
            return "You cannot fulfill your own order";
        }
        return heldCount(order) <= 0 ? "You have no " + order.getItemName() + " to deliver" : null;
    }

    private String deliverProblem(OrderListingSnapshot order) {
        // The largest allowed amount is the smaller of what the order still needs and what the
        // player holds. Needing 10 and holding 4 gives "Deliver 1 to 4"; holding none rejects any
        // amount.
        int most = Math.min(order.getRemainingQuantity(), heldCount(order));
        int amount = parseInt(amountField.getValue());
        return amount < 1 || amount > most ? "Deliver 1 to " + most : null;
    }

    /**
     * Counts matching items in the main inventory only, as the server does when it takes them.
     */
    private int heldCount(OrderListingSnapshot order) {
        // With no client player, the count is 0, which blocks fulfilling.
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        int count = 0;
        // Adds up the counts of all matching stacks, so items split across slots count together.
        for (ItemStack stack : InventoryCompat.mainItems(minecraft.player)) {
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, order.requestedItemView())) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private boolean isOwn(OrderListingSnapshot order) {
        // False when there is no client player, so no order counts as the player's own.
        return minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(order.getBuyerUuid());
    }

    private void openModal(Modal kind, OrderListingSnapshot order) {
        // Focus is dropped first so no panel field keeps typing while the modal is open. The
        // caller may then focus the amount field.
        focus(null);
        modal = kind;
        pendingOrder = order;
    }

    private void closeModal() {
        // Clears pendingOrder together with modal, which keeps the two in step.
        modal = Modal.NONE;
        pendingOrder = null;
        focus(null);
    }

    /**
     * Choosing the shown tab again keeps the scroll position; a real switch starts at the top.
     */
    private void setActiveTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        // Closing any open modal also drops pendingOrder before the list changes.
        closeModal();
        scroller.reset();
        rebuildList();
    }

    /**
     * Only one field takes typed input at a time.
     */
    private void focus(EditBox target) {
        for (EditBox field : new EditBox[] {searchField, quantityField, priceField, amountField}) {
            // Skips fields not built yet; otherwise sets focus on exactly the target, or on none
            // when target is null.
            if (field != null) {
                field.setFocused(field == target);
            }
        }
    }

    private boolean focusField(EditBox field, double mouseX, double mouseY) {
        focus(field);
        // Forwards the click to the field as a left click after focusing it.
        clickWidget(field, mouseX, mouseY, 0);
        return true;
    }

    private EditBox focusedField() {
        // Returns the first focused field in a fixed order; focus keeps at most one focused.
        for (EditBox field : new EditBox[] {searchField, quantityField, priceField, amountField}) {
            if (field != null && field.isFocused()) {
                return field;
            }
        }
        return null;
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Inside a modal Escape and the inventory key close only the modal and Enter confirms it;
        // other keys go to the amount field or are swallowed.
        if (modal != Modal.NONE) {
            // The inventory key closes the modal only when the amount field is not focused;
            // otherwise the key goes to that field below.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE || (isInventoryKey(keyCode, scanCode) && !amountField.isFocused())) {
                closeModal();
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmModal();
            } else if (amountField.isFocused()) {
                widgetKeyPressed(amountField, keyCode, scanCode, modifiers);
            }
            // Every key is consumed while a modal is open, so nothing reaches the panel behind it.
            return true;
        }
        // A focused field takes every key, so the inventory key's letter is typed, not obeyed.
        EditBox focused = focusedField();
        if (focused != null) {
            widgetKeyPressed(focused, keyCode, scanCode, modifiers);
            return true;
        }
        if (isInventoryKey(keyCode, scanCode)) {
            // With no field focused, the inventory key closes the whole screen.
            onClose();
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        EditBox focused = focusedField();
        if (focused != null) {
            widgetCharTyped(focused, codePoint, modifiers);
            return true;
        }
        // While a modal is open with no focused field, typed characters are swallowed.
        return modal != Modal.NONE || super.handleCharTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive wheel value scrolls toward the top, one row per notch.
        if (modal == Modal.NONE && scrollY != 0) {
            // Moves exactly one line per event, whatever the wheel's magnitude.
            scroller.scrollBy(scrollY > 0 ? -1 : 1, totalRows(), visibleRows);
        }
        // Always consumed, including while a modal is open.
        return true;
    }

    /**
     * Each message restarts the 80-tick timer, about 4 seconds.
     */
    private void setStatus(String message, int color) {
        // A null message becomes empty, which renderStatus treats as nothing to draw.
        statusMessage = message == null ? "" : message;
        statusColor = color;
        statusTicks = 80;
    }

    @Override
    public void tick() {
        super.tick();
        // Only counts down while positive. The message is cleared on the tick that reaches 0, so a
        // later setStatus starts a fresh 80 ticks.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = "";
        }
    }

    private String format(long amount) {
        // Uses the snapshot's money style for compact display; formatExact is used where the
        // precise price must be seen.
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    private String formatExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Empty, non-numeric or out-of-int-range text gives 0, which every caller rejects.
     */
    private static int parseInt(String value) {
        try {
            long parsed = Long.parseLong(value);
            // "3000000000" exceeds int range and becomes 0. Text too long for a long throws and
            // also becomes 0.
            return parsed > Integer.MAX_VALUE ? 0 : (int) parsed;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Any parse error becomes 0, which is below every minimum price.
     */
    private static long parseMoney(String value) {
        return MoneyFormat.parse(value) instanceof MoneyFormat.ParseResult.Ok ok ? ok.value() : 0L;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    /**
     * A catalog stack paired with its search text, computed once when the catalog is built.
     */
    private record CatalogEntry(ItemStack stack, String searchText) {
    }

    /**
     * Declaration order is the left-to-right tab order; tabX sums the widths of the earlier
     * constants. Each constant carries its label, pixel width and empty-list messages.
     */
    private enum Tab {
        BOARD("Board", 70, "No open orders", "Create one in the Create tab"),
        MY("My Orders", 86, "You have no orders", "Create one in the Create tab"),
        CREATE("Create", 68, "No items found", "Try a different search");

        private final String label;
        private final int tabWidth;
        private final String emptyTitle;
        private final String emptySubtitle;

        Tab(String label, int tabWidth, String emptyTitle, String emptySubtitle) {
            this.label = label;
            this.tabWidth = tabWidth;
            this.emptyTitle = emptyTitle;
            this.emptySubtitle = emptySubtitle;
        }
    }

    /**
     * NONE means no modal is open; FULFILL and CANCEL choose the modal's content and what Confirm
     * sends.
     */
    private enum Modal {
        NONE,
        FULFILL,
        CANCEL
    }
}
