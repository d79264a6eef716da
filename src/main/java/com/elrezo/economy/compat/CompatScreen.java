/*
 * Base screen that hides input handling, tooltips, outlines and drawing the player's face behind
 * its own protected methods. The three input overrides are final and forward to the handle
 * methods. By default those call the Screen implementations, so a subclass that overrides one can
 * call super to keep the normal dispatch. The widget helpers send events straight to a given
 * EditBox. Several helpers read the minecraft and font fields that Screen fills in when it is
 * initialized, and the ones that touch minecraft check it for null.
 */
package com.elrezo.economy.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class CompatScreen extends Screen {
    protected CompatScreen(Component title) {
        super(title);
    }

    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // The default hands the click to Screen's own handling, which passes it to the registered
        // child widgets.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    protected boolean handleKeyPressed(int input, int scanCode, int modifiers) {
        return super.keyPressed(input, scanCode, modifiers);
    }

    protected boolean handleCharTyped(char input, int modifiers) {
        return super.charTyped(input, modifiers);
    }

    /**
     * Final, so a subclass cannot skip its handle method; it must override handleMouseClicked
     * instead.
     */
    @Override
    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public final boolean keyPressed(int input, int scanCode, int modifiers) {
        return handleKeyPressed(input, scanCode, modifiers);
    }

    @Override
    public final boolean charTyped(char input, int modifiers) {
        return handleCharTyped(input, modifiers);
    }

    /**
     * Sends the click to the given box whether or not it is a registered child, and returns
     * whether the box took it.
     */
    protected boolean clickWidget(EditBox widget, double mouseX, double mouseY, int button) {
        return widget.mouseClicked(mouseX, mouseY, button);
    }

    protected boolean widgetKeyPressed(EditBox widget, int input, int scanCode, int modifiers) {
        return widget.keyPressed(input, scanCode, modifiers);
    }

    protected boolean widgetCharTyped(EditBox widget, char input, int modifiers) {
        return widget.charTyped(input, modifiers);
    }

    protected void outline(GuiGraphics context, int x, int y, int width, int height, int color) {
        context.renderOutline(x, y, width, height, color);
    }

    protected boolean isShiftDown() {
        return hasShiftDown();
    }

    /**
     * Returns false until minecraft is set, so no key counts as the inventory key before the
     * screen is initialized.
     */
    protected boolean isInventoryKey(int input, int scanCode) {
        return minecraft != null && minecraft.options.keyInventory.matches(input, scanCode);
    }

    protected void tooltip(GuiGraphics context, Component text, int mouseX, int mouseY) {
        context.renderTooltip(font, text, mouseX, mouseY);
    }

    protected void componentTooltip(GuiGraphics context, List<Component> lines, int mouseX, int mouseY) {
        context.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /**
     * Lines come out as the item's own tooltip followed by extra. For example, if the tooltip
     * lookup throws and extra is ["Price: 5"], the result is [hover name, "Price: 5"].
     */
    protected void itemTooltip(GuiGraphics context, ItemStack stack,
                               List<Component> extra, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        // Any exception from building the tooltip is swallowed, and the tooltip falls back to the
        // hover name alone.
        try {
            lines.addAll(getTooltipFromItem(minecraft, stack));
        } catch (Exception ignored) {
            lines.add(stack.getHoverName());
        }
        lines.addAll(extra);
        context.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    protected void renderCompatBackground(GuiGraphics context, int mouseX, int mouseY,
                                          float deltaTick) {
        renderBackground(context, mouseX, mouseY, deltaTick);
    }

    protected String playerName(Player player) {
        return player.getGameProfile().getName();
    }

    /**
     * Draws nothing when there is no client player, such as before a world is joined.
     */
    protected void drawLocalPlayerFace(GuiGraphics context, int x, int y, int size) {
        if (minecraft != null && minecraft.player != null) {
            PlayerFaceRenderer.draw(context, minecraft.player.getSkin(), x, y, size);
        }
    }
}
