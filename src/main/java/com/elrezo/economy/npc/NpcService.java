/*
 * Keeps NPC definitions parsed from the *.json files of an npcs folder inside the config directory
 * passed to initialize, in a map keyed by NPC id. On first start, initialize seeds that folder
 * from a bundled defaults file and then calls reload. reload parses each file in file-name order
 * and skips any file that fails validation or repeats an id. Dashboard drafts pass through the
 * same parseDefinition checks, have their commands abilities swapped for the ones already loaded
 * for that id, and are written by replacing every NPC file after a backup. The in-memory map
 * changes only on the next reload. resolveShopTemplates then resolves inline shop entries against
 * a running server.
 */
package com.elrezo.economy.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Loads, validates, and holds NPC definitions from {@code config/migueleconomymax/npcs/*.json}.
 * Each file defines one NPC that owns named capabilities (e.g. shop) instead of
 * hard-wiring behavior.
 */
public class NpcService {

    /**
     * Pretty printing keeps the seeded and dashboard-written files readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The folder name has one-second resolution, so two drafts written in the same second share a
     * backup folder, and the second copy overwrites the first.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Used when "entity" is absent or JSON null; it still goes through the same registry check as
     * a supplied id.
     */
    private static final String DEFAULT_ENTITY = "minecraft:villager";

    /**
     * Insertion order follows the sorted file list from reload, so getDefinitions returns NPCs in
     * file-name order. Because a repeated id is skipped, the first file keeps the id.
     */
    private final Map<String, NpcDefinition> definitions = new LinkedHashMap<>();
    /**
     * Null until initialize runs. While it is null, reload leaves the map empty and
     * writeDashboardDraft throws.
     */
    private Path npcsDir;

    /**
     * An IOException from seeding or loading is printed and swallowed, so the service can be left
     * with no definitions or only some of them.
     */
    public void initialize(Path modConfigDir) {
        this.npcsDir = modConfigDir.resolve("npcs");
        try {
            // Seeding has to run before reload so that a first start loads the defaults it just
            // wrote.
            writeDefaultsIfEmpty();
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to initialize NPC service: " + e.getMessage());
        }
    }

    /**
     * With no NPC file yet (first start), writes each NPC of the shipped defaults/npcs.json as
     * npcs/&lt;id&gt;.json: one NPC per ability kind, so every NPC job can be tried.
     */
    private void writeDefaultsIfEmpty() throws IOException {
        // Any existing regular .json file in the folder turns off seeding completely. A folder
        // that does not exist counts as empty.
        if (!listNpcJsonFiles().isEmpty()) return;
        try (InputStream in = NpcService.class.getResourceAsStream("/defaults/npcs.json")) {
            for (JsonElement npc : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                // The file name comes from each default's "id" before any validation;
                // parseDefinition checks that id only when reload reads the file back.
                AtomicFiles.writeString(npcsDir.resolve(npc.getAsJsonObject().get("id").getAsString() + ".json"), GSON.toJson(npc) + "\n");
            }
        }
    }

    /**
     * Scans config/migueleconomymax/npcs/ and loads all valid JSON definitions.
     * Bad files are logged and skipped so one invalid file never breaks the rest.
     */
    public void reload() throws IOException {
        // Cleared first, so an exception while listing the folder leaves an empty map rather than
        // stale definitions.
        definitions.clear();

        if (npcsDir == null) return;

        // Ensure the directory exists
        Files.createDirectories(npcsDir);

        List<Path> jsonFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(npcsDir)) {
            // Unlike listNpcJsonFiles, this does not require a regular file. A folder whose name
            // ends in .json fails in loadDefinition and is logged as a bad file.
            stream.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jsonFiles::add);
        }

        for (Path file : jsonFiles) {
            try {
                NpcDefinition definition = loadDefinition(file);
                if (definitions.containsKey(definition.getId())) {
                    System.err.println("[MiguelEconomy] NPC file '" + file.getFileName()
                            + "' has duplicate id '" + definition.getId() + "', skipping.");
                    continue;
                }
                definitions.put(definition.getId(), definition);
                System.out.println("[MiguelEconomy] Loaded NPC definition '" + definition.getId() + "'.");
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Failed to load NPC file '"
                        + file.getFileName() + "': " + e.getMessage());
            }
        }
    }

    /**
     * Validates a dashboard draft without replacing any server-side NPC files.
     */
    public synchronized void checkDashboardDraft(JsonObject draft) throws IOException {
        // Runs the full validation, including the commands swap and its console warning, and
        // throws the first problem found. The resulting list is discarded and no file is touched.
        validateDashboardDraft(draft);
    }

    /**
     * Validates and writes a complete dashboard draft to {@code config/migueleconomymax/npcs/}.
     *
     * <p>The draft's structure, entities, and shop items are validated in full before
     * any file is touched. {@code commands} abilities are never written from the
     * dashboard, since NPC commands run as the server console; a dashboard-supplied one
     * is dropped and the NPC keeps whatever command abilities the server's own loaded
     * definitions already have for its id.
     *
     * <p>The existing NPC files are copied into a timestamped folder under
     * {@code config/migueleconomymax/npcs/backups/}, then deleted, and each NPC of the
     * draft is written through a temporary file that is moved into place.
     * Callers should {@link #reload reload} afterwards so memory matches disk.
     */
    public synchronized void writeDashboardDraft(JsonObject draft) throws IOException {
        // Checked before validation so an uninitialized service rejects the draft without parsing
        // it.
        if (npcsDir == null) throw new IOException("NPC service is not initialized");
        // The whole draft is validated before the backup and delete steps, so a draft with any
        // error leaves the folder unchanged.
        List<NpcDefinition> validated = validateDashboardDraft(draft);
        Files.createDirectories(npcsDir);
        // The backup is taken before the delete, so files removed by the draft can still be
        // recovered.
        backupCurrentNpcFiles();

        // Deleting every current file first also removes NPCs whose ids are absent from the draft.
        // If a write fails after this point, the folder holds only the files written so far, and
        // the backup folder holds the earlier set.
        for (Path file : listNpcJsonFiles()) Files.deleteIfExists(file);
        for (NpcDefinition definition : validated) {
            Path target = npcsDir.resolve(definition.getId() + ".json");
            // A name such as "guard.json.tmp" does not end in ".json", so reload and
            // listNpcJsonFiles both ignore a leftover temp file.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            // Serialized from the parsed definition's toJson, not from the raw draft element.
            Files.writeString(temp, GSON.toJson(definition.toJson()) + "\n", StandardCharsets.UTF_8);
            moveReplace(temp, target);
        }
    }

    private List<NpcDefinition> validateDashboardDraft(JsonObject draft) throws IOException {
        // Rejects a null draft, a missing "npcs" key, or an "npcs" value that is not an array.
        if (draft == null || !draft.has("npcs") || !draft.get("npcs").isJsonArray()) {
            throw new IOException("NPC draft must include an npcs array");
        }
        JsonArray npcArray = draft.getAsJsonArray("npcs");
        Set<String> ids = new HashSet<>();
        List<NpcDefinition> validated = new ArrayList<>();
        for (int i = 0; i < npcArray.size(); i++) {
            JsonElement element = npcArray.get(i);
            if (!element.isJsonObject()) throw new IOException("npcs[" + i + "] must be an object");
            // A null file is passed because a draft has no source file; it is forwarded to
            // ShopService.parseItemEntry for inline shop items.
            NpcDefinition definition = parseDefinition(element.getAsJsonObject(), null);
            // A repeated id rejects the whole draft here, whereas reload only skips the later
            // file.
            if (!ids.add(definition.getId())) {
                throw new IOException("Duplicate NPC id '" + definition.getId() + "'");
            }
            // The commands swap reads the in-memory map, so it uses the state of the last reload,
            // not what is on disk right now.
            validated.add(preserveLocalCommands(definition));
        }
        // An empty array is rejected, so a draft cannot delete every NPC file.
        if (validated.isEmpty()) throw new IOException("NPC draft must include at least one NPC");
        return validated;
    }

    /**
     * Drops any {@code commands} ability an incoming dashboard draft tries to carry
     * and instead keeps whatever command abilities this server's own already-loaded
     * definitions have for that id -- or none at all if this id didn't exist before.
     * Rejects the draft if the NPC would be left with no abilities at all.
     */
    private NpcDefinition preserveLocalCommands(NpcDefinition drafted) throws IOException {
        // Non-command abilities keep their draft order, and local commands are appended after
        // them. Example: a draft with [shop, commands], for an id loaded with one commands
        // ability, becomes [shop, loaded commands], and the warning says 1 list was kept.
        List<NpcAbility> abilities = new ArrayList<>();
        boolean droppedDraftedCommands = false;
        for (NpcAbility ability : drafted.getAbilities()) {
            if (ability instanceof NpcAbility.CommandsAbility) {
                droppedDraftedCommands = true;
            } else {
                abilities.add(ability);
            }
        }
        NpcDefinition existing = definitions.get(drafted.getId());
        // An id that is not currently loaded gets no commands, whatever the draft carried.
        List<NpcAbility.CommandsAbility> localCommands = existing == null
                ? List.of()
                : existing.getCommandsAbilities();
        abilities.addAll(localCommands);
        if (droppedDraftedCommands) {
            System.err.println("[MiguelEconomy] Ignored dashboard-supplied 'commands' ability"
                    + " on NPC '" + drafted.getId() + "'; "
                    + (localCommands.isEmpty()
                    ? "this NPC now has no commands."
                    : "kept the " + localCommands.size() + " command list(s) already on this server.")
                    + " NPC commands run as the server console and can only be edited"
                    + " directly in config/migueleconomymax/npcs/" + drafted.getId() + ".json.");
        }
        // Example: a draft with only [commands] for an id that has no loaded commands ends up
        // empty, and the whole draft is rejected.
        if (abilities.isEmpty()) {
            throw new IOException("NPC '" + drafted.getId() + "' would have no abilities left. A"
                    + " 'commands'-only NPC cannot be created from the dashboard - add it in"
                    + " config/migueleconomymax/npcs/ on the server instead.");
        }
        // Id, name, entity and name visibility come from the draft; only the ability list is
        // rebuilt.
        return new NpcDefinition(drafted.getId(), drafted.getName(), drafted.getEntityId(),
                drafted.isNameVisible(), abilities);
    }

    private void backupCurrentNpcFiles() throws IOException {
        List<Path> files = listNpcJsonFiles();
        if (files.isEmpty()) return;
        // The folder is backups/ plus the current local time formatted as yyyyMMdd-HHmmss.
        Path backupDir = npcsDir.resolve("backups").resolve(LocalDateTime.now().format(BACKUP_TIMESTAMP));
        Files.createDirectories(backupDir);
        // listNpcJsonFiles keeps only regular files, so the backups folder itself and files nested
        // inside it are never copied.
        for (Path file : files) {
            Files.copy(file, backupDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private List<Path> listNpcJsonFiles() throws IOException {
        // Returning an empty list when the folder is absent lets seeding and backup run before the
        // folder is created.
        if (!Files.exists(npcsDir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(npcsDir)) {
            stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(files::add);
        }
        return files;
    }

    private static void moveReplace(Path temp, Path target) throws IOException {
        try {
            // Uses an atomic replace where the file system supports one, and falls back to a plain
            // replacing move otherwise.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static NpcDefinition loadDefinition(Path file) throws IOException {
        String content = Files.readString(file);
        JsonObject root;
        try {
            // Both malformed JSON and a valid root that is not an object, where getAsJsonObject
            // throws, are reported as "Invalid JSON".
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid JSON: " + e.getMessage());
        }
        return parseDefinition(root, file);
    }

    private static NpcDefinition parseDefinition(JsonObject root, Path file) throws IOException {
        String id = getRequiredString(root, "id");
        // Allows 1 to 64 characters from lowercase letters, digits, underscore, dot and dash:
        // "bank_1" passes, while "Bank" and "a/b" fail. The id is also used as the file name.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IOException("'id' must use lowercase letters, numbers, underscore, dot, or dash");
        }
        String name = getRequiredString(root, "name");
        String entityId = getOptionalString(root, "entity", DEFAULT_ENTITY);
        boolean nameVisible = getOptionalBoolean(root, "nameVisible", true);
        // Done after the name is read, so a file missing "name" reports that error first, before
        // any entity check.
        validateEntityId(entityId, "entity");

        if (!root.has("abilities") || !root.get("abilities").isJsonArray()) {
            throw new IOException("'abilities' must be an array");
        }
        JsonArray abilityArray = root.getAsJsonArray("abilities");
        // An empty array is rejected here. A dashboard draft can still end up empty after the
        // commands swap, which preserveLocalCommands checks separately.
        if (abilityArray.size() == 0) {
            throw new IOException("NPC '" + id + "' must define at least one ability");
        }

        List<NpcAbility> abilities = new ArrayList<>();
        for (int i = 0; i < abilityArray.size(); i++) {
            JsonElement element = abilityArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException("abilities[" + i + "] must be a JSON object");
            }
            abilities.add(parseAbility(element.getAsJsonObject(), i, file));
        }
        return new NpcDefinition(id, name, entityId, nameVisible, abilities);
    }

    private static NpcAbility parseAbility(JsonObject obj, int index, Path file) throws IOException {
        String context = "abilities[" + index + "]";
        String type = getRequiredString(obj, "type");
        // The banker, market and orders types take no settings, so any other keys on those objects
        // are ignored.
        return switch (type) {
            case "shop" -> parseShopAbility(obj, index, file, context);
            case "banker" -> new NpcAbility.BankerAbility();
            case "market" -> new NpcAbility.MarketAbility();
            case "orders" -> new NpcAbility.OrdersAbility();
            case "dialogue" -> parseDialogueAbility(obj, context);
            case "commands" -> parseCommandsAbility(obj, context);
            default -> throw new IOException(context + " has unknown type '" + type + "'");
        };
    }

    private static NpcAbility.ShopAbility parseShopAbility(JsonObject obj, int index, Path file, String context)
            throws IOException {
        // A JSON null counts as absent. Supplying both keys, or neither, fails the equality check.
        boolean hasCategory = obj.has("category") && !obj.get("category").isJsonNull();
        boolean hasItems = obj.has("items") && !obj.get("items").isJsonNull();
        if (hasCategory == hasItems) {
            throw new IOException(context + " must define exactly one of 'category' or 'items'");
        }

        if (hasCategory) {
            String categoryId = getRequiredString(obj, "category");
            // Category mode keeps a null shop name and no items; the category id is not checked
            // against any shop here.
            return new NpcAbility.ShopAbility(categoryId, null, List.of());
        }

        // Inline mode defaults the shop name to "Shop" when "shopName" is absent or null.
        String shopName = getOptionalString(obj, "shopName", "Shop");
        if (!obj.get("items").isJsonArray()) {
            throw new IOException(context + " field 'items' must be an array");
        }
        JsonArray itemArray = obj.getAsJsonArray("items");
        if (itemArray.size() == 0) {
            throw new IOException(context + " must include at least one item");
        }

        List<ShopEntry> items = new ArrayList<>();
        for (int i = 0; i < itemArray.size(); i++) {
            JsonElement element = itemArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException(context + " items[" + i + "] must be a JSON object");
            }
            // Items are parsed by the shop service's own entry parser, so inline NPC items follow
            // the same rules as shop files.
            items.add(ShopService.parseItemEntry(element.getAsJsonObject(), i, file));
        }
        return new NpcAbility.ShopAbility(null, shopName, items);
    }

    private static NpcAbility.DialogueAbility parseDialogueAbility(JsonObject obj, String context) throws IOException {
        if (!obj.has("lines") || !obj.get("lines").isJsonArray()) {
            throw new IOException(context + " field 'lines' must be an array");
        }
        JsonArray lineArray = obj.getAsJsonArray("lines");
        if (lineArray.size() == 0) {
            throw new IOException(context + " must include at least one line");
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < lineArray.size(); i++) {
            JsonElement element = lineArray.get(i);
            // Numbers and booleans are rejected, not converted to text; each line must be a JSON
            // string.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IOException(context + " lines[" + i + "] must be a string");
            }
            lines.add(element.getAsString());
        }
        // Defaults to 0 when absent; only negative values are rejected.
        int delayTicks = getOptionalInt(obj, "delayTicks", 0);
        if (delayTicks < 0) {
            throw new IOException(context + " field 'delayTicks' cannot be negative");
        }
        return new NpcAbility.DialogueAbility(lines, delayTicks);
    }

    private static NpcAbility.CommandsAbility parseCommandsAbility(JsonObject obj, String context) throws IOException {
        if (!obj.has("commands") || !obj.get("commands").isJsonArray()) {
            throw new IOException(context + " field 'commands' must be an array");
        }
        JsonArray commandArray = obj.getAsJsonArray("commands");
        if (commandArray.size() == 0) {
            throw new IOException(context + " must include at least one command");
        }
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < commandArray.size(); i++) {
            JsonElement element = commandArray.get(i);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IOException(context + " commands[" + i + "] must be a string");
            }
            commands.add(element.getAsString());
        }
        return new NpcAbility.CommandsAbility(commands);
    }

    private static void validateEntityId(String id, String field) throws IOException {
        // Any exception from parsing the id is rethrown as "Invalid entity id". The "Unknown
        // entity" IOException for a well-formed id that is not registered passes through unchanged
        // because of the instanceof check.
        try {
            ResourceLocation rl = RegistryCompat.parse(id);
            if (!RegistryCompat.hasEntityType(rl)) {
                throw new IOException("Unknown entity '" + id + "' in field '" + field + "'");
            }
        } catch (Exception e) {
            if (e instanceof IOException ioe) throw ioe;
            throw new IOException("Invalid entity id '" + id + "' in field '" + field + "'");
        }
    }

    // ---- Field helpers ----

    private static String getRequiredString(JsonObject obj, String key) throws IOException {
        // JSON null is treated the same as a missing key. A non-string value is rejected, not
        // converted: "name": 5 gives "'name' must be a string".
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static String getOptionalString(JsonObject obj, String key, String defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static boolean getOptionalBoolean(JsonObject obj, String key, boolean defaultValue) throws IOException {
        // Only a JSON boolean is accepted; the string "true" throws.
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    private static int getOptionalInt(JsonObject obj, String key, int defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return defaultValue;
        }
        JsonElement el = obj.get(key);
        // A quoted number such as "20" is rejected, because only JSON number primitives are
        // accepted.
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return el.getAsInt();
    }

    /**
     * Resolves the entry templates of every inline shop against the running server,
     * using the same resolution the shop service applies to its own entries.
     */
    public void resolveShopTemplates(MinecraftServer server) {
        // Only inline shops are resolved; category-backed shops are skipped. reload builds new
        // definition objects, so this has to run again after each reload.
        for (NpcDefinition definition : definitions.values()) {
            for (NpcAbility ability : definition.getAbilities()) {
                if (ability instanceof NpcAbility.ShopAbility shop && shop.isInline()) {
                    ShopService.resolveEntryTemplates(shop.items(),
                            "NPC '" + definition.getId() + "' inline shop", server);
                }
            }
        }
    }

    /**
     * @return immutable snapshot of all loaded NPC definitions
     */
    public List<NpcDefinition> getDefinitions() {
        // Returns a copy, so later reloads do not change a list a caller already holds.
        return List.copyOf(definitions.values());
    }

    public NpcDefinition getDefinition(String id) {
        // Returns null for an id that is not loaded.
        return definitions.get(id);
    }

    public boolean hasDefinitions() {
        return !definitions.isEmpty();
    }
}
