/*
 * Draws a titled panel with one button per menu entry from the server, stacked top to bottom. The
 * panel is sized to fit the entry count and centred on screen. `render` and `handleMouseClicked`
 * recompute each button's position with the same formula, so hover and hit areas line up. A click
 * sends the NPC's spawn id with the chosen entry's index and closes the screen.
 */
package com.elrezo.economy.client.npc;

import com.elrezo.economy.client.ui.EconomyScreen;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.npc.NpcTextUtil;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Generic NPC menu panel: a stack of buttons, one per server-supplied {@link NpcPackets.MenuEntry}.
 * Clicking sends the NPC's spawn id and the entry index. */
public class NpcMenuScreen extends EconomyScreen {
    private static final int PANEL_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 6;
    private static final int TOP_PADDING = 40;
    private static final int BOTTOM_PADDING = 16;

    private final NpcPackets.NpcMenuSnapshotPayload payload;
    private final Consumer<NpcPackets.NpcMenuSelectPayload> selectSender;

    private int leftPos;
    private int topPos;
    private int panelH;

    public NpcMenuScreen(NpcPackets.NpcMenuSnapshotPayload payload,
                         Consumer<NpcPackets.NpcMenuSelectPayload> selectSender) {
        super(Component.literal(NpcTextUtil.colorize(payload.npcName())));
        this.payload = payload;
        this.selectSender = selectSender;
    }

    @Override
    protected void init() {
        super.init();
        // Height grows with the entry count. Worked example: three entries give 40 + 3 × (22 + 6)
        // + 16 = 140 px, and zero entries still leave a 56 px panel.
        panelH = TOP_PADDING + payload.entries().size() * (BUTTON_HEIGHT + BUTTON_GAP) + BOTTOM_PADDING;
        leftPos = (width - PANEL_WIDTH) / 2;
        topPos = (height - panelH) / 2;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderCompatBackground(graphics, mouseX, mouseY, partialTick);
        renderPanel(graphics, leftPos, topPos, PANEL_WIDTH, panelH, topPos + 18, NpcTextUtil.colorize(payload.npcName()));

        List<NpcPackets.MenuEntry> entries = payload.entries();
        for (int i = 0; i < entries.size(); i++) {
            int buttonY = topPos + TOP_PADDING + i * (BUTTON_HEIGHT + BUTTON_GAP);
            // Buttons are inset 14 px on each side, which makes them 172 px wide. Every entry is
            // drawn as enabled.
            boolean hovered = isIn(mouseX, mouseY, leftPos + 14, buttonY, PANEL_WIDTH - 28, BUTTON_HEIGHT);
            drawButton(graphics, leftPos + 14, buttonY, PANEL_WIDTH - 28, BUTTON_HEIGHT, entries.get(i).label(), true, hovered, -10730970, -8759247);
        }
    }

    @Override
    protected boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        List<NpcPackets.MenuEntry> entries = payload.entries();
        for (int i = 0; i < entries.size(); i++) {
            int buttonY = topPos + TOP_PADDING + i * (BUTTON_HEIGHT + BUTTON_GAP);
            if (isIn(mouseX, mouseY, leftPos + 14, buttonY, PANEL_WIDTH - 28, BUTTON_HEIGHT)) {
                // Sends the entry's own `index()` value, not its list position `i`. The first
                // button under the cursor wins, and the screen closes right after sending.
                selectSender.accept(new NpcPackets.NpcMenuSelectPayload(payload.spawnId(), entries.get(i).index()));
                onClose();
                return true;
            }
        }
        return super.handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Returning false keeps the game running behind the open menu.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
