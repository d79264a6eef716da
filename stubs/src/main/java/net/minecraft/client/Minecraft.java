// Stand-in for Minecraft's client main class (host API; not the real class): one headless client with the open screen, the local player and level; its internal methods let the start and tests see the screen as an image and use it with mouse and keyboard.
package net.minecraft.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.StandInNetwork;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    private int guiWidth = 427, guiHeight = 240;
    private double mouseX = -1, mouseY = -1;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens the screen at the current GUI size (running its init), or closes it with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    /** Internal: the client now plays as this server player (null disconnects); closes any screen. */
    public LocalPlayer connectAs(ServerPlayer serverPlayer) {
        setScreen(null);
        level = serverPlayer == null ? null : new ClientLevel((ServerLevel) serverPlayer.level());
        player = serverPlayer == null ? null : new LocalPlayer(level, serverPlayer);
        StandInNetwork.clientPlayer = serverPlayer;
        StandInNetwork.localPlayer = player;
        return player;
    }

    /** Internal: draws the open screen (or just the world backdrop) at w x h GUI pixels, each scale x scale image pixels. */
    public BufferedImage renderScreen(int w, int h, int scale) {
        System.setProperty("java.awt.headless", "true");
        if (w != guiWidth || h != guiHeight) {
            guiWidth = w;
            guiHeight = h;
            if (screen != null) screen.init(this, w, h);
        }
        BufferedImage gui = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        GuiGraphics graphics = new GuiGraphics(gui);
        graphics.fill(0, 0, w, h * 3 / 5, 0xFF86B0F0);
        graphics.fill(0, h * 3 / 5, w, h, 0xFF5E8A3C);
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
        graphics.flush();
        if (scale <= 1) return gui;
        BufferedImage out = new BufferedImage(w * scale, h * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(gui, 0, 0, w * scale, h * scale, null);
        g.dispose();
        return out;
    }

    /** Internal: renderScreen(w, h, 1). */
    public BufferedImage renderScreen(int w, int h) {
        return renderScreen(w, h, 1);
    }

    /** Internal: moves the mouse (GUI coordinates), for hover effects and tooltips. */
    public void moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    // Input methods run through StandInNetwork.clientInput: what the server sends the client meanwhile arrives after them.

    /** Internal: a left click at (x, y); true if the screen used it. */
    public boolean click(double x, double y) {
        moveMouse(x, y);
        return StandInNetwork.clientInput(() -> screen != null && screen.mouseClicked(x, y, 0));
    }

    /** Internal: each character goes to charTyped, as long as a screen is open. */
    public void type(String text) {
        StandInNetwork.clientInput(() -> {
            for (char c : text.toCharArray()) {
                if (screen != null) screen.charTyped(c, 0);
            }
            return null;
        });
    }

    /** Internal: a key press (GLFW key code); true if the screen used it. */
    public boolean key(int glfwKey) {
        return StandInNetwork.clientInput(() -> screen != null && screen.keyPressed(glfwKey, 0, Screen.hasShiftDown() ? 1 : 0));
    }

    /** Internal: the wheel at (x, y); positive delta scrolls up. */
    public boolean scroll(double x, double y, double delta) {
        moveMouse(x, y);
        return StandInNetwork.clientInput(() -> screen != null && screen.mouseScrolled(x, y, 0, delta));
    }

    /** Internal: closes the screen as the player would (its onClose). */
    public void closeScreen() {
        StandInNetwork.clientInput(() -> {
            if (screen != null) screen.onClose();
            return null;
        });
    }

    /** Internal: one client tick for the open screen (the start calls it with each server tick). */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** Internal: holds Shift down or releases it, for Screen.hasShiftDown(). */
    public void setShiftDown(boolean down) {
        Screen.setShiftDown(down);
    }
}
