package com.elrezo.economy.npc;

import net.minecraft.network.chat.Component;

/** Text helpers for NPC names and dialogue lines written in config files. */
public final class NpcTextUtil {

    private NpcTextUtil() {
    }

    /**
     * Turns {@code &} colour and format codes (0-9, a-f, k-o, r, either case) into the section-sign
     * codes the game's font draws, so "&amp;aHi" shows a green "Hi". Any other {@code &} is kept as
     * typed.
     */
    public static String colorize(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char code = i + 1 < text.length() ? Character.toLowerCase(text.charAt(i + 1)) : ' ';
            if (c == '&' && "0123456789abcdefklmnor".indexOf(code) >= 0) {
                out.append('\u00a7').append(code);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static Component colorizedComponent(String text) {
        return Component.literal(colorize(text));
    }

    /** Replaces the literal {@code {player}} token; no other placeholder exists. */
    public static String withPlayerName(String text, String playerName) {
        return text.replace("{player}", playerName);
    }
}
