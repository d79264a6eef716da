// Stand-in for Minecraft's client/server Language (no host API; internal): the English translation table.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Internal: the mod's en_us.json from the classpath plus entries the stand-in registers (vanilla item names). */
public final class Translations {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    static {
        try (InputStream in = Translations.class.getResourceAsStream("/assets/migueleconomy/lang/en_us.json")) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> TABLE.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception e) {
            System.err.println("[stand-in] Could not read en_us.json: " + e);
        }
    }

    private Translations() {
    }

    /** The English text, or the key itself when there is none. */
    public static String get(String key) { return TABLE.getOrDefault(key, key); }
    public static void put(String key, String text) { TABLE.putIfAbsent(key, text); }
}
