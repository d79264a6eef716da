/*
 * Client-side market screen that shows a server-sent MarketSnapshot in four tabs and turns clicks
 * into request payloads passed to the four Consumer senders given to the constructor. The
 * snapshot's listings are copied into listings, then rebuildRows filters them by tab and search
 * text into filteredListings, and rowsPerPage, which init derives from the window height, pages
 * them. At most one confirmation modal is open at a time, and while it is, render and the input
 * handlers send everything to it and the panel is not drawn. Server replies come back through
 * updateSnapshot, handleBuyResult and handleActionResult, which swap in fresh data, close modals
 * and set the timed status line.
 */
package com.elrezo.economy.client.market;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.market.MarketListingSnapshot;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.market.MarketSnapshot;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Market screen with browse, own-listings, create and returned-items tabs.
 */
public class MarketScreen extends EconomyScreen {
    /**
     * Fixed panel width. leftPos centres the panel, and nearly every x coordinate below is an
     * offset from leftPos, e.g. moneyX = leftPos + 424 - 106.
     */
    private static final int PANEL_WIDTH = 424;
    /**
     * Preferred panel height. init lowers it to the window height minus 8 on short windows, which
     * also lowers rowsPerPage.
     */
    private static final int IDEAL_PANEL_HEIGHT = 272;

    /**
     * Each row takes a 26 px pitch (23 + 3). renderRows, renderListingTooltips and
     * handleListingRowClick all use this pitch and must agree, or clicks and tooltips land on the
     * wrong row.
     */
    private static final int ROW_HEIGHT = 23;
    private static final int ROW_GAP = 3;

    /**
     * Formats the "Listed:" time on My Listings in the system default zone, so creation millis
     * show in the player's local time.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    /**
     * Latest server data, replaced by updateSnapshot. The balance, listing limits, currency and
     * expiration days are read from it at draw and click time, not cached.
     */
    private MarketSnapshot snapshot;
    /**
     * Each sender takes one request payload and returns nothing. Results come back later through
     * handleBuyResult, handleActionResult or updateSnapshot.
     */
    private final Consumer<MarketPackets.MarketBuyRequestPayload> buySender;
    private final Consumer<MarketPackets.OpenMarketRequestPayload> refreshSender;
    private final Consumer<MarketPackets.CreateMarketListingRequestPayload> createSender;
    private final Consumer<MarketPackets.MarketManageListingRequestPayload> manageSender;

    /**
     * The screen's own copy of the snapshot listings, replaced whole on every update.
     * resolveListing searches it by id.
     */
    private List<MarketListingSnapshot> listings;
    /**
     * Rows for the current tab and search, refilled in place by rebuildRows. A page is the slice
     * starting at currentPage * rowsPerPage.
     */
    private final List<MarketListingSnapshot> filteredListings = new ArrayList<>();

    /**
     * Zero-based page index. rebuildRows pulls it back to the last page when the filtered list
     * shrinks.
     */
    private int currentPage;
    /**
     * Lowercased, trimmed query. It lives outside the EditBox so it survives init creating a new
     * search field.
     */
    private String searchText = "";

    private EditBox searchField;
    private EditBox createQuantityField;
    private EditBox createPriceField;
    private EditBox repriceField;

    private Tab activeTab = Tab.BROWSE;
    private Modal modal = Modal.NONE;

    /**
     * Layout coordinates, all computed in init from the window size. They hold zero until the
     * first init.
     */
    private int leftPos;
    private int topPos;
    private int panelH;
    private int rowsPerPage;
    private int statusY;

    private int browseTabX;
    private int myTabX;
    private int createTabX;
    private int returnedTabX;
    private int tabY;

    private int searchX;
    private int searchY;
    private int searchW;
    private int searchH;
    private int moneyX;
    private int moneyY;
    private int moneyW;

    private int rowX;
    private int rowY;
    private int rowW;

    private int prevX;
    private int nextX;
    private int refreshX;
    private int bottomY;

    private int inventoryX;
    private int inventoryY;
    private int createQuantityBoxX;
    private int createQuantityBoxY;
    private int createPriceBoxX;
    private int createPriceBoxY;
    private int createSubmitX;
    private int createSubmitY;
    private int createRefreshX;
    /**
     * Index into the InventoryCompat.mainItems list, not a grid position. -1 means no selection,
     * and getClientInventoryStack turns that into an empty stack.
     */
    private int selectedInventorySlot = -1;

    /**
     * The listing each modal acts on. Each open method sets only its own field, and closeModal
     * clears all four plus repriceField.
     */
    private MarketListingSnapshot pendingPurchase;
    private MarketListingSnapshot pendingCancel;
    private MarketListingSnapshot pendingReprice;
    private MarketListingSnapshot detailsListing;

    /**
     * Status line text and ARGB color. setStatus restarts statusTicks, and tick blanks the message
     * when it runs out.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFCC42;
    /**
     * Set by refreshMarket so the next updateSnapshot reports "Market refreshed."; that update
     * clears it again.
     */
    private boolean refreshing;
    private int statusTicks;

    public MarketScreen(MarketSnapshot snapshot,
                        Consumer<MarketPackets.MarketBuyRequestPayload> buySender,
                        Consumer<MarketPackets.OpenMarketRequestPayload> refreshSender,
                        Consumer<MarketPackets.CreateMarketListingRequestPayload> createSender,
                        Consumer<MarketPackets.MarketManageListingRequestPayload> manageSender) {
        // The listings are copied here, so later filtering never touches the snapshot's own list.
        super(Component.translatable("screen.migueleconomy.market"));
        this.snapshot = snapshot;
        this.buySender = buySender;
        this.refreshSender = refreshSender;
        this.createSender = createSender;
        this.manageSender = manageSender;
        this.listings = new ArrayList<>(snapshot.getListings());
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on every resize, so all coordinates and
        // widgets below are rebuilt each time.
        super.init();

        // Centres the panel horizontally, e.g. a 640-wide window gives leftPos = (640 - 424) / 2 =
        // 108.
        leftPos = (this.width - PANEL_WIDTH) / 2;
        // Leaves at least 4 px above and below. A 240-high window gives panelH = 232 and topPos =
        // 4.
        panelH = Math.min(IDEAL_PANEL_HEIGHT, this.height - 8);
        topPos = (this.height - panelH) / 2;

        tabY = topPos + 28;

        // Tabs run left to right, each starting 4 px after the previous one ends: Browse 14–84, My
        // 88–174, Create 178–246, Returned 250–334 from leftPos. The widths used in renderTabs and
        // handleTabClick must match these steps.
        browseTabX = leftPos + 14;
        myTabX = browseTabX + 74;
        createTabX = myTabX + 90;
        returnedTabX = createTabX + 72;

        searchX = leftPos + 14;
        searchY = topPos + 53;
        searchW = 248;
        searchH = 20;
        moneyX = leftPos + PANEL_WIDTH - 106;
        moneyY = searchY;
        moneyW = 92;

        rowX = leftPos + 14;
        rowY = topPos + 76;
        rowW = PANEL_WIDTH - 28;
        // The status line sits 38 px above the panel bottom, and the rows must end above it.
        statusY = topPos + panelH - 38;
        // Counts how many 26 px row pitches fit between rowY and 4 px above the status line. The
        // last row needs no trailing gap, hence + ROW_GAP. With panelH 272: (234 - 4 - 76 + 3) /
        // 26 = 6 rows. With panelH 142: 27 / 26 = 1, raised to the floor of 2.
        rowsPerPage = Math.max(2, (statusY - 4 - rowY + ROW_GAP) / (ROW_HEIGHT + ROW_GAP));

        // Bottom bar with Prev, Next, Refresh and the page label, 24 px above the panel bottom.
        bottomY = topPos + panelH - 24;
        prevX = leftPos + 108;
        nextX = leftPos + 250;
        refreshX = leftPos + PANEL_WIDTH - 78;

        // Create-tab layout: the inventory grid starts on the left, and the quantity and price
        // boxes sit in the right-hand column at x 318.
        inventoryX = leftPos + 22;
        inventoryY = topPos + 78;
        createQuantityBoxX = leftPos + 318;
        createQuantityBoxY = topPos + 116;
        createPriceBoxX = leftPos + 318;
        createPriceBoxY = topPos + 140;
        createSubmitX = leftPos + PANEL_WIDTH - 108;
        createSubmitY = bottomY;
        createRefreshX = leftPos + 14;

        // Borderless field inset 8 px and 6 px inside the box drawn by renderTopBar. A click
        // anywhere in the box focuses it.
        searchField = new EditBox(this.font, searchX + 8, searchY + 6, searchW - 16, 12,
                Component.translatable("screen.migueleconomy.search"));
        searchField.setBordered(false);
        searchField.setTextColor(0xFFFFE9C5);
        searchField.setTextColorUneditable(0xFF9C9082);
        searchField.setMaxLength(50);
        // Seeded before the responder is attached, so restoring the text on a resize does not call
        // onSearchChanged and reset the page.
        searchField.setValue(searchText);
        searchField.setResponder(this::onSearchChanged);

        // Both create fields are rebuilt here, so a resize resets typed quantity and price to "1"
        // while selectedInventorySlot is kept.
        createQuantityField = createNumericField(createQuantityBoxX + 7, createQuantityBoxY + 5, 52, 10);
        createQuantityField.setValue("1");
        createPriceField = createMoneyField(createPriceBoxX + 7, createPriceBoxY + 5, 52);
        createPriceField.setValue("1");
        // The reprice box is recentred on a resize, so an open box's field moves with it.
        if (repriceField != null) repriceField.setPosition((width - 270) / 2 + 99, (height - 142) / 2 + 91);

        // rowsPerPage may have changed, so the rows are refiltered and currentPage is clamped
        // again.
        rebuildRows();
    }

    /**
     * Accepts digits only, including an empty string, which parseInt maps to 0. With maxLength 10,
     * "9999999999" passes the filter but exceeds int, so parseInt also falls back to 0.
     */
    private EditBox createNumericField(int x, int y, int width, int maxLength) {
        EditBox field = new EditBox(this.font, x, y, width, 12, Component.literal("Number"));
        field.setBordered(false);
        field.setTextColor(0xFFFFE9C5);
        field.setTextColorUneditable(0xFF9C9082);
        field.setMaxLength(maxLength);
        field.setFilter(value -> value.matches("\\d*"));
        return field;
    }

    /**
     * Money entry limited to 26 characters and MoneyFormat.FIELD_FILTER. Its text is read back
     * through parseMoney, which yields 0 on a parse error.
     */
    private EditBox createMoneyField(int x, int y, int width) {
        EditBox field = new EditBox(this.font, x, y, width, 12, Component.literal("Amount"));
        field.setBordered(false);
        field.setTextColor(0xFFFFE9C5);
        field.setTextColorUneditable(0xFF9C9082);
        field.setMaxLength(26);
        field.setFilter(MoneyFormat.FIELD_FILTER);
        return field;
    }

    /**
     * Takes a new server snapshot. The modal is revalidated before the rows are rebuilt, so
     * pending listings point at objects from the new list.
     */
    public void updateSnapshot(MarketSnapshot snapshot) {
        this.snapshot = snapshot;
        this.listings = new ArrayList<>(snapshot.getListings());
        // Only a refresh started by refreshMarket produces this message. Snapshots arriving for
        // other reasons replace the data silently.
        if (refreshing) {
            refreshing = false;
            setStatus("Market refreshed.", 0xFF6FE06A);
        }
        revalidateOpenModal();
        rebuildRows();
    }

    /**
     * Swaps each pending listing for the object with the same id in the new snapshot, so confirm
     * buttons and prices read current values. A pending listing whose id is gone becomes null. If
     * a modal is open and none of the four resolve, the modal is closed and the player is told to
     * retry.
     */
    private void revalidateOpenModal() {
        pendingPurchase = resolveListing(pendingPurchase);
        pendingCancel = resolveListing(pendingCancel);
        pendingReprice = resolveListing(pendingReprice);
        detailsListing = resolveListing(detailsListing);

        if (modal != Modal.NONE
                && pendingPurchase == null
                && pendingCancel == null
                && pendingReprice == null
                && detailsListing == null) {
            closeModal();
            setStatus("That listing changed; please try again.", 0xFFFF7B63);
        }
    }

    /**
     * Linear search by id through the current listings. It returns the fresh object, or null when
     * the input is null or the id is gone.
     */
    private MarketListingSnapshot resolveListing(MarketListingSnapshot pending) {
        if (pending == null) {
            return null;
        }

        for (MarketListingSnapshot listing : listings) {
            if (listing.getId().equals(pending.getId())) {
                return listing;
            }
        }

        return null;
    }

    /**
     * On success, every modal field is cleared. On failure, only the purchase is dropped and the
     * modal hidden. Either way the server's message is shown.
     */
    public void handleBuyResult(MarketPackets.MarketBuyResultPayload payload) {
        if (payload.success()) {
            closeModal();
        } else {
            pendingPurchase = null;
            modal = Modal.NONE;
        }

        // The same success and failure color pair is used by handleActionResult and the other
        // status calls.
        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Handles results of create, cancel, reprice and reclaim requests. A failure leaves any open
     * modal in place so the player can retry or adjust.
     */
    public void handleActionResult(MarketPackets.MarketActionResultPayload payload) {
        if (payload.success()) {
            if (modal != Modal.NONE) {
                closeModal();
            }

            // After a successful create, the selection and field focus are dropped and the screen
            // switches to My Listings, where the player's active listings are shown.
            if (activeTab == Tab.CREATE) {
                selectedInventorySlot = -1;
                clearFieldFocus();
                setActiveTab(Tab.MY);
            }
        }

        setStatus(payload.message(), payload.success() ? 0xFF6FE06A : 0xFFFF7B63);
    }

    /**
     * Each edit re-filters and jumps back to the first page, so results are never shown from an
     * out-of-range page.
     */
    private void onSearchChanged(String value) {
        searchText = value.toLowerCase(Locale.ROOT).trim();
        currentPage = 0;
        rebuildRows();
    }

    /**
     * Refills filteredListings for the active tab and search, then clamps the page.
     */
    private void rebuildRows() {
        filteredListings.clear();

        // The Create tab has no rows. Emptying the list keeps the tooltip and click loops over
        // filteredListings from finding stale rows.
        if (activeTab == Tab.CREATE) {
            currentPage = 0;
            return;
        }

        // Null when no local player exists, and then My Listings and Returned match nothing.
        UUID playerId = getCurrentPlayerId();
        for (MarketListingSnapshot listing : listings) {
            // Browse shows every active listing, the player's own included, and canBuy later
            // disables buying those. My needs the player as seller and an active listing. Returned
            // needs the player as seller and isReturned.
            boolean tabMatch = activeTab == Tab.BROWSE
                    ? listing.isActive()
                    : activeTab == Tab.MY
                    ? playerId != null && playerId.equals(listing.getSellerUuid()) && listing.isActive()
                    : activeTab == Tab.RETURNED
                    && playerId != null
                    && playerId.equals(listing.getSellerUuid())
                    && listing.isReturned();

            if (!tabMatch || !matchesSearch(listing)) {
                continue;
            }

            filteredListings.add(listing);
        }

        // Keeps the page in range after shrinking, e.g. page index 2 with only 5 matches at 6 rows
        // per page gives one page, so currentPage becomes 0.
        int pageCount = getPageCount();
        if (currentPage >= pageCount) {
            currentPage = Math.max(0, pageCount - 1);
        }
    }

    /**
     * Substring match in Locale.ROOT lowercase over item name, item id, seller name and status
     * name. An empty query matches everything. "iron" would match an item named Iron Block or an
     * id containing iron.
     */
    private boolean matchesSearch(MarketListingSnapshot listing) {
        if (searchText.isEmpty()) {
            return true;
        }

        return listing.getItemName().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getItemId().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getSellerName().toLowerCase(Locale.ROOT).contains(searchText)
                || listing.getStatusDisplayName().toLowerCase(Locale.ROOT).contains(searchText);
    }

    /**
     * Draw order: background, then either the modal or the panel and tab content, then the status
     * line, with tooltips last so they sit on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);

        // An open modal replaces the whole panel. Only the modal and the status line are drawn.
        if (modal != Modal.NONE) {
            renderModal(graphics, mouseX, mouseY, partialTick);
            renderStatus(graphics);
            return;
        }

        renderPanel(graphics);

        renderTabs(graphics, mouseX, mouseY);
        // The Create tab has its own content and tooltips and skips the search bar, rows and
        // pager.
        if (activeTab == Tab.CREATE) {
            renderCreateTab(graphics, mouseX, mouseY, partialTick);
            renderStatus(graphics);
            renderCreateTooltips(graphics, mouseX, mouseY);
            return;
        }

        renderTopBar(graphics, mouseX, mouseY, partialTick);
        renderRows(graphics, mouseX, mouseY);
        renderBottomBar(graphics, mouseX, mouseY);
        renderStatus(graphics);
        renderListingTooltips(graphics, mouseX, mouseY);
    }

    private void renderPanel(GuiGraphics graphics) {
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 12, "Market");
    }

    /**
     * Tab rectangles are 18 px high with widths 70, 86, 68 and 84. handleTabClick tests the same
     * rectangles.
     */
    private void renderTabs(GuiGraphics graphics, int mouseX, int mouseY) {
        drawTab(graphics, browseTabX, tabY, 70, "Browse", activeTab == Tab.BROWSE, isIn(mouseX, mouseY, browseTabX, tabY, 70, 18));
        drawTab(graphics, myTabX, tabY, 86, "My Listings", activeTab == Tab.MY, isIn(mouseX, mouseY, myTabX, tabY, 86, 18));
        drawTab(graphics, createTabX, tabY, 68, "Create", activeTab == Tab.CREATE, isIn(mouseX, mouseY, createTabX, tabY, 68, 18));
        drawTab(graphics, returnedTabX, tabY, 84, "Returned", activeTab == Tab.RETURNED, isIn(mouseX, mouseY, returnedTabX, tabY, 84, 18));
    }

    /**
     * Shows a placeholder only while the search field is empty and unfocused. The balance is cut
     * to fit the 92 px money box.
     */
    private void renderTopBar(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBox(graphics, searchX, searchY, searchW, searchH, 0xF0482C15, 0xFFD6B37A);
        searchField.render(graphics, mouseX, mouseY, partialTick);
        if (searchField.getValue().isEmpty() && !searchField.isFocused()) {
            graphics.drawString(this.font, "Search item, seller, status...", searchX + 8, searchY + 6, 0xFF8D765D, false);
        }

        drawBox(graphics, moneyX, moneyY, moneyW, searchH, 0xFF4D351A, 0xFFD9B45C);
        graphics.drawString(this.font, truncate(format(snapshot.getPlayerBalance()), moneyW - 10),
                moneyX + 5, moneyY + 6, 0xFFFFCC42, true);
    }

    /**
     * Shows a two-line empty message for the tab, or one page of rows. With 6 rows per page and 8
     * matches, page index 1 draws listings 6 and 7 in row slots 0 and 1.
     */
    private void renderRows(GuiGraphics graphics, int mouseX, int mouseY) {
        if (filteredListings.isEmpty()) {
            int centerX = leftPos + PANEL_WIDTH / 2;
            int centerY = topPos + 136;
            graphics.drawCenteredString(this.font, getEmptyTitle(), centerX, centerY, 0xFFFFCC42);
            graphics.drawCenteredString(this.font, getEmptySubtitle(), centerX, centerY + 12, 0xFFC9A77A);
            return;
        }

        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            renderRow(graphics, rowX, y, filteredListings.get(i), mouseX, mouseY);
        }
    }

    /**
     * Draws one row: icon well, item and quantity, a tab-specific second line, the price and
     * action buttons. The button x offsets from the right edge are repeated in
     * renderListingTooltips and handleListingRowClick.
     */
    private void renderRow(GuiGraphics graphics, int x, int y, MarketListingSnapshot listing, int mouseX, int mouseY) {
        boolean hovered = isIn(mouseX, mouseY, x, y, rowW, ROW_HEIGHT);
        drawBox(graphics, x, y, rowW, ROW_HEIGHT, hovered ? 0xFF674523 : 0xFF57361C, 0xFF8D6538);
        graphics.fill(x + 3, y + 3, x + 21, y + 21, 0xFF3A2312);

        ItemStack stack = listing.itemStackView();
        graphics.renderItem(stack, x + 4, y + 4);
        graphics.drawString(this.font, truncate(listing.getItemName() + " x" + listing.getQuantity(), 172), x + 26, y + 4, 0xFFFFE9C5, true);

        // BUY is drawn disabled when canBuy fails, but the click handler still reacts and explains
        // why in the status line.
        if (activeTab == Tab.BROWSE) {
            graphics.drawString(this.font, truncate("Seller: " + listing.getSellerName(), 150), x + 26, y + 15, 0xFFC9A77A, false);
            graphics.drawString(this.font, format(listing.getPrice()), x + 260, y + 7, 0xFFFFCC42, true);
            int buyX = x + rowW - 44;
            drawButton(graphics, buyX, y + 6, 36, 12, "BUY", canBuy(listing),
                    isIn(mouseX, mouseY, buyX, y + 6, 36, 12), 0xFF2E6E2C, 0xFF3D9538);
        } else if (activeTab == Tab.MY) {
            // Listing time comes from the creation millis, shown with TIME_FORMAT.
            graphics.drawString(this.font, "Listed: " + TIME_FORMAT.format(Instant.ofEpochMilli(listing.getCreatedAtEpochMillis())), x + 26, y + 15, 0xFFC9A77A, false);
            graphics.drawString(this.font, format(listing.getPrice()), x + 230, y + 7, 0xFFFFCC42, true);
            int repriceX = x + rowW - 96;
            int cancelX = x + rowW - 48;
            drawButton(graphics, repriceX, y + 6, 44, 12, "PRICE", true,
                    isIn(mouseX, mouseY, repriceX, y + 6, 44, 12), 0xFF5C4226, 0xFF7A5831);
            drawButton(graphics, cancelX, y + 6, 44, 12, "CANCEL", true,
                    isIn(mouseX, mouseY, cancelX, y + 6, 44, 12), 0xFF8A382A, 0xFFA94635);
        } else {
            // The status text is compared with the exact string "Expired" to pick the warning
            // color.
            graphics.drawString(this.font, "Status: " + listing.getStatusDisplayName(), x + 26, y + 15,
                    listing.getStatusDisplayName().equals("Expired") ? 0xFFFF7B63 : 0xFFC9A77A, false);
            graphics.drawString(this.font, format(listing.getPrice()), x + 228, y + 7, 0xFFFFCC42, true);
            int reclaimX = x + rowW - 62;
            drawButton(graphics, reclaimX, y + 6, 54, 12, "RECLAIM", true,
                    isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12), 0xFF2E6E2C, 0xFF3D9538);
        }
    }

    /**
     * Prev and Next are enabled only when a page exists in that direction. The label is 1-based,
     * e.g. "Page 2/3".
     */
    private void renderBottomBar(GuiGraphics graphics, int mouseX, int mouseY) {
        int pageCount = getPageCount();
        boolean prevEnabled = currentPage > 0;
        boolean nextEnabled = currentPage < pageCount - 1;

        drawButton(graphics, prevX, bottomY, 56, 16, "< Prev", prevEnabled,
                isIn(mouseX, mouseY, prevX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, nextX, bottomY, 56, 16, "Next >", nextEnabled,
                isIn(mouseX, mouseY, nextX, bottomY, 56, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, refreshX, bottomY, 64, 16, "Refresh", true,
                isIn(mouseX, mouseY, refreshX, bottomY, 64, 16), 0xFF5C4226, 0xFF7A5831);

        String page = "Page " + (currentPage + 1) + "/" + pageCount;
        graphics.drawCenteredString(this.font, page, leftPos + PANEL_WIDTH / 2, bottomY + 4, 0xFFC9A77A);
    }

    /**
     * Inventory grid on the left and selection details, price fields and limits in a right column
     * at leftPos + 226.
     */
    private void renderCreateTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(this.font, "Inventory", inventoryX, inventoryY - 12, 0xFFFFCC42, false);
        renderInventoryGrid(graphics, mouseX, mouseY);

        int rightX = leftPos + 226;
        graphics.drawString(this.font, "Selected", rightX, inventoryY - 12, 0xFFFFCC42, false);
        // The selected stack is read fresh from the inventory each frame. If the slot empties,
        // "None" shows and canSubmitCreate fails.
        ItemStack selected = getSelectedInventoryStack();
        if (selected.isEmpty()) {
            graphics.drawString(this.font, "None", rightX, inventoryY + 8, 0xFFC9A77A, false);
        } else {
            graphics.fill(rightX, inventoryY + 2, rightX + 24, inventoryY + 26, 0xFF3A2312);
            graphics.renderItem(selected, rightX + 4, inventoryY + 6);
            graphics.renderItemDecorations(this.font, selected, rightX + 4, inventoryY + 6);
            graphics.drawString(this.font, truncate(selected.getHoverName().getString(), 128), rightX + 31, inventoryY + 8, 0xFFFFE9C5, true);
            graphics.drawString(this.font, "Available: " + selected.getCount(), rightX + 31, inventoryY + 20, 0xFFC9A77A, false);
        }

        graphics.drawString(this.font, "Quantity:", rightX, createQuantityBoxY + 5, 0xFFC9A77A, false);
        drawBox(graphics, createQuantityBoxX, createQuantityBoxY, 66, 18, 0xF0482C15, 0xFFD6B37A);
        createQuantityField.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(this.font, "Price:", rightX, createPriceBoxY + 5, 0xFFC9A77A, false);
        drawBox(graphics, createPriceBoxX, createPriceBoxY, 66, 18, 0xF0482C15, 0xFFD6B37A);
        createPriceField.render(graphics, mouseX, mouseY, partialTick);

        // The total comes from getCreateTotalText, which shows the typed price, not quantity times
        // price.
        graphics.drawString(this.font, truncate("Total: " + getCreateTotalText(), 170), rightX, topPos + 160, 0xFFFFCC42, true);
        // Both limit lines read the snapshot counts that canSubmitCreate checks, e.g. "Your
        // listings: 5/5" means creation is blocked.
        graphics.drawString(this.font,
                "Your listings: " + snapshot.getCurrentPlayerActiveListingCount() + "/" + snapshot.getMaxListingsPerPlayer(),
                rightX, topPos + 172, 0xFFC9A77A, false);
        graphics.drawString(this.font,
                "Market active: " + snapshot.getTotalActiveListingCount() + "/" + snapshot.getMaxTotalListings(),
                rightX, topPos + 184, 0xFFC9A77A, false);

        drawButton(graphics, createRefreshX, createSubmitY, 64, 16, "Refresh", true,
                isIn(mouseX, mouseY, createRefreshX, createSubmitY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, createSubmitX, createSubmitY, 92, 16, "List Item", canSubmitCreate(),
                isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * Four rows of nine 18 px cells on a 20 px pitch. getInventorySlotForGridIndex maps each cell
     * to a slot, so the hotbar appears as the bottom row.
     */
    private void renderInventoryGrid(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            int slot = getInventorySlotForGridIndex(gridIndex);
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            boolean hovered = isIn(mouseX, mouseY, x, y, 18, 18);
            boolean selected = slot == selectedInventorySlot;
            drawBox(graphics, x, y, 18, 18, selected ? 0xFF765126 : hovered ? 0xFF674523 : 0xFF3A2312,
                    selected ? 0xFFFFCC42 : 0xFF8D6538);

            ItemStack stack = getClientInventoryStack(slot);
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x + 1, y + 1);
                graphics.renderItemDecorations(this.font, stack, x + 1, y + 1);
            }
        }
    }

    /**
     * Nothing is drawn once tick has blanked the message. Long messages are cut to the panel width
     * minus 36.
     */
    private void renderStatus(GuiGraphics graphics) {
        if (!statusMessage.isEmpty()) {
            graphics.drawCenteredString(this.font, truncate(statusMessage, PANEL_WIDTH - 36), leftPos + PANEL_WIDTH / 2, statusY, statusColor);
        }
    }

    /**
     * Each branch also needs its pending listing, so a modal whose listing is null draws no
     * overlay.
     */
    private void renderModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (modal == Modal.BUY && pendingPurchase != null) {
            renderBuyModal(graphics, mouseX, mouseY);
        } else if (modal == Modal.CANCEL && pendingCancel != null) {
            renderCancelModal(graphics, mouseX, mouseY);
        } else if (modal == Modal.REPRICE && pendingReprice != null) {
            renderRepriceModal(graphics, mouseX, mouseY, partialTick);
        } else if (modal == Modal.DETAILS && detailsListing != null) {
            renderDetailsModal(graphics, mouseX, mouseY);
        }
    }

    /**
     * 250×132 centred box. handleBuyModalClick repeats these numbers and they must stay equal.
     * Confirm is enabled by canBuy against the current snapshot balance.
     */
    private void renderBuyModal(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, 0xF0000000);

        int modalW = 250;
        int modalH = 132;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.drawString(this.font, Component.literal("Confirm Purchase").withStyle(ChatFormatting.BOLD),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(graphics, pendingPurchase, modalX + 18, modalY + 35, 176);
        graphics.drawString(this.font, "Seller: " + truncate(pendingPurchase.getSellerName(), 120),
                modalX + 20, modalY + 66, 0xFFC9A77A, false);
        graphics.drawString(this.font, "Price: " + format(pendingPurchase.getPrice()),
                modalX + 20, modalY + 80, 0xFFFFCC42, true);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
        drawButton(graphics, modalX + modalW - 80, buttonY, 64, 16, "Confirm", canBuy(pendingPurchase),
                isIn(mouseX, mouseY, modalX + modalW - 80, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * 280×134 centred box, matched by handleCancelModalClick. The text tells the player the item
     * goes to Returned Items rather than straight back.
     */
    private void renderCancelModal(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, 0xF0000000);

        int modalW = 280;
        int modalH = 134;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.drawString(this.font, Component.literal("Cancel Listing").withStyle(ChatFormatting.BOLD),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(graphics, pendingCancel, modalX + 18, modalY + 35, 190);

        graphics.drawString(this.font, "Moves this item to Returned Items.",
                modalX + 20, modalY + 68, 0xFFC9A77A, false);
        graphics.drawString(this.font, "Use Reclaim there to get it back.",
                modalX + 20, modalY + 82, 0xFFC9A77A, false);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Cancel", true,
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF8A382A, 0xFFA94635);
    }

    /**
     * 270×142 centred box. The price box at +92, +86 (82×18) holds repriceField inset at +99, +91,
     * a position set in openRepriceModal and restored in init.
     */
    private void renderRepriceModal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xF0000000);

        int modalW = 270;
        int modalH = 142;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.drawString(this.font, Component.literal("Reprice Listing").withStyle(ChatFormatting.BOLD),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(graphics, pendingReprice, modalX + 18, modalY + 35, 176);

        graphics.drawString(this.font, "Current: " + format(pendingReprice.getPrice()),
                modalX + 20, modalY + 68, 0xFFC9A77A, false);
        graphics.drawString(this.font, "New price:", modalX + 20, modalY + 91, 0xFFC9A77A, false);
        drawBox(graphics, modalX + 92, modalY + 86, 82, 18, 0xF0482C15, 0xFFD6B37A);
        // Null-checked because repriceField exists only between openRepriceModal and closeModal.
        if (repriceField != null) {
            repriceField.render(graphics, mouseX, mouseY, partialTick);
        }

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + 20, buttonY, 64, 16, "Back", true,
                isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Save", canSubmitReprice(),
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF2E6E2C, 0xFF3D9538);
    }

    /**
     * 292×158 centred box, matched by handleDetailsModalClick. It shows the exact price and
     * remaining time, with the time in the warning color when the listing is not active.
     */
    private void renderDetailsModal(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(0, 0, width, height, 0xF0000000);

        int modalW = 292;
        int modalH = 158;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        drawBox(graphics, modalX, modalY, modalW, modalH, 0xF03A2110, 0xFFD6B37A);
        outline(graphics, modalX + 4, modalY + 4, modalW - 8, modalH - 8, 0x806B4522);

        graphics.drawString(this.font, Component.literal("Listing Details").withStyle(ChatFormatting.BOLD),
                modalX + 12, modalY + 10, 0xFFFFCC42, true);
        drawButton(graphics, modalX + modalW - 24, modalY + 8, 14, 14, "X", true,
                isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14), 0xFF8A382A, 0xFFA94635);

        renderListingSummary(graphics, detailsListing, modalX + 18, modalY + 36, 210);

        graphics.drawString(this.font, "Seller: " + detailsListing.getSellerName(),
                modalX + 20, modalY + 70, 0xFFC9A77A, false);
        graphics.drawString(this.font, "Item ID: " + truncate(detailsListing.getItemId(), 210),
                modalX + 20, modalY + 84, 0xFFC9A77A, false);
        graphics.drawString(this.font, "Price: " + formatExact(detailsListing.getPrice()),
                modalX + 20, modalY + 98, 0xFFFFCC42, true);
        graphics.drawString(this.font, "Expires in: " + getRemainingExpirationText(detailsListing),
                modalX + 20, modalY + 112,
                detailsListing.isActive() ? 0xFFC9A77A : 0xFFFF7B63, false);

        int buttonY = modalY + modalH - 26;
        drawButton(graphics, modalX + modalW - 84, buttonY, 64, 16, "Close", true,
                isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16), 0xFF5C4226, 0xFF7A5831);
    }

    /**
     * 22 px icon well plus "name xN". The text is cut to maxTextWidth, so each modal chooses its
     * own width.
     */
    private void renderListingSummary(GuiGraphics graphics, MarketListingSnapshot listing, int x, int y, int maxTextWidth) {
        ItemStack stack = listing.itemStackView();
        graphics.fill(x, y, x + 22, y + 22, 0xFF3A2312);
        graphics.renderItem(stack, x + 3, y + 3);
        graphics.renderItemDecorations(this.font, stack, x + 3, y + 3);
        graphics.drawString(this.font, truncate(listing.getItemName() + " x" + listing.getQuantity(), maxTextWidth),
                x + 30, y + 5, 0xFFFFE9C5, true);
    }

    /**
     * Mirrors handleListingRowClick's geometry. Buttons are tested before the whole row because
     * their rectangles lie inside it, and the loop returns after the first tooltip drawn.
     */
    private void renderListingTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            MarketListingSnapshot listing = filteredListings.get(i);

            if (activeTab == Tab.BROWSE) {
                int buyX = rowX + rowW - 44;
                if (isIn(mouseX, mouseY, buyX, y + 6, 36, 12)) {
                    tooltip(graphics, Component.literal(getBuyStatus(listing)), mouseX, mouseY);
                    return;
                }
            } else if (activeTab == Tab.MY) {
                int repriceX = rowX + rowW - 96;
                int cancelX = rowX + rowW - 48;
                if (isIn(mouseX, mouseY, repriceX, y + 6, 44, 12)) {
                    tooltip(graphics, Component.literal("Change this listing's price"), mouseX, mouseY);
                    return;
                }
                if (isIn(mouseX, mouseY, cancelX, y + 6, 44, 12)) {
                    tooltip(graphics, Component.literal("Cancel and move to Returned Items"), mouseX, mouseY);
                    return;
                }
            } else if (activeTab == Tab.RETURNED) {
                int reclaimX = rowX + rowW - 62;
                if (isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12)) {
                    tooltip(graphics, Component.literal("Return this item to your inventory"), mouseX, mouseY);
                    return;
                }
            }

            if (isIn(mouseX, mouseY, rowX, y, rowW, ROW_HEIGHT)) {
                itemTooltip(graphics, listing.itemStackView(), createListingTooltip(listing), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Hovering any grid cell ends the check, even an empty one. The List Item tooltip appears only
     * when the button is blocked and gives the reason.
     */
    private void renderCreateTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            int slot = getInventorySlotForGridIndex(gridIndex);
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            if (isIn(mouseX, mouseY, x, y, 18, 18)) {
                ItemStack stack = getClientInventoryStack(slot);
                if (!stack.isEmpty()) {
                    itemTooltip(graphics, stack,
                            List.of(Component.literal("Count: " + stack.getCount()).withStyle(ChatFormatting.GRAY)),
                            mouseX, mouseY);
                }
                return;
            }
        }

        if (isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16) && !canSubmitCreate()) {
            tooltip(graphics, Component.literal(getCreateBlockedReason()), mouseX, mouseY);
        }
    }

    /**
     * Uses formatExact rather than the display format, so the tooltip shows the full price.
     */
    private List<Component> createListingTooltip(MarketListingSnapshot listing) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal("Quantity: " + listing.getQuantity()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Seller: " + listing.getSellerName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Price: " + formatExact(listing.getPrice())).withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.literal("Click row for details").withStyle(ChatFormatting.DARK_GRAY));
        return tooltip;
    }

    /**
     * Only the left button is handled here, and every other button goes straight to the
     * superclass.
     */
    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.handleMouseClicked(mouseX, mouseY, button);
        }

        if (modal != Modal.NONE) {
            // While a modal is open, every left click goes to it, even outside its box.
            return handleModalClick(mouseX, mouseY);
        }

        if (handleTabClick(mouseX, mouseY)) {
            return true;
        }

        if (activeTab == Tab.CREATE) {
            return handleCreateTabClick(mouseX, mouseY);
        }

        // Clicking the search box drops focus from the create fields, focuses search and forwards
        // the click to the widget.
        if (isIn(mouseX, mouseY, searchX, searchY, searchW, searchH)) {
            clearFieldFocus();
            searchField.setFocused(true);
            clickWidget(searchField, mouseX, mouseY, button);
            return true;
        }

        // Any other click unfocuses search, so typing stops going into it.
        searchField.setFocused(false);

        int pageCount = getPageCount();
        // The page checks repeat the enabled tests from renderBottomBar, so clicks on disabled
        // buttons fall through.
        if (isIn(mouseX, mouseY, prevX, bottomY, 56, 16) && currentPage > 0) {
            currentPage--;
            return true;
        }
        if (isIn(mouseX, mouseY, nextX, bottomY, 56, 16) && currentPage < pageCount - 1) {
            currentPage++;
            return true;
        }
        if (isIn(mouseX, mouseY, refreshX, bottomY, 64, 16)) {
            refreshMarket();
            return true;
        }

        // Rows are tested last, after tabs and bottom-bar buttons.
        return handleListingRowClick(mouseX, mouseY) || super.handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Clicking the tab already active still returns true, but setActiveTab leaves the state
     * unchanged.
     */
    private boolean handleTabClick(double mouseX, double mouseY) {
        if (isIn(mouseX, mouseY, browseTabX, tabY, 70, 18)) {
            setActiveTab(Tab.BROWSE);
            return true;
        }
        if (isIn(mouseX, mouseY, myTabX, tabY, 86, 18)) {
            setActiveTab(Tab.MY);
            return true;
        }
        if (isIn(mouseX, mouseY, createTabX, tabY, 68, 18)) {
            setActiveTab(Tab.CREATE);
            return true;
        }
        if (isIn(mouseX, mouseY, returnedTabX, tabY, 84, 18)) {
            setActiveTab(Tab.RETURNED);
            return true;
        }
        return false;
    }

    /**
     * Returns true for every left click, so nothing on the Create tab reaches the superclass.
     */
    private boolean handleCreateTabClick(double mouseX, double mouseY) {
        searchField.setFocused(false);

        for (int gridIndex = 0; gridIndex < 36; gridIndex++) {
            int row = gridIndex / 9;
            int col = gridIndex % 9;
            int x = inventoryX + col * 20;
            int y = inventoryY + row * 20;
            if (isIn(mouseX, mouseY, x, y, 18, 18)) {
                int slot = getInventorySlotForGridIndex(gridIndex);
                // Clicking an empty cell keeps the previous selection but still clears field
                // focus.
                if (!getClientInventoryStack(slot).isEmpty()) {
                    selectedInventorySlot = slot;
                    // Resets quantity on a new selection so an old quantity cannot exceed a
                    // smaller stack.
                    createQuantityField.setValue("1");
                }
                clearFieldFocus();
                return true;
            }
        }

        // focusCreateField leaves exactly one create field focused before the click is forwarded
        // to it.
        if (isIn(mouseX, mouseY, createQuantityBoxX, createQuantityBoxY, 66, 18)) {
            focusCreateField(createQuantityField);
            clickWidget(createQuantityField, mouseX, mouseY, 0);
            return true;
        }
        if (isIn(mouseX, mouseY, createPriceBoxX, createPriceBoxY, 66, 18)) {
            focusCreateField(createPriceField);
            clickWidget(createPriceField, mouseX, mouseY, 0);
            return true;
        }
        if (isIn(mouseX, mouseY, createSubmitX, createSubmitY, 92, 16)) {
            submitCreateListing();
            return true;
        }
        if (isIn(mouseX, mouseY, createRefreshX, createSubmitY, 64, 16)) {
            refreshMarket();
            return true;
        }

        clearFieldFocus();
        return true;
    }

    /**
     * Same row geometry as renderListingTooltips. Action buttons win over the row, and a click
     * elsewhere on a row opens the details modal.
     */
    private boolean handleListingRowClick(double mouseX, double mouseY) {
        int start = currentPage * rowsPerPage;
        int end = Math.min(start + rowsPerPage, filteredListings.size());
        for (int i = start; i < end; i++) {
            int localIndex = i - start;
            int y = rowY + localIndex * (ROW_HEIGHT + ROW_GAP);
            MarketListingSnapshot listing = filteredListings.get(i);

            if (activeTab == Tab.BROWSE) {
                int buyX = rowX + rowW - 44;
                if (isIn(mouseX, mouseY, buyX, y + 6, 36, 12)) {
                    // A disabled BUY click does not open the modal and shows the reason from
                    // getBuyStatus instead.
                    if (canBuy(listing)) {
                        openBuyModal(listing);
                    } else {
                        setStatus(getBuyStatus(listing), 0xFFFF7B63);
                    }
                    return true;
                }
            } else if (activeTab == Tab.MY) {
                int repriceX = rowX + rowW - 96;
                int cancelX = rowX + rowW - 48;
                if (isIn(mouseX, mouseY, repriceX, y + 6, 44, 12)) {
                    openRepriceModal(listing);
                    return true;
                }
                if (isIn(mouseX, mouseY, cancelX, y + 6, 44, 12)) {
                    openCancelModal(listing);
                    return true;
                }
            } else if (activeTab == Tab.RETURNED) {
                int reclaimX = rowX + rowW - 62;
                if (isIn(mouseX, mouseY, reclaimX, y + 6, 54, 12)) {
                    // Reclaim has no confirmation modal. It sends right away with amount 0, as
                    // cancel does.
                    manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                            "reclaim", listing.getId(), 0));
                    setStatus("Reclaim request sent...", 0xFFFFCC42);
                    return true;
                }
            }

            if (isIn(mouseX, mouseY, rowX, y, rowW, ROW_HEIGHT)) {
                openDetailsModal(listing);
                return true;
            }
        }
        return false;
    }

    /**
     * Every branch returns true, so clicks never reach the panel under a modal.
     */
    private boolean handleModalClick(double mouseX, double mouseY) {
        if (modal == Modal.BUY) {
            return handleBuyModalClick(mouseX, mouseY);
        }
        if (modal == Modal.CANCEL) {
            return handleCancelModalClick(mouseX, mouseY);
        }
        if (modal == Modal.REPRICE) {
            return handleRepriceModalClick(mouseX, mouseY);
        }
        if (modal == Modal.DETAILS) {
            return handleDetailsModalClick(mouseX, mouseY);
        }
        return true;
    }

    /**
     * Hit tests use the same numbers as renderBuyModal. X and Back close. Confirm sends without
     * closing, and handleBuyResult closes on success.
     */
    private boolean handleBuyModalClick(double mouseX, double mouseY) {
        int modalW = 250;
        int modalH = 132;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }

        // canBuy is checked again at click time because a newer snapshot may have changed the
        // balance or the listing.
        if (isIn(mouseX, mouseY, modalX + modalW - 80, buttonY, 64, 16) && canBuy(pendingPurchase)) {
            // Sends the listing id together with the price shown in the modal.
            buySender.accept(new MarketPackets.MarketBuyRequestPayload(
                    pendingPurchase.getId(), pendingPurchase.getPrice()));
            setStatus("Purchase request sent...", 0xFFFFCC42);
            return true;
        }

        return true;
    }

    /**
     * X and Back close. The Cancel button sends a "cancel" request and leaves the modal open until
     * handleActionResult reports success.
     */
    private boolean handleCancelModalClick(double mouseX, double mouseY) {
        int modalW = 280;
        int modalH = 134;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }

        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                    "cancel", pendingCancel.getId(), 0));
            setStatus("Cancel request sent...", 0xFFFFCC42);
            return true;
        }

        return true;
    }

    /**
     * Hit tests match renderRepriceModal. The modal stays open after Save until a successful
     * handleActionResult closes it.
     */
    private boolean handleRepriceModalClick(double mouseX, double mouseY) {
        int modalW = 270;
        int modalH = 142;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)) {
            closeModal();
            return true;
        }

        // Clicking inside the price box focuses the field. Any other click unfocuses it first.
        if (isIn(mouseX, mouseY, modalX + 92, modalY + 86, 82, 18)) {
            repriceField.setFocused(true);
            clickWidget(repriceField, mouseX, mouseY, 0);
            return true;
        }
        repriceField.setFocused(false);

        int buttonY = modalY + modalH - 26;
        if (isIn(mouseX, mouseY, modalX + 20, buttonY, 64, 16)) {
            closeModal();
            return true;
        }

        if (isIn(mouseX, mouseY, modalX + modalW - 84, buttonY, 64, 16)) {
            // An invalid price is reported in the status line instead of being sent.
            if (!canSubmitReprice()) {
                setStatus(getRepriceBlockedReason(), 0xFFFF7B63);
                return true;
            }

            // canSubmitReprice has just confirmed this parses to a value above 0.
            long newPrice = parseMoney(repriceField.getValue());
            manageSender.accept(new MarketPackets.MarketManageListingRequestPayload(
                    "reprice", pendingReprice.getId(), newPrice));
            setStatus("Reprice request sent...", 0xFFFFCC42);
            return true;
        }

        return true;
    }

    /**
     * Only X and Close react. Other clicks inside or outside the box are swallowed.
     */
    private boolean handleDetailsModalClick(double mouseX, double mouseY) {
        int modalW = 292;
        int modalH = 158;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;

        if (isIn(mouseX, mouseY, modalX + modalW - 24, modalY + 8, 14, 14)
                || isIn(mouseX, mouseY, modalX + modalW - 84, modalY + modalH - 26, 64, 16)) {
            closeModal();
            return true;
        }

        return true;
    }

    /**
     * Checks again before sending and reports the blocking reason instead. The payload carries the
     * mainItems slot index, quantity and price.
     */
    private void submitCreateListing() {
        if (!canSubmitCreate()) {
            setStatus(getCreateBlockedReason(), 0xFFFF7B63);
            return;
        }

        // canSubmitCreate guarantees 1 <= quantity <= stack count and price > 0 here.
        int quantity = parseInt(createQuantityField.getValue(), 0);
        long price = parseMoney(createPriceField.getValue());
        createSender.accept(new MarketPackets.CreateMarketListingRequestPayload(
                selectedInventorySlot, quantity, price));
        setStatus("Create listing request sent...", 0xFFFFCC42);
    }

    /**
     * The flag is set before sending, so the snapshot answering this request reports the refresh.
     */
    private void refreshMarket() {
        refreshing = true;
        setStatus("Refreshing market...", 0xFFFFCC42);
        refreshSender.accept(new MarketPackets.OpenMarketRequestPayload());
    }

    /**
     * Field focus is cleared so no panel field is still shown focused when the modal closes.
     */
    private void openBuyModal(MarketListingSnapshot listing) {
        this.modal = Modal.BUY;
        this.pendingPurchase = listing;
        clearFieldFocus();
    }

    private void openCancelModal(MarketListingSnapshot listing) {
        this.modal = Modal.CANCEL;
        this.pendingCancel = listing;
        clearFieldFocus();
    }

    /**
     * Creates a new price field on each open at the modal's centred position, filled with the
     * current price as a plain number and focused so typing goes straight in.
     */
    private void openRepriceModal(MarketListingSnapshot listing) {
        this.modal = Modal.REPRICE;
        this.pendingReprice = listing;
        clearFieldFocus();

        int modalW = 270;
        int modalH = 142;
        int modalX = (width - modalW) / 2;
        int modalY = (height - modalH) / 2;
        repriceField = createMoneyField(modalX + 99, modalY + 91, 68);
        repriceField.setValue(Long.toString(listing.getPrice()));
        repriceField.setFocused(true);
    }

    private void openDetailsModal(MarketListingSnapshot listing) {
        this.modal = Modal.DETAILS;
        this.detailsListing = listing;
        clearFieldFocus();
    }

    /**
     * Returns to the panel and drops every pending listing. repriceField becomes null, which init,
     * render and the key handlers check for.
     */
    private void closeModal() {
        modal = Modal.NONE;
        pendingPurchase = null;
        pendingCancel = null;
        pendingReprice = null;
        detailsListing = null;
        repriceField = null;
    }

    /**
     * Choosing the current tab does nothing, so the page is kept. Otherwise the page resets, any
     * modal closes, focus clears and the rows are rebuilt for the new tab.
     */
    private void setActiveTab(Tab tab) {
        if (activeTab == tab) {
            return;
        }

        activeTab = tab;
        currentPage = 0;
        closeModal();
        clearFieldFocus();
        rebuildRows();
    }

    /**
     * Keys go first to an open modal, then to the Create fields, then to search. A key accepted by
     * isInventoryKey closes the screen only when no text field or modal takes it.
     */
    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (modal != Modal.NONE) {
            // Escape closes only the modal, not the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                closeModal();
                return true;
            }

            if (modal == Modal.REPRICE && repriceField != null) {
                // With the price field open, the inventory key is swallowed and does not dismiss
                // the modal. Every other key goes to the field.
                if (isInventoryKey(keyCode, scanCode)) {
                    return true;
                }
                widgetKeyPressed(repriceField, keyCode, scanCode, modifiers);
                return true;
            }

            // In other modals, the inventory key dismisses the modal rather than the screen. Any
            // other key is swallowed.
            if (isInventoryKey(keyCode, scanCode)) {
                closeModal();
                return true;
            }
            return true;
        }

        if (activeTab == Tab.CREATE) {
            if (isInventoryKey(keyCode, scanCode)) {
                // While a create field is focused, the inventory key is swallowed instead of
                // closing the screen.
                if (isCreateFieldFocused()) {
                    return true;
                }
                onClose();
                return true;
            }
            if (createQuantityField.isFocused()) {
                widgetKeyPressed(createQuantityField, keyCode, scanCode, modifiers);
                return true;
            }
            if (createPriceField.isFocused()) {
                widgetKeyPressed(createPriceField, keyCode, scanCode, modifiers);
                return true;
            }
            return super.handleKeyPressed(keyCode, scanCode, modifiers);
        }

        // The same rule holds for the search field, which takes every other key.
        if (searchField.isFocused()) {
            if (isInventoryKey(keyCode, scanCode)) {
                return true;
            }
            widgetKeyPressed(searchField, keyCode, scanCode, modifiers);
            return true;
        }

        // With no field focused, the inventory key closes the screen.
        if (isInventoryKey(keyCode, scanCode)) {
            onClose();
            return true;
        }

        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the reprice field if open. Any other modal swallows them. Otherwise
     * the focused create field or the search field takes them.
     */
    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (modal == Modal.REPRICE && repriceField != null) {
            widgetCharTyped(repriceField, codePoint, modifiers);
            return true;
        }
        if (modal != Modal.NONE) {
            return true;
        }
        if (activeTab == Tab.CREATE) {
            if (createQuantityField.isFocused()) {
                widgetCharTyped(createQuantityField, codePoint, modifiers);
                return true;
            }
            if (createPriceField.isFocused()) {
                widgetCharTyped(createPriceField, codePoint, modifiers);
                return true;
            }
        }
        if (searchField.isFocused()) {
            widgetCharTyped(searchField, codePoint, modifiers);
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    /**
     * Leaves exactly one of the two create fields focused and search unfocused.
     */
    private void focusCreateField(EditBox field) {
        searchField.setFocused(false);
        createQuantityField.setFocused(field == createQuantityField);
        createPriceField.setFocused(field == createPriceField);
    }

    /**
     * The null checks allow calls before init has created the fields.
     */
    private void clearFieldFocus() {
        if (searchField != null) {
            searchField.setFocused(false);
        }
        if (createQuantityField != null) {
            createQuantityField.setFocused(false);
        }
        if (createPriceField != null) {
            createPriceField.setFocused(false);
        }
    }

    private boolean isCreateFieldFocused() {
        return createQuantityField.isFocused() || createPriceField.isFocused();
    }

    /**
     * Balance must be at least the price, so a balance of 100 can buy a listing priced 100. The
     * player's own listings and inactive ones are never buyable.
     */
    private boolean canBuy(MarketListingSnapshot listing) {
        return listing != null
                && listing.isActive()
                && !isOwnListing(listing)
                && snapshot.getPlayerBalance() >= listing.getPrice();
    }

    private boolean isOwnListing(MarketListingSnapshot listing) {
        UUID playerId = getCurrentPlayerId();
        return playerId != null && playerId.equals(listing.getSellerUuid());
    }

    /**
     * Checks run in the same order as canBuy, so the first failing rule is reported. When all
     * pass, the text becomes the BUY tooltip.
     */
    private String getBuyStatus(MarketListingSnapshot listing) {
        if (!listing.isActive()) {
            return "Listing is no longer active";
        }
        if (isOwnListing(listing)) {
            return "Use My Listings to manage your listing";
        }
        if (snapshot.getPlayerBalance() < listing.getPrice()) {
            return "Need " + format(listing.getPrice()) + " to buy";
        }
        return "Buy for " + format(listing.getPrice());
    }

    /**
     * All must hold. The selected stack is non-empty, quantity is between 1 and its count, and
     * price is above 0. Both the player's active count and the market's active count must be
     * strictly below their limits, so 5 of 5 blocks.
     */
    private boolean canSubmitCreate() {
        ItemStack selected = getSelectedInventoryStack();
        int quantity = parseInt(createQuantityField.getValue(), 0);
        long price = parseMoney(createPriceField.getValue());
        return !selected.isEmpty()
                && quantity > 0
                && quantity <= selected.getCount()
                && price > 0
                && snapshot.getCurrentPlayerActiveListingCount() < snapshot.getMaxListingsPerPlayer()
                && snapshot.getTotalActiveListingCount() < snapshot.getMaxTotalListings();
    }

    /**
     * Follows canSubmitCreate's order, but reports a MoneyFormat parse error before the zero-price
     * check. The last line covers any case none of the checks catch.
     */
    private String getCreateBlockedReason() {
        ItemStack selected = getSelectedInventoryStack();
        int quantity = parseInt(createQuantityField.getValue(), 0);
        if (selected.isEmpty()) {
            return "Select an inventory item first";
        }
        if (quantity <= 0) {
            return "Quantity must be greater than 0";
        }
        if (quantity > selected.getCount()) {
            return "Quantity exceeds selected stack";
        }

        MoneyFormat.ParseResult priceResult = MoneyFormat.parse(createPriceField.getValue());
        if (priceResult instanceof MoneyFormat.ParseResult.Err err) {
            return MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        }

        long price = parseMoney(createPriceField.getValue());
        if (price <= 0) {
            return "Price must be greater than 0";
        }
        if (snapshot.getCurrentPlayerActiveListingCount() >= snapshot.getMaxListingsPerPlayer()) {
            return "You reached your listing limit";
        }
        if (snapshot.getTotalActiveListingCount() >= snapshot.getMaxTotalListings()) {
            return "The market is full";
        }
        return "Cannot create listing";
    }

    /**
     * A parse error counts as 0 through parseMoney, so any unparseable text disables Save.
     */
    private boolean canSubmitReprice() {
        return pendingReprice != null && repriceField != null && parseMoney(repriceField.getValue()) > 0;
    }

    /**
     * Reports the MoneyFormat parse error if there is one. Otherwise the value parsed but is not
     * above 0.
     */
    private String getRepriceBlockedReason() {
        if (repriceField == null) {
            return "Enter a new price";
        }

        MoneyFormat.ParseResult result = MoneyFormat.parse(repriceField.getValue());
        if (result instanceof MoneyFormat.ParseResult.Err err) {
            return MoneyFormat.errorMessage(err.error(), err.input(), snapshot.getCurrencyName());
        }
        return "Price must be greater than 0";
    }

    /**
     * The server lists the whole quantity at the price typed (as /market sell does), so the total
     * is that price, not quantity × price.
     */
    private String getCreateTotalText() {
        int quantity = parseInt(createQuantityField.getValue(), 0);
        long price = parseMoney(createPriceField.getValue());
        // An invalid quantity or price shows a total of zero rather than the typed price.
        if (quantity <= 0 || price <= 0) {
            return format(0);
        }

        return format(price);
    }

    /**
     * Inactive listings show "Returned item". Active ones count down from creation time plus the
     * snapshot's expiration days, measured against the local clock.
     */
    private String getRemainingExpirationText(MarketListingSnapshot listing) {
        if (!listing.isActive()) {
            return "Returned item";
        }

        Instant expiresAt = Instant.ofEpochMilli(listing.getCreatedAtEpochMillis())
                .plus(Duration.ofDays(snapshot.getListingExpirationDays()));
        Duration remaining = Duration.between(Instant.now(), expiresAt);
        // An expiry already passed by the local clock shows "Expired", even while the listing is
        // still active.
        if (remaining.isNegative() || remaining.isZero()) {
            return "Expired";
        }

        // E.g. 1 day 21 hours 10 minutes left gives days 1 and hours 21, shown as "1d 21h".
        long days = remaining.toDays();
        long hours = remaining.minusDays(days).toHours();
        if (days > 0) {
            return days + "d " + hours + "h";
        }

        // Reached only when days is 0, so subtracting the hours leaves the minutes. 90 minutes
        // gives "1h 30m", and 30 seconds falls through to "<1m".
        long minutes = remaining.minusHours(hours).toMinutes();
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m";
        }
        return "<1m";
    }

    private ItemStack getSelectedInventoryStack() {
        return getClientInventoryStack(selectedInventorySlot);
    }

    /**
     * Returns an empty stack for no player, a negative slot such as -1, or a slot past the end of
     * the list.
     */
    private ItemStack getClientInventoryStack(int slot) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null || slot < 0) {
            return ItemStack.EMPTY;
        }

        List<ItemStack> items = InventoryCompat.mainItems(player);
        return slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    // Grid rows 0-2 show the main inventory (slots 9-35); row 3 shows the hotbar (slots 0-8).
    private int getInventorySlotForGridIndex(int gridIndex) {
        // E.g. grid 0 gives slot 9, grid 26 gives 9 + 18 + 8 = 35, grid 27 gives slot 0, and grid
        // 35 gives slot 8.
        int row = gridIndex / 9;
        int col = gridIndex % 9;
        return row == 3 ? col : 9 + row * 9 + col;
    }

    /**
     * Null when the client or player is absent. rebuildRows and isOwnListing treat null as
     * matching no seller.
     */
    private UUID getCurrentPlayerId() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    /**
     * The empty title and subtitle depend on the tab. Browse gets the generic no-results text.
     */
    private String getEmptyTitle() {
        if (activeTab == Tab.MY) {
            return "You have no active listings";
        }
        if (activeTab == Tab.RETURNED) {
            return "No returned items";
        }
        return "No market listings found";
    }

    private String getEmptySubtitle() {
        if (activeTab == Tab.MY) {
            return "Use Create to list an inventory item";
        }
        if (activeTab == Tab.RETURNED) {
            return "Cancelled or expired listings appear here";
        }
        return "Try a different search or refresh";
    }

    /**
     * Never below 1, so the label reads "Page 1/1" on an empty list. E.g. 13 listings at 6 per
     * page give ceil(13 / 6) = 3.
     */
    private int getPageCount() {
        return Math.max(1, (int) Math.ceil((double) filteredListings.size() / rowsPerPage));
    }

    /**
     * A null message becomes empty. Every call restarts the 80-tick countdown.
     */
    private void setStatus(String message, int color) {
        this.statusMessage = message == null ? "" : message;
        this.statusColor = color;
        this.statusTicks = 80;
    }

    /**
     * Counts the status down once per tick and blanks the message on reaching 0, about four
     * seconds at 20 ticks per second.
     */
    @Override
    public void tick() {
        super.tick();
        if (statusTicks > 0) {
            statusTicks--;
            if (statusTicks == 0) {
                statusMessage = "";
            }
        }
    }

    /**
     * The selected tab takes priority over hover for both fill and border.
     */
    private void drawTab(GuiGraphics graphics, int x, int y, int w, String label, boolean selected, boolean hovered) {
        int fill = selected ? 0xFF765126 : hovered ? 0xFF6D4A24 : 0xFF5C4226;
        drawBox(graphics, x, y, w, 18, fill, selected ? 0xFFFFCC42 : 0xFFD6B37A);
        graphics.drawCenteredString(this.font, label, x + w / 2, y + 5, selected ? 0xFFFFCC42 : 0xFFFFE9C5);
    }

    /**
     * Symbol plus MoneyFormat.display in the snapshot's money style, used for compact prices.
     */
    private String format(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.display(amount, snapshot.getMoneyStyle());
    }

    /**
     * Symbol plus MoneyFormat.exact, used in the details modal and row tooltips.
     */
    private String formatExact(long amount) {
        return snapshot.getCurrencySymbol() + MoneyFormat.exact(amount);
    }

    /**
     * Parses as long first so values above the int range fall back instead of wrapping. Empty or
     * non-numeric text also gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            long parsed = Long.parseLong(value);
            if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) {
                return fallback;
            }
            return (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Any MoneyFormat parse error becomes 0, which every caller treats as an invalid price.
     */
    private static long parseMoney(String value) {
        return MoneyFormat.parse(value) instanceof MoneyFormat.ParseResult.Ok ok ? ok.value() : 0L;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the market is open.
        return false;
    }

    /**
     * Chooses both the rows rebuildRows keeps and the layout render uses. CREATE has no rows.
     */
    private enum Tab {
        BROWSE,
        MY,
        CREATE,
        RETURNED
    }

    private enum Modal {
        /**
         * NONE means no overlay, and panel input and drawing proceed normally.
         */
        NONE,
        BUY,
        CANCEL,
        REPRICE,
        DETAILS
    }
}
