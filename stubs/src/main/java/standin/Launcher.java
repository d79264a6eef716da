// Stand-in for the NeoForge loader and a game client (not real code): loads the mod as NeoForge does, runs the server and a console.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.StandInNetwork;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.minecraft.client.Minecraft;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class Launcher {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public final MinecraftServer server;
    private final Path gameDir;

    private Launcher(MinecraftServer server, Path gameDir) {
        this.server = server;
        this.gameDir = gameDir;
    }

    /** Loads every mod listed in a neoforge.mods.toml on the class path, then starts a server; the config lies under gameDir/config. */
    public static Launcher start(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        StandInNetwork.reset();
        // This one mod bus serves every mod found, whereas NeoForge gives each mod its own bus.
        // After the loop, mod holds only the last instance, which is used only to tell whether any
        // mod was built.
        IEventBus modBus = BusBuilder.builder().build();
        Object mod = null;
        for (var file : ModList.get().getModFiles()) {
            if (file.getFile() == null) continue;
            for (var info : file.getMods()) {
                Class<?> modClass = findModClass(file.getFile().getFilePath(), info.getModId());
                // Only a constructor taking exactly an IEventBus is looked up. NeoForge also
                // accepts constructors without arguments, or with the mod container or the dist in
                // any order.
                mod = modClass.getConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        if (mod == null) throw new IllegalStateException("No @Mod class found next to META-INF/neoforge.mods.toml");
        RegisterEvent.postAll(modBus);
        // Only these two tabs get the event. The game fires it for each creative tab whose
        // contents it builds.
        for (var tab : List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.INGREDIENTS)) {
            modBus.post(new BuildCreativeModeTabContentsEvent(tab));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        MinecraftServer server = new MinecraftServer();
        // The world saved by stop(): each level's blocks and block entities, back before the server reports started
        Path world = worldFile(gameDir);
        if (Files.exists(world)) {
            JsonObject levels = JsonParser.parseString(Files.readString(world)).getAsJsonObject();
            for (ServerLevel level : server.getAllLevels()) {
                String key = level.dimension().location().toString();
                if (levels.has(key)) level.loadBlocks(levels.getAsJsonArray(key));
            }
        }
        // The claim mods keep their claims with the world: the stores live per JVM, so a second start begins from the file
        FTBChunksAPI.api().getManager().clear();
        OpenPACServerAPI.get(server).getServerClaimsManager().clear();
        Path claims = world.resolveSibling("claims.json");
        if (Files.exists(claims)) loadClaims(server, JsonParser.parseString(Files.readString(claims)).getAsJsonObject());
        // The cache of known players is kept with the world too, so offline players keep their names
        Path profiles = world.resolveSibling("usercache.json");
        if (Files.exists(profiles)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(profiles)).getAsJsonObject().entrySet()) {
                server.getProfileCache().add(new GameProfile(UUID.fromString(e.getKey()), e.getValue().getAsString()));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        // NeoForge fires ServerAboutToStartEvent and ServerStartingEvent before this one. Neither
        // is posted here, so listeners on them never run.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Launcher(server, gameDir);
    }

    /** Scans the mod file (folder or jar) for the class annotated @Mod(modId), as the loader does. */
    private static Class<?> findModClass(Path root, String modId) throws Exception {
        FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
        Path base = jar == null ? root : jar.getPath("/");
        try (Stream<Path> paths = Files.walk(base)) {
            for (Path p : (Iterable<Path>) paths.filter(x -> x.toString().endsWith(".class"))::iterator) {
                // The annotation's descriptor sits in the constant pool of every class that carries it
                if (!new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = base.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> c = Class.forName(name, false, Launcher.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) return c;
            }
        } finally {
            if (jar != null) jar.close();
        }
        throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") in " + root);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            // Only the Post event is posted. NeoForge also fires ServerTickEvent.Pre before each
            // server tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            Minecraft.getInstance().tick();
        }
    }

    /** A player joins; the 36 inventory slots saved by an earlier stop() or leave() come back, as the host loads player data. */
    public ServerPlayer join(String name, UUID id) throws IOException {
        ServerPlayer player = server.joinPlayer(name, id);
        Path saved = playerFile(gameDir, id);
        if (Files.exists(saved)) {
            Tag items = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, JsonParser.parseString(Files.readString(saved)));
            ContainerHelper.loadAllItems((CompoundTag) items, player.getInventory().items, server.registryAccess());
        }
        return player;
    }

    /** A player logs out: their inventory is saved, as the host saves player data, and they leave the server. */
    public void leave(ServerPlayer player) throws IOException {
        savePlayer(player);
        server.leavePlayer(player);
    }

    private void savePlayer(ServerPlayer player) throws IOException {
        // Only the main inventory list is written, as JSON under world/players. The game saves the
        // whole player, including armour, offhand, position and health, as NBT under
        // world/playerdata.
        CompoundTag items = ContainerHelper.saveAllItems(new CompoundTag(), player.getInventory().items, server.registryAccess());
        Path file = playerFile(gameDir, player.getUUID());
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, items)));
    }

    /**
     * Posts ServerStoppingEvent, then saves to gameDir/world/ as the host does: every level's blocks and block entities,
     * the claim mods' claims, the profile cache and each online player's inventory.
     */
    public void stop() {
        // ServerStoppedEvent is never posted, although NeoForge fires it once the server has
        // stopped.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        JsonObject levels = new JsonObject();
        for (ServerLevel level : server.getAllLevels()) levels.add(level.dimension().location().toString(), level.saveBlocks());
        Path world = worldFile(gameDir);
        try {
            Files.createDirectories(world.getParent());
            Files.writeString(world, GSON.toJson(levels));
            Files.writeString(world.resolveSibling("claims.json"), GSON.toJson(saveClaims()));
            JsonObject profiles = new JsonObject();
            for (GameProfile profile : server.getProfileCache().all()) profiles.addProperty(profile.getId().toString(), profile.getName());
            Files.writeString(world.resolveSibling("usercache.json"), GSON.toJson(profiles));
            for (ServerPlayer player : server.getPlayerList().getPlayers()) savePlayer(player);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Both claim mods' claims, read through their APIs: {"ftbchunks": [...], "openpartiesandclaims": [...]}. */
    private JsonObject saveClaims() {
        JsonArray ftb = new JsonArray(), opac = new JsonArray();
        for (ClaimedChunk c : FTBChunksAPI.api().getManager().getAllClaimedChunks()) {
            ftb.add(claim(c.getTeamData().getTeam().getOwner(), c.getPos().dimension().location(), c.getPos().x(), c.getPos().z(), c.isForceLoaded()));
        }
        OpenPACServerAPI.get(server).getServerClaimsManager().getPlayerInfoStream().forEach(info -> info.getStream().forEach(dim ->
            dim.getValue().getStream().forEach(list -> list.getStream().forEach(pos ->
                opac.add(claim(info.getPlayerId(), dim.getKey(), pos.x, pos.z, list.getClaimState().isForceloadable()))))));
        JsonObject claims = new JsonObject();
        claims.add("ftbchunks", ftb);
        claims.add("openpartiesandclaims", opac);
        return claims;
    }

    private static JsonObject claim(UUID owner, ResourceLocation dimension, int x, int z, boolean forceLoaded) {
        JsonObject claim = new JsonObject();
        claim.addProperty("owner", owner.toString());
        claim.addProperty("dimension", dimension.toString());
        claim.addProperty("x", x);
        claim.addProperty("z", z);
        claim.addProperty("forceLoaded", forceLoaded);
        return claim;
    }

    /** Claims them again through the mods' APIs, in the owner's name. */
    private static void loadClaims(MinecraftServer server, JsonObject claims) {
        var source = server.createCommandSourceStack();
        for (JsonElement e : claims.getAsJsonArray("ftbchunks")) {
            JsonObject c = e.getAsJsonObject();
            ChunkTeamData team = FTBChunksAPI.api().getManager().getPersonalData(UUID.fromString(c.get("owner").getAsString()));
            ChunkDimPos pos = new ChunkDimPos(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(c.get("dimension").getAsString())),
                c.get("x").getAsInt(), c.get("z").getAsInt());
            team.claim(source, pos, false);
            if (c.get("forceLoaded").getAsBoolean()) team.forceLoad(source, pos, false);
        }
        IServerClaimsManagerAPI opac = OpenPACServerAPI.get(server).getServerClaimsManager();
        for (JsonElement e : claims.getAsJsonArray("openpartiesandclaims")) {
            JsonObject c = e.getAsJsonObject();
            UUID owner = UUID.fromString(c.get("owner").getAsString());
            ResourceLocation dim = ResourceLocation.parse(c.get("dimension").getAsString());
            int x = c.get("x").getAsInt(), z = c.get("z").getAsInt();
            opac.tryToClaim(dim, owner, 0, x, z, x, z, false);
            if (c.get("forceLoaded").getAsBoolean()) opac.tryToForceload(dim, owner, x, z, x, z, true, false);
        }
    }

    private static Path worldFile(Path gameDir) {
        // One JSON file holds every level's blocks, whereas the game keeps each dimension's chunks
        // as NBT in region files.
        return gameDir.resolve("world").resolve("blocks.json");
    }

    private static Path playerFile(Path gameDir, UUID id) {
        return gameDir.resolve("world").resolve("players").resolve(id + ".json");
    }

    /** Usage: Launcher [runDir] [--mods id,id] ; then commands on standard input (type "help"). */
    public static void main(String[] args) throws Exception {
        // The bus logs through log4j-api, which has no implementation here: use its simple logger, quietly
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Path runDir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mods")) for (String id : args[++i].split(",")) ModList.markLoaded(id);
            else runDir = Path.of(args[i]);
        }
        Files.createDirectories(runDir);
        Launcher launcher = start(runDir);
        Console console = new Console(launcher, runDir);
        System.out.println("Server started; config in " + FMLPaths.CONFIGDIR.get().toAbsolutePath() + ". Type \"help\".");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readLines(System.in, lines), "console-reader");
        reader.setDaemon(true);
        reader.start();
        // One thread runs ticks and console lines, like the server thread: 20 ticks a second between lines
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (!console.run(line.strip())) break;
                continue;
            }
            launcher.tick(1);
            // next moves on only when a tick runs, so after a slow line every missed tick runs
            // back to back. The game's server skips ahead instead once it falls far behind.
            next += 50_000_000L;
        }
        launcher.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }

    private static void readLines(InputStream in, BlockingQueue<String> lines) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) lines.add(line);
        } catch (Exception ignored) {
        }
        lines.add("stop");
    }

    static List<String> words(String line) {
        return new ArrayList<>(List.of(line.trim().split("\\s+")));
    }
}
