/*
 * Pairs the server with a web dashboard over HTTP and applies the drafts edited there. Every
 * network call goes through request, which sends on one daemon thread and puts its callback in a
 * concurrent queue. onServerTick drains that queue on the server thread, so the link change, the
 * file writes and the economy calls inside apply all happen there. Linking stores a server id and
 * a bearer token in data/dashboard_link.json, and the link counts only while its saved address
 * equals the configured one. A sync checks every kind of draft before it writes anything, and the
 * stamps it returns are what acknowledgeAppliedAsync reports back.
 */
package com.elrezo.economy.dashboard;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.api.MiguelEconomyAddon;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.util.AtomicFiles;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Links this server to the web dashboard and pulls the drafts a user edited there: config values,
 * NPCs, balances and addon configs. Network calls run on a background thread; their callbacks
 * are queued and run on the server thread by {@link #onServerTick}, each exactly once. Drafts are
 * checked in full before anything is written, so a refused draft leaves every file as it was.
 */
public class DashboardService {
    private static final Gson GSON = new Gson();
    /** TOML basic strings take JSON's escapes; without HTML escaping the file stays readable. */
    private static final Gson PLAIN_GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Used both as the connect timeout of the client and as the response timeout of each request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /** Textures above this size are left out of the link request. */
    private static final int MAX_TEXTURE_BYTES = 64 * 1024;
    private static final String NO_ADDRESS = "No dashboard address is set (dashboard_url in config.toml).";

    private final Path configDir;
    private final Path linkFile;
    /**
     * Filled from the background thread and drained on the server thread; this queue is the only
     * hand-off between the two.
     */
    private final Queue<Runnable> callbacks = new ConcurrentLinkedQueue<>();
    /**
     * Created lazily in request and cleared by shutdown, always under this object's lock, together
     * with client.
     */
    private ExecutorService executor;
    private HttpClient client;
    /** serverId, token, code, address and linkedAt of the current link; null when not linked. */
    private JsonObject link;
    /**
     * Set when a fetch of the drafts succeeds, whether or not anything is then applied, and shown
     * by status.
     */
    private String lastSync = "never";

    public DashboardService(Path configDir) {
        this.configDir = configDir;
        this.linkFile = configDir.resolve("data").resolve("dashboard_link.json");
        try {
            // A missing or unreadable file leaves link null, so the server simply reads as not
            // linked.
            if (Files.exists(linkFile)) link = JsonParser.parseString(Files.readString(linkFile)).getAsJsonObject();
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Failed to read the dashboard link: " + e.getMessage());
        }
    }

    public static class DashboardResult {
        private final boolean success;
        private final String message;

        DashboardResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    /** What a sync applied. The stamps are those of the drafts written (0 for a kind not written). */
    public static final class SyncResult extends DashboardResult {
        private final boolean changed;
        private final long configDraftUpdatedAt, shopDraftUpdatedAt, npcDraftUpdatedAt, balanceDraftUpdatedAt;
        private final Map<String, Long> appliedAddons;

        /**
         * stamps must hold four values in the order config, shop, NPCs, balances, the same order
         * as the array built in apply.
         */
        SyncResult(boolean success, boolean changed, String message, long[] stamps, Map<String, Long> appliedAddons) {
            super(success, message);
            this.changed = changed;
            this.configDraftUpdatedAt = stamps[0];
            this.shopDraftUpdatedAt = stamps[1];
            this.npcDraftUpdatedAt = stamps[2];
            this.balanceDraftUpdatedAt = stamps[3];
            this.appliedAddons = appliedAddons;
        }

        /**
         * All stamps zero and no addons, so a failure gives nothing to acknowledge.
         */
        static SyncResult failure(String message) {
            return new SyncResult(false, false, message, new long[4], Map.of());
        }

        public boolean isChanged() { return changed; }
        public long getConfigDraftUpdatedAt() { return configDraftUpdatedAt; }
        public long getShopDraftUpdatedAt() { return shopDraftUpdatedAt; }
        public long getNpcDraftUpdatedAt() { return npcDraftUpdatedAt; }
        public long getBalanceDraftUpdatedAt() { return balanceDraftUpdatedAt; }
        public Map<String, Long> getAppliedAddons() { return appliedAddons; }
    }

    public void onServerStarted() {
        // Textures are sent only at start; a reload sends just the mod and addon lists.
        if (isLinked()) announce(true);
    }

    /** Tells the dashboard again which mods and addons there are, as a reload may change them. */
    public void onConfigReloaded(MinecraftServer server) {
        if (isLinked()) announce(false);
    }

    /**
     * Drains everything queued so far, including callbacks added while it runs; a callback that
     * throws is logged and the rest still run.
     */
    public void onServerTick(MinecraftServer server) {
        Runnable callback;
        while ((callback = callbacks.poll()) != null) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                System.err.println("[MiguelEconomy] Dashboard callback failed: " + e);
            }
        }
    }

    public synchronized void shutdown() {
        if (executor != null) executor.shutdownNow();
        executor = null;
        client = null;
        callbacks.clear();
        // Clearing the queue drops results not yet delivered; the next request starts a new
        // executor and client.
        ModAssets.release();
    }

    public DashboardResult status() {
        String address = address();
        if (address.isEmpty()) return new DashboardResult(false, NO_ADDRESS);
        if (!isLinked()) return new DashboardResult(false, "Not linked to the dashboard at " + address + ". Run /eco dashboard link.");
        return new DashboardResult(true, "Linked to the dashboard at " + address + " as server " + link.get("serverId").getAsString()
                + " (link code " + link.get("code").getAsString() + ") since " + link.get("linkedAt").getAsString()
                + ". Last sync: " + lastSync + ".");
    }

    public void startLinkAsync(MinecraftServer server, Consumer<DashboardResult> callback) {
        String address = address();
        if (address.isEmpty()) {
            // Even an immediate failure goes through the queue, so the callback always runs on the
            // server thread during a tick and never inside this call.
            callbacks.add(() -> callback.accept(new DashboardResult(false, NO_ADDRESS)));
            return;
        }
        // The link call sends no token. A missing serverId, token or code in the answer throws
        // inside onAnswer, and request turns that into the failure result.
        request("POST", address + "/api/link", null, modsBody(true), answer -> {
            JsonObject newLink = new JsonObject();
            newLink.addProperty("address", address);
            newLink.addProperty("serverId", answer.get("serverId").getAsString());
            newLink.addProperty("token", answer.get("token").getAsString());
            newLink.addProperty("code", answer.get("code").getAsString());
            newLink.addProperty("linkedAt", Instant.now().toString());
            // Runs on the server thread, since onAnswer is called from the queue, so link changes
            // there.
            writeLink(newLink);
            return new DashboardResult(true, "Linked to the dashboard at " + address + ". Link code: "
                    + newLink.get("code").getAsString() + " (enter it on the dashboard to claim this server).");
        }, message -> new DashboardResult(false, "Could not link to the dashboard: " + message), callback);
    }

    /**
     * Fetches and applies the pending drafts. For a reload, a server with no dashboard address
     * gets a quiet success, so /eco reload says nothing of the dashboard.
     */
    public void syncConfigAsync(MinecraftServer server, boolean forReload, Consumer<SyncResult> callback) {
        String address = address();
        if (address.isEmpty() || !isLinked()) {
            // With no address during a reload, the result is a silent success with changed false.
            // With no address outside a reload, or an address without a matching link, the failure
            // carries status()'s message.
            SyncResult result = address.isEmpty() && forReload ? new SyncResult(true, false, "", new long[4], Map.of())
                    : SyncResult.failure(status().getMessage());
            callbacks.add(() -> callback.accept(result));
            return;
        }
        // The drafts call is authorized with the stored token, and apply runs on the server thread
        // once the answer arrives.
        request("GET", address + "/api/servers/" + link.get("serverId").getAsString() + "/drafts", link.get("token").getAsString(), null,
                drafts -> apply(server, drafts),
                message -> SyncResult.failure("Could not reach the dashboard at " + address + ": " + message), callback);
    }

    public void acknowledgeAppliedAsync(MinecraftServer server, long configUpdatedAt, long shopUpdatedAt, long npcUpdatedAt,
                                        long balanceUpdatedAt, Map<String, Long> addons, Consumer<DashboardResult> callback) {
        if (!isLinked()) {
            callbacks.add(() -> callback.accept(status()));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("config", configUpdatedAt);
        body.addProperty("shop", shopUpdatedAt);
        body.addProperty("npcs", npcUpdatedAt);
        body.addProperty("balances", balanceUpdatedAt);
        // Addon stamps go as an object keyed by addon id, next to the four draft kinds.
        body.add("addons", GSON.toJsonTree(addons));
        request("POST", address() + "/api/servers/" + link.get("serverId").getAsString() + "/ack", link.get("token").getAsString(), body,
                answer -> new DashboardResult(true, "The dashboard recorded the applied drafts."),
                message -> new DashboardResult(false, "Could not tell the dashboard the drafts were applied: " + message), callback);
    }

    /**
     * Runs on the server thread. Every draft is checked first; only when all pass are they
     * written, and the caller's reload makes them live.
     */
    private SyncResult apply(MinecraftServer server, JsonObject drafts) {
        // Marks the fetch as the last sync even when the checks below refuse the drafts.
        lastSync = Instant.now().toString();
        JsonObject config = object(drafts, "config");
        JsonObject shop = object(drafts, "shop");
        JsonObject npcs = object(drafts, "npcs");
        JsonObject balances = object(drafts, "balances");
        JsonObject addons = object(drafts, "addons");
        // Stamps are read before any check; a kind of draft missing from the answer stamps 0.
        long[] stamps = {stamp(config), stamp(shop), stamp(npcs), stamp(balances)};
        Map<String, Long> appliedAddons = new LinkedHashMap<>();
        List<String> applied = new ArrayList<>();
        String newConfig;
        Map<UUID, Long> newBalances;
        JsonArray categories;
        Map<String, String> addonFiles;
        // Check phase: nothing is written here, so any exception refuses the whole sync. NPC
        // drafts are checked by the NPC service, and the other checks return the values to write.
        try {
            newConfig = config == null ? null : checkConfig(config);
            if (npcs != null) MiguelEconomy.getNpcService().checkDashboardDraft(npcs);
            newBalances = balances == null ? null : checkBalances(balances);
            categories = shop == null ? null : checkShop(shop);
            addonFiles = addons == null ? Map.of() : checkAddons(addons, appliedAddons);
        } catch (IOException | RuntimeException e) {
            return SyncResult.failure("Dashboard draft refused: " + e.getMessage());
        }
        // Write phase in fixed order: config, shop, NPCs, balances, addons. If a step throws, the
        // earlier kinds stay written and the message lists them from applied.
        try {
            if (newConfig != null) {
                AtomicFiles.writeString(configDir.resolve("config.toml"), newConfig);
                applied.add("config");
            }
            if (categories != null) {
                writeShop(categories);
                applied.add("shop");
            }
            if (npcs != null) {
                MiguelEconomy.getNpcService().writeDashboardDraft(npcs);
                applied.add("NPCs");
            }
            if (newBalances != null) {
                for (Map.Entry<UUID, Long> entry : newBalances.entrySet()) {
                    // The server's cached name is used when it knows the player; otherwise the
                    // UUID text stands as the name.
                    String name = ServerCompat.cachedPlayerName(server, entry.getKey());
                    MiguelEconomy.getEconomyService().set(new UUID(0, 0), "Dashboard", entry.getKey(),
                            name != null ? name : entry.getKey().toString(), entry.getValue());
                }
                applied.add("balances");
            }
            for (Map.Entry<String, String> file : addonFiles.entrySet()) {
                AtomicFiles.writeString(configDir.resolve("addons").resolve(file.getKey() + ".toml"), file.getValue());
                applied.add("addon " + file.getKey());
            }
        } catch (IOException | RuntimeException e) {
            return SyncResult.failure("Writing the dashboard draft failed after " + applied + ": " + e.getMessage());
        }
        // When no kind of draft was present, the result has changed false and zero stamps, so
        // there is nothing to acknowledge.
        return applied.isEmpty() ? new SyncResult(true, false, "No new dashboard drafts.", new long[4], Map.of())
                : new SyncResult(true, true, "Applied dashboard drafts: " + String.join(", ", applied) + ".", stamps, appliedAddons);
    }

    /**
     * Values go onto the current config.toml; each must name an existing key and keep its type.
     * Only the value on the key's own line changes, so the file keeps its order and comments.
     */
    private String checkConfig(JsonObject draft) throws IOException {
        // The current file serves both as the type reference for each key and as the text that
        // gets edited.
        String text = Files.readString(configDir.resolve("config.toml"));
        Config current = TomlFormat.instance().createParser().parse(text);
        JsonObject values = object(draft, "values");
        if (values == null) throw new IOException("config draft must include a values object");
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            String key = entry.getKey();
            // Looked up as a single-element path, so a dotted key stays one top-level key; a table
            // value is refused just below.
            Object old = current.get(List.of(key));
            // Finds the first line that starts with the key followed by an equals sign; group 1
            // keeps the key, the sign and the spacing, so only the value text is replaced.
            Matcher line = Pattern.compile("(?m)^(" + Pattern.quote(key) + "\\s*=\\s*).*$").matcher(text);
            // The address itself stays a server-side setting, so a draft cannot point the server elsewhere.
            if (old == null || old instanceof Config || "dashboard_url".equals(key) || !line.find()) {
                throw new IOException("config key '" + key + "' cannot be set from the dashboard");
            }
            JsonPrimitive value = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsJsonPrimitive() : null;
            String literal;
            // The draft value must have the old value's kind; a string is written JSON-quoted,
            // which is also a valid TOML basic string.
            if (value != null && old instanceof Boolean && value.isBoolean()) literal = Boolean.toString(value.getAsBoolean());
            else if (value != null && old instanceof String && value.isString()) literal = PLAIN_GSON.toJson(value.getAsString());
            else if (value != null && old instanceof Number && value.isNumber()) {
                // A double key keeps decimal form, so a draft 3 writes 3.0; a whole key with old
                // value 5 takes 7 or 7.0 as 7 and refuses 7.5.
                literal = old instanceof Double ? Double.toString(value.getAsDouble()) : parseWhole(key, value, old instanceof Integer).toString();
            } else {
                throw new IOException("config key '" + key + "' must be " + (old instanceof Boolean ? "true or false" : old instanceof String ? "text" : "a number"));
            }
            // The matcher is built per key from the latest text, so its positions still hold after
            // earlier keys were spliced in.
            text = text.substring(0, line.start()) + line.group(1) + literal + text.substring(line.end());
        }
        // Parses the result again, so an edit that breaks the TOML throws here while still inside
        // the check phase.
        TomlFormat.instance().createParser().parse(text);
        return text;
    }

    private static Object parseWhole(String key, JsonPrimitive value, boolean asInt) throws IOException {
        try {
            // longValueExact throws for fractions and values beyond long, and toIntExact throws
            // for values beyond int, such as 3000000000 for an int key.
            long whole = value.getAsBigDecimal().longValueExact();
            return asInt ? (Object) Math.toIntExact(whole) : (Object) whole;
        } catch (ArithmeticException e) {
            throw new IOException("config key '" + key + "' must be a whole number in range");
        }
    }

    /** The draft is the whole shop: categories as in the shop files, each item read as the shop reads it. */
    private static JsonArray checkShop(JsonObject draft) throws IOException {
        JsonArray categories = draft.has("categories") && draft.get("categories").isJsonArray() ? draft.getAsJsonArray("categories") : null;
        if (categories == null || categories.isEmpty()) throw new IOException("shop draft must include at least one category");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < categories.size(); i++) {
            JsonObject category = categories.get(i).getAsJsonObject();
            String id = category.has("id") ? category.get("id").getAsString() : "";
            // Blank or repeated ids fail: the ids food, tools, food fail at categories[2].
            if (id.isBlank() || !ids.add(id)) throw new IOException("categories[" + i + "] needs a unique 'id'");
            // An unknown icon would make the shop skip the whole file on load.
            if (category.has("icon") && !RegistryCompat.hasItem(RegistryCompat.parse(category.get("icon").getAsString()))) {
                throw new IOException("categories[" + i + "] has an unknown icon item");
            }
            JsonArray items = category.getAsJsonArray("items");
            if (items == null) throw new IOException("categories[" + i + "] field 'items' must be an array");
            for (int j = 0; j < items.size(); j++) {
                // Uses the shop's own item parser, so an item the shop would refuse is refused
                // here; only the exception matters and the result is dropped.
                ShopService.parseItemEntry(items.get(j).getAsJsonObject(), j, null);
            }
        }
        return categories;
    }

    /** Replaces the shop files with one file; the old ones are moved to shop/backups/. */
    private void writeShop(JsonArray categories) throws IOException {
        Path shopDir = configDir.resolve("shop");
        // Each write gets its own backup folder, named by the current time in milliseconds.
        Path backup = shopDir.resolve("backups").resolve(Long.toString(System.currentTimeMillis()));
        Files.createDirectories(backup);
        try (Stream<Path> files = Files.list(shopDir)) {
            // Only .json files directly in the shop folder move; subfolders such as backups stay
            // where they are.
            for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                Files.move(file, backup.resolve(file.getFileName()));
            }
        }
        JsonObject root = new JsonObject();
        root.add("categories", categories);
        AtomicFiles.writeString(shopDir.resolve("shop.json"), new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    private static Map<UUID, Long> checkBalances(JsonObject draft) throws IOException {
        Map<UUID, Long> result = new LinkedHashMap<>();
        JsonObject balances = object(draft, "balances");
        if (balances == null) throw new IOException("balance draft must include a balances object");
        for (Map.Entry<String, JsonElement> entry : balances.entrySet()) {
            try {
                // Accepts only whole amounts from 0 up to the long limit: 10 and 10.0 pass, 10.5
                // and -1 fail. A key that is not a UUID fails with the same message.
                long amount = entry.getValue().getAsBigDecimal().longValueExact();
                if (amount < 0) throw new ArithmeticException();
                result.put(UUID.fromString(entry.getKey()), amount);
            } catch (RuntimeException e) {
                throw new IOException("balance '" + entry.getKey() + "' must be a player UUID with a whole amount of at least 0");
            }
        }
        return result;
    }

    private static Map<String, String> checkAddons(JsonObject draft, Map<String, Long> stamps) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        // Only addons registered at this moment can receive a config file.
        List<String> known = addonIds();
        for (Map.Entry<String, JsonElement> entry : draft.entrySet()) {
            if (!known.contains(entry.getKey())) throw new IOException("unknown addon '" + entry.getKey() + "'");
            JsonObject addon = entry.getValue().getAsJsonObject();
            // Parsing only proves the text is valid TOML; the text as sent is what gets written.
            String toml = addon.get("toml").getAsString();
            try {
                TomlFormat.instance().createParser().parse(toml);
            } catch (RuntimeException e) {
                throw new IOException("addon '" + entry.getKey() + "' config is not valid TOML: " + e.getMessage());
            }
            files.put(entry.getKey(), toml);
            // Per-addon stamps go into the map passed in, which apply returns as appliedAddons.
            stamps.put(entry.getKey(), stamp(addon));
        }
        return files;
    }

    /** The mods, addons and (on link and start) the textures of items from other mods. */
    private JsonObject modsBody(boolean withTextures) {
        JsonObject body = new JsonObject();
        body.add("mods", GSON.toJsonTree(ModAssets.loadedMods()));
        body.add("addons", GSON.toJsonTree(addonIds()));
        JsonObject textures = new JsonObject();
        if (withTextures) {
            for (ResourceLocation id : RegistryCompat.itemIds()) {
                // Items in the minecraft namespace are skipped, so only textures of other mods go
                // out.
                if ("minecraft".equals(id.getNamespace())) continue;
                byte[] png = ModAssets.itemTexture(id.toString());
                // Missing textures and those larger than 64 KiB are left out; the rest are sent
                // Base64-encoded under the item id.
                if (png != null && png.length <= MAX_TEXTURE_BYTES) textures.addProperty(id.toString(), Base64.getEncoder().encodeToString(png));
            }
        }
        body.add("textures", textures);
        return body;
    }

    private void announce(boolean withTextures) {
        // Nothing waits for this call: both outcomes return null, the callback ignores it, and a
        // failure is only logged.
        request("POST", address() + "/api/servers/" + link.get("serverId").getAsString() + "/mods", link.get("token").getAsString(),
                modsBody(withTextures), answer -> null,
                message -> {
                    System.err.println("[MiguelEconomy] Could not send the mod list to the dashboard: " + message);
                    return null;
                }, result -> { });
    }

    /**
     * Sends the request off the server thread, then queues exactly one callback: the answer turned
     * into a result on the server thread, or the failure message.
     */
    private <R> void request(String method, String url, String token, JsonObject body, Function<JsonObject, R> onAnswer,
                             Function<String, R> onFailure, Consumer<R> callback) {
        ExecutorService current;
        HttpClient http;
        synchronized (this) {
            // Started on first use, so a call before the server start or after a shutdown still works.
            if (executor == null) {
                // A single daemon thread runs the requests one at a time in order and does not
                // keep the JVM alive.
                executor = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "MiguelEconomy dashboard");
                    thread.setDaemon(true);
                    return thread;
                });
                client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            }
            // Copied to locals under the lock, so a shutdown that clears the fields does not
            // affect this task.
            current = executor;
            http = client;
        }
        current.execute(() -> {
            JsonObject answer;
            try {
                HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                        .header("Content-Type", "application/json")
                        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
                if (token != null) builder.header("Authorization", "Bearer " + token);
                HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
                // An empty body reads as an empty object; a body that is not a JSON object throws
                // and becomes a failure.
                answer = response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() / 100 != 2) {
                    // Any status outside 200 to 299 fails, with the body's error text if it has
                    // one, else text such as HTTP 404.
                    String error = answer.has("error") ? answer.get("error").getAsString() : "HTTP " + response.statusCode();
                    callbacks.add(() -> callback.accept(onFailure.apply(error)));
                    return;
                }
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                callbacks.add(() -> callback.accept(onFailure.apply(message)));
                return;
            }
            // onAnswer runs later on the server thread, not here, so work such as apply happens
            // there; a RuntimeException from it becomes a failure reading unexpected answer with
            // its message.
            callbacks.add(() -> {
                R result;
                try {
                    result = onAnswer.apply(answer);
                } catch (RuntimeException e) {
                    result = onFailure.apply("unexpected answer (" + e.getMessage() + ")");
                }
                callback.accept(result);
            });
        });
    }

    private static List<String> addonIds() {
        return MiguelEconomy.getAddonRegistry().getAddons().stream().map(MiguelEconomyAddon::id).toList();
    }

    private boolean isLinked() {
        // Changing dashboard_url makes the server read as unlinked without deleting the link file.
        return link != null && address().equals(link.get("address").getAsString());
    }

    /** The configured address without a trailing slash; empty when none is set. */
    private static String address() {
        String value = MiguelEconomy.getEconomyService().getConfig().getDashboardUrl();
        value = value == null ? "" : value.trim();
        // Strips one trailing slash, so host/ becomes host.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private void writeLink(JsonObject newLink) {
        // The link is set in memory even when the file write fails, so it holds until the next
        // restart.
        link = newLink;
        try {
            AtomicFiles.writeString(linkFile, GSON.toJson(newLink));
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save the dashboard link: " + e.getMessage());
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
    }

    private static long stamp(JsonObject draft) {
        // A missing updatedAt gives 0. A value that is not a number throws: at the start of apply
        // that becomes an unexpected-answer failure, and inside checkAddons it refuses the draft.
        return draft != null && draft.has("updatedAt") ? draft.get("updatedAt").getAsLong() : 0L;
    }
}
