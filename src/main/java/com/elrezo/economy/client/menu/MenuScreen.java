package com.elrezo.economy.client.menu;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.menu.MenuPackets;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Menu panel: a header with player head, name and balance, then a stack of section buttons
 * rendered from the server-supplied section list. */
public class MenuScreen extends EconomyScreen {
    /**
     * Panel layout, in pixels relative to the panel's top-left corner. render(), renderTooltip()
     * and handleMouseClicked() all derive button rows from these same values.
     */
    private static final int PANEL_WIDTH = 220;
    private static final int PANEL_PADDING = 14;
    private static final int HEAD_SIZE = 16;
    private static final int HEADER_TOP = 9;
    private static final int DIVIDER_Y = 30;
    private static final int BUTTONS_TOP = 38;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 6;
    private static final int BOTTOM_PADDING = 14;
    private static final int BALANCE_CHIP_HEIGHT = 18;

    private final MenuPackets.MenuSnapshotPayload payload;
    private final Consumer<MenuPackets.MenuSelectPayload> selectSender;
    private int leftPos;
    private int topPos;
    private int panelH;

    public MenuScreen(MenuPackets.MenuSnapshotPayload payload,
                      Consumer<MenuPackets.MenuSelectPayload> selectSender) {
        super(Component.translatable("screen.migueleconomy.menu"));
        this.payload = payload;
        this.selectSender = selectSender;
    }

    @Override
    protected void init() {
        super.init();
        // Height scales with the number of sections, so build the panel as tall as it needs.
        panelH = BUTTONS_TOP + payload.sections().size() * (BUTTON_HEIGHT + BUTTON_GAP) + BOTTOM_PADDING;
        leftPos = (width - PANEL_WIDTH) / 2;
        // Example: with 3 sections, panelH = 38 + 3 * 28 + 14 = 136, so on a screen 240 high the
        // panel starts at y 52.
        topPos = (height - panelH) / 2;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty; the background is drawn from render().
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panel frame first, then the header, divider and buttons.
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanelFrame(graphics, leftPos, topPos, PANEL_WIDTH, panelH);
        renderHeader(graphics);
        renderButtons(graphics, mouseX, mouseY);
        // Drawn last so the tooltip sits above the buttons.
        renderTooltip(graphics, mouseX, mouseY);
    }

    /** Header: the local player's head + name on the left, the balance chip on the right. */
    private void renderHeader(GuiGraphics graphics) {
        int headX = leftPos + PANEL_PADDING;
        int headY = topPos + HEADER_TOP;

        // Balance chip first, so the name can be clipped against it.
        String balance = payload.currencySymbol()
                + MoneyFormat.display(payload.balance(), payload.moneyStyle());
        balance = truncate(balance, 90);
        int chipTextW = font.width(balance);
        // The chip is at least 50 wide, otherwise the text width plus 6 px on each side. A 30 px
        // balance gives 50 and a 70 px balance gives 82.
        int chipW = Math.max(50, chipTextW + 12);
        int chipX = leftPos + PANEL_WIDTH - PANEL_PADDING - chipW;
        int chipY = headY - 1;
        drawBox(graphics, chipX, chipY, chipW, BALANCE_CHIP_HEIGHT, -11717350, -2509732);
        // (18 - 8) / 2 + 1 puts the text 6 px below the chip's top edge.
        graphics.drawString(font, balance, chipX + 6, chipY + (BALANCE_CHIP_HEIGHT - 8) / 2 + 1, -13246, true);

        // Player head and name on the left.
        if (minecraft != null && minecraft.player != null) {
            drawLocalPlayerFace(graphics, headX, headY, HEAD_SIZE);
            String name = playerName(minecraft.player);
            int nameX = headX + HEAD_SIZE + 6;
            // The name ends 6 px before the chip and is floored at 10 so a wide chip never leaves
            // a zero or negative width. With a 50 px chip this is 156 - 6 - 36 = 114.
            int maxNameW = Math.max(10, chipX - 6 - nameX);
            graphics.drawString(font, truncate(name, maxNameW), nameX, headY + 4, -13246, true);
        }

        // Divider under the header.
        int dividerY = topPos + DIVIDER_Y;
        graphics.fill(leftPos + 6, dividerY, leftPos + PANEL_WIDTH - 6, dividerY + 1, -2140453598);
    }

    /** Draw one button per server-supplied section. */
    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonW = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            // Must match the row formula in renderTooltip() and handleMouseClicked(), or clicks
            // and tooltips land on the wrong button.
            int buttonY = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            boolean hovered = isIn(mouseX, mouseY, buttonX, buttonY, buttonW, BUTTON_HEIGHT);
            drawButton(graphics, buttonX, buttonY, buttonW, BUTTON_HEIGHT,
                    section.label(), section.enabled(), hovered, -10730970, -8759247);
        }
    }

    /** Show the disabled section's note as a tooltip while it is hovered. */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonW = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            // Only disabled sections that carry a note get a tooltip.
            if (section.enabled() || section.note().isEmpty()) {
                continue;
            }
            int buttonY = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            if (isIn(mouseX, mouseY, buttonX, buttonY, buttonW, BUTTON_HEIGHT)) {
                tooltip(graphics, Component.literal(section.note()), mouseX, mouseY);
                // At most one tooltip per frame, for the first matching row.
                return;
            }
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        List<MenuPackets.MenuSection> sections = payload.sections();
        int buttonX = leftPos + PANEL_PADDING;
        int buttonW = PANEL_WIDTH - PANEL_PADDING * 2;
        for (int i = 0; i < sections.size(); i++) {
            MenuPackets.MenuSection section = sections.get(i);
            int buttonY = topPos + BUTTONS_TOP + i * (BUTTON_HEIGHT + BUTTON_GAP);
            if (!isIn(mouseX, mouseY, buttonX, buttonY, buttonW, BUTTON_HEIGHT)) {
                continue;
            }
            // A click on a disabled section selects nothing and falls through to the base handler
            // once the loop ends.
            if (!section.enabled()) {
                continue;
            }
            // The selection is sent before the screen closes. The click counts as handled only for
            // an enabled section.
            selectSender.accept(new MenuPackets.MenuSelectPayload(section.id()));
            onClose();
            return true;
        }
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    /** {@code false} so the game doesn't pause behind it. */
    public boolean isPauseScreen() {
        return false;
    }
}
