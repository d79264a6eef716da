/*
 * Shows the player's balance from a server snapshot, a button that deposits all money items, and
 * an amount field with a Withdraw button. `init` computes every box position once and stores it in
 * fields. `render` and `handleMouseClicked` both read those fields, so what is drawn and what is
 * clickable always match, and `init` must run before either. The snapshot can be swapped in place
 * with `updateSnapshot`. `showResult` posts a coloured status line that `tick` clears after a
 * fixed count. A withdraw amount is parsed on the client first, and only a valid amount is sent.
 */
package com.elrezo.economy.client.npc;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.economy.MoneyFormat;
import com.elrezo.economy.npc.NpcPackets;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Banker NPC screen: balance line, a deposit-all button and a withdraw amount field. */
public class BankerScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 150;

    private final Consumer<NpcPackets.NpcBankerDepositAllPayload> depositAllSender;
    private final Consumer<NpcPackets.NpcBankerWithdrawPayload> withdrawSender;

    /**
     * Not final: `updateSnapshot` replaces it while the screen stays open, and `render` reads the
     * symbol, balance, style and name from it on every frame.
     */
    private NpcPackets.NpcBankerSnapshotPayload snapshot;

    /**
     * Number of `tick` calls a status message stays visible before `tick` blanks it.
     */
    private static final int STATUS_TICKS = 80;
    private String statusMessage = "";
    private boolean statusError;
    /**
     * Countdown for the status line. An empty `statusMessage` is what hides the line;
     * `statusTicks` only decides when to blank it.
     */
    private int statusTicks;

    private EditBox amountField;

    /**
     * Layout boxes filled in by `init` and shared by `render` and the click hit tests.
     */
    private int leftPos;
    private int topPos;
    private int depositX;
    private int depositY;
    private int depositW;
    private int depositH;
    private int amountX;
    private int amountY;
    private int amountW;
    private int amountH;
    private int withdrawX;
    private int withdrawY;
    private int withdrawW;
    private int withdrawH;

    public BankerScreen(NpcPackets.NpcBankerSnapshotPayload snapshot,
                        Consumer<NpcPackets.NpcBankerDepositAllPayload> depositAllSender,
                        Consumer<NpcPackets.NpcBankerWithdrawPayload> withdrawSender) {
        super(Component.literal("Banker"));
        this.snapshot = snapshot;
        this.depositAllSender = depositAllSender;
        this.withdrawSender = withdrawSender;
    }

    public void updateSnapshot(NpcPackets.NpcBankerSnapshotPayload snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Replaces any message still showing and restarts the full countdown. A false `success` draws
     * the text in red, a true one in green.
     */
    public void showResult(boolean success, String message) {
        this.statusMessage = message;
        this.statusError = !success;
        this.statusTicks = STATUS_TICKS;
    }

    @Override
    public void tick() {
        super.tick();
        // The `statusTicks > 0` guard short-circuits first, so the count stops at zero instead of
        // going negative. The message is blanked exactly on the tick that reaches zero.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = "";
        }
    }

    @Override
    protected void init() {
        super.init();
        leftPos = (width - PANEL_WIDTH) / 2;
        topPos = (height - PANEL_HEIGHT) / 2;
        // Worked layout: the deposit button sits 56 px below the panel top and is 22 px tall. The
        // amount row starts 14 px below that, at topPos + 92. Withdraw takes the rest of the row:
        // 260 - 28 - 110 - 8 = 114 px wide.
        depositX = leftPos + 14;
        depositY = topPos + 56;
        depositW = PANEL_WIDTH - 28;
        depositH = 22;
        amountX = leftPos + 14;
        amountY = depositY + depositH + 14;
        amountW = 110;
        amountH = 20;
        withdrawX = amountX + amountW + 8;
        withdrawY = amountY;
        withdrawW = PANEL_WIDTH - 28 - amountW - 8;
        withdrawH = 20;

        // The field sits 6 px inside the box that `render` draws and has no border of its own.
        // `FIELD_FILTER` limits which text it accepts, and input is capped at 26 characters.
        amountField = new EditBox(font, amountX + 6, amountY + 4, amountW - 12, 12, Component.literal("Amount"));
        amountField.setBordered(false);
        amountField.setTextColor(-5691);
        amountField.setTextColorUneditable(-6516606);
        amountField.setMaxLength(26);
        amountField.setFilter(MoneyFormat.FIELD_FILTER);
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, PANEL_HEIGHT, topPos + 18, "Banker");

        String line = snapshot.currencySymbol() + MoneyFormat.display(snapshot.balance(), snapshot.moneyStyle()) + " " + snapshot.currencyName();
        graphics.drawCenteredString(font, line, leftPos + PANEL_WIDTH / 2, topPos + 36, -13246);

        boolean depositHover = isIn(mouseX, mouseY, depositX, depositY, depositW, depositH);
        drawButton(graphics, depositX, depositY, depositW, depositH, "Deposit All Money Items", true, depositHover, -10730970, -8759247);

        drawBox(graphics, amountX, amountY, amountW, amountH, -11061732, -2706566);
        amountField.render(graphics, mouseX, mouseY, partialTick);
        // The placeholder is drawn at the field's own text position, and only while the field is
        // empty and unfocused.
        if (amountField.getValue().isEmpty() && !amountField.isFocused()) {
            graphics.drawString(font, "Amount", amountX + 6, amountY + 4, -7506339, false);
        }

        boolean withdrawHover = isIn(mouseX, mouseY, withdrawX, withdrawY, withdrawW, withdrawH);
        drawButton(graphics, withdrawX, withdrawY, withdrawW, withdrawH, "Withdraw", true, withdrawHover, -10730970, -8759247);

        // Drawn 12 px below the withdraw row, and only while a message is set.
        if (!statusMessage.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal(statusMessage).withStyle(statusError ? ChatFormatting.RED : ChatFormatting.GREEN),
                    leftPos + PANEL_WIDTH / 2, withdrawY + withdrawH + 12, -5691);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Hit tests run in order: deposit, withdraw, amount field. A click that hits none of them
        // unfocuses the field and then goes to the base handler.
        if (isIn(mouseX, mouseY, depositX, depositY, depositW, depositH)) {
            depositAllSender.accept(new NpcPackets.NpcBankerDepositAllPayload());
            return true;
        }
        if (isIn(mouseX, mouseY, withdrawX, withdrawY, withdrawW, withdrawH)) {
            // The amount must parse to between 1 and `Long.MAX_VALUE`. Only `Ok` sends a packet.
            // `Err` shows a local red message instead, with a dedicated prompt for an empty field.
            // The click counts as handled in both cases.
            MoneyFormat.ParseResult parsed = MoneyFormat.parse(amountField.getValue(), 1L, Long.MAX_VALUE);
            if (parsed instanceof MoneyFormat.ParseResult.Ok ok) {
                withdrawSender.accept(new NpcPackets.NpcBankerWithdrawPayload(ok.value()));
            } else if (parsed instanceof MoneyFormat.ParseResult.Err err) {
                showResult(false, err.error() == MoneyFormat.Error.EMPTY ? "Enter an amount to withdraw."
                        : MoneyFormat.errorMessage(err.error(), err.input(), snapshot.currencyName()));
            }
            return true;
        }
        if (isIn(mouseX, mouseY, amountX, amountY, amountW, amountH)) {
            return clickWidget(amountField, mouseX, mouseY, button);
        }
        amountField.setFocused(false);
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys and typed characters reach the field only while it has focus. Anything the field
        // does not use falls through to the base screen.
        if (amountField.isFocused() && widgetKeyPressed(amountField, keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean handleCharTyped(char codePoint, int modifiers) {
        if (amountField.isFocused() && widgetCharTyped(amountField, codePoint, modifiers)) {
            return true;
        }
        return super.handleCharTyped(codePoint, modifiers);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
