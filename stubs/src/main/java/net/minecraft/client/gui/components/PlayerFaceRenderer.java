// Stand-in for Minecraft's PlayerFaceRenderer (host API; not the real class): draws a simple 8x8 pixel face, scaled to the size, coloured by skin (dark hair for wide skins, ginger for slim).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    private static final String FACE = "HHHHHHHH" + "HHHHHHHH" + "HSSSSSSH" + "SSSSSSSS" + "SWESSEWS" + "SSSNNSSS" + "SSMMMMSS" + "SSSSSSSS";

    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {
        boolean slim = String.valueOf(skin.texture()).contains("slim");
        for (int i = 0; i < 64; i++) {
            int color = switch (FACE.charAt(i)) {
                case 'H' -> slim ? 0xFFD9893A : 0xFF3B2812;
                case 'W' -> 0xFFFFFFFF;
                case 'E' -> slim ? 0xFF2F7A3A : 0xFF4A3B8C;
                case 'N' -> slim ? 0xFFD9A07E : 0xFF9A6A4E;
                case 'M' -> 0xFF7A4030;
                default -> slim ? 0xFFF2C6A2 : 0xFFB98A6A;
            };
            int c = i % 8, r = i / 8;
            graphics.fill(x + c * size / 8, y + r * size / 8, x + (c + 1) * size / 8, y + (r + 1) * size / 8, color);
        }
    }
}
