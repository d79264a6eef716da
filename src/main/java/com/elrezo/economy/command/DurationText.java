package com.elrezo.economy.command;

/** Short human durations for chat, e.g. "45s", "5m", "2h 30m", "1d 4h". */
public final class DurationText {
    private DurationText() {
    }

    /** Shows the two largest non-zero units; anything at or below zero reads "0s". */
    public static String of(long seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        long[] values = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < 2; i++) {
            if (values[i] > 0) {
                out.append(out.isEmpty() ? "" : " ").append(values[i]).append(units[i]);
                shown++;
            } else if (shown > 0) {
                // A gap ends the text, so 1h 0m 5s reads "1h" rather than skipping to seconds.
                break;
            }
        }
        return out.toString();
    }
}
