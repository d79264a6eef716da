// Stand-in for Minecraft's Font (host API; not the real class): a fixed 6 px advance per character and a built-in 5x8 bitmap for printable ASCII, so widths are deterministic and text draws headless.
package net.minecraft.client.gui;

public class Font {
    /** 8 rows per glyph (chars 32..126), each row one base-32 digit whose 5 bits are the columns, left = high bit. */
    private static final String GLYPHS = "0000000044444040aaa00000aavavaa04fke5u40pp248jj0cik8lid04480000024888420842224800level00044v440000000448000v000000000cc011248gg0ehjlphe04c4444e0eh168gv0eh161he026aiv220vgu11he068guhhe0v1248880ehhehhe0ehhf12c00cc0cc000cc0cc48248g842000v0v00084212480eh124040ehnlngf0ehhvhhh0uhhuhhu0ehggghe0uhhhhhu0vgguggv0vgguggg0ehgnhhf0hhhvhhh0e44444e072222ic0hikokih0ggggggv0hrllhhh0hpljhhh0ehhhhhe0uhhuggg0ehhhlid0uhhukih0fgge11u0v4444440hhhhhhe0hhhhha40hhhllrh0hha4ahh0hha44440v1248gv0e88888e0gg842110e22222e04ah000000000000v8400000000e1fhf0ggmphhu000egghe011djhhf000ehvge0698s888000fhhf1eggmphhh040c444e0206222icggikoki0c44444e000qllll000mphhh000ehhhe000uhhugg00fhhf1100mpggg000fge1u088s8896000hhhjd000hhha4000hhlla000ha4ah000hhhf1e00v248v03448443044444440o44244o0008l2000";

    public int width(String text) {
        return text == null ? 0 : text.replaceAll("§.?", "").length() * 6; // § and its code take no room, as in the game
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }

    /** Internal: draws the text with its top-left at (x, y) and returns the x after it; bold doubles each column one pixel right. */
    int draw(GuiGraphics graphics, String text, int x, int y, int argb, boolean bold) {
        for (int i = 0; i < text.length(); i++, x += 6) {
            if (text.charAt(i) == '§') { // a legacy formatting code (§ and one char): drawn as nothing, like the game (colours ignored)
                i++;
                x -= 6;
                continue;
            }
            int glyph = text.charAt(i) - 32;
            if (glyph < 0 || glyph >= 95) { // no glyph: a hollow box
                graphics.renderOutline(x, y, 5, 7, argb);
                continue;
            }
            for (int row = 0; row < 8; row++) {
                int bits = Character.digit(GLYPHS.charAt(glyph * 8 + row), 32);
                for (int col = 0; col < 5; col++) {
                    if ((bits >> (4 - col) & 1) != 0) graphics.fill(x + col, y + row, x + col + (bold ? 2 : 1), y + row + 1, argb);
                }
            }
        }
        return x;
    }
}
