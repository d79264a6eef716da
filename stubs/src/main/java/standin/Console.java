// Stand-in for a game client's controls (not real code): the start's console, one line per player or admin action.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import standin.dashboard.DashboardServer;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import org.lwjgl.glfw.GLFW;

final class Console {
    private static final String HELP = """
        join <name>               join a player and play as them      play <name>   play as another joined player
        leave <name>              the player disconnects (their inventory is saved; join again later)
        op <name> [level]         set a player's permission level     /<command>    run a command as your player
        console <command>         run a command as the server console msgs          all messages your player got
        give <item> [count]       e.g. give minecraft:diamond 10      hold <0-8>    select a hotbar slot
        inv                       your inventory, tooltips            use           right-click with the held item
        place <x> <y> <z>         place the held block                rclick <x> <y> <z>   right-click a block
        break <x> <y> <z>         break a block                       power <x> <y> <z> on|off   redstone signal
        hopper <x> <y> <z> [in|out]   a hopper on top: puts the held stack into the block (in) or pulls all it gives out (out), then lists it
        chunk <cx> <cz> load|unload   load or unload the entities of a chunk of your dimension
        tp <x> <y> <z>            move your player                    entities      entities within 32 blocks
        interact <uuid|nearest>   right-click an entity               hit <uuid|nearest>   damage an entity
        kill                      your player dies                    tick [n]      run n server ticks at once
        wait <seconds>            run ticks in real time (answers from the dashboard arrive meanwhile)
        screen [file.png [w h]]   save the open screen as PNG; w h resize the window first (427 240 again after)
        click <x> <y> / type <text> / scroll <x> <y> <d>
        key <escape|enter|backspace|tab|left|right|up|down|delete>    shift on|off  close
        claim <ftb|opac> <cx> <cz> / forceload <ftb|opac> <cx> <cz> on|off / unclaim <ftb|opac> <cx> <cz>  (start with --mods)
        dashboard start [port] | dashboard draft <config|shop|npcs|balances|addon/<id>> <json> | dashboard status
                                  (the dashboard replacement server; start points dashboard_url at it)
        stop""";
    private static final Map<String, Integer> KEYS = Map.of("escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER,
        "backspace", GLFW.GLFW_KEY_BACKSPACE, "tab", GLFW.GLFW_KEY_TAB, "left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT,
        "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN, "delete", GLFW.GLFW_KEY_DELETE);

    private final Launcher launcher;
    private final Path runDir;
    private final Map<UUID, Integer> seen = new HashMap<>();
    private int shots;
    private ServerPlayer player;
    private DashboardServer dashboard;

    Console(Launcher launcher, Path runDir) {
        this.launcher = launcher;
        this.runDir = runDir;
    }

    /** Runs one line; false to stop. */
    boolean run(String line) {
        if (line.isEmpty()) return true;
        try {
            if (line.equals("stop")) return false;
            if (line.startsWith("/")) runCommand(line);
            else action(Launcher.words(line), line);
        } catch (Exception e) {
            System.out.println("! " + e);
        }
        printNew();
        return true;
    }

    private void runCommand(String line) {
        int result = launcher.server.getCommands().run(me().createCommandSourceStack(), line);
        System.out.println("  (result " + result + ")");
    }

    private void action(List<String> w, String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        switch (w.get(0)) {
            case "help" -> System.out.println(HELP);
            case "join" -> {
                player = launcher.join(w.get(1), UUID.nameUUIDFromBytes(("OfflinePlayer:" + w.get(1)).getBytes(StandardCharsets.UTF_8)));
                mc.connectAs(player);
                System.out.println("Joined as " + w.get(1) + " (" + player.getUUID() + ")");
            }
            case "leave" -> {
                ServerPlayer leaving = playerNamed(w.get(1));
                launcher.leave(leaving);
                // A later join is a new player object whose messages start again
                seen.remove(leaving.getUUID());
                if (leaving == player) {
                    player = null;
                    mc.connectAs(null);
                }
                System.out.println("Left: " + w.get(1));
            }
            case "play" -> {
                player = playerNamed(w.get(1));
                mc.connectAs(player);
            }
            case "op" -> playerNamed(w.get(1)).setPermissionLevel(w.size() > 2 ? Integer.parseInt(w.get(2)) : 4);
            case "console" -> launcher.server.getCommands().run(launcher.server.createCommandSourceStack(), line.substring(8).trim());
            case "msgs" -> me().messages().forEach(m -> System.out.println("  " + plain(m)));
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(ResourceLocation.parse(w.get(1))));
                stack.setCount(w.size() > 2 ? Integer.parseInt(w.get(2)) : 1);
                if (stack.isEmpty()) throw new IllegalArgumentException("Unknown item " + w.get(1));
                me().getInventory().add(stack);
            }
            case "hold" -> me().getInventory().selected = Integer.parseInt(w.get(1));
            case "inv" -> {
                List<ItemStack> items = me().getInventory().items;
                for (int i = 0; i < items.size(); i++) {
                    ItemStack s = items.get(i);
                    if (!s.isEmpty()) System.out.println("  slot " + i + ": " + s.getCount() + " x " + BuiltInRegistries.ITEM.getKey(s.getItem()) + " (" + String.join(" | ", Screen.getTooltipFromItem(mc, s).stream().map(Component::getString).toList()) + ")");
                }
            }
            // This calls the item's use directly. In the game, a right-click with an item goes
            // through the player's game mode, which first checks the item cooldown and spectator
            // mode and fires a NeoForge event that can cancel the use.
            case "use" -> System.out.println("  " + me().getMainHandItem().getItem().use(me().level(), me(), InteractionHand.MAIN_HAND));
            case "place" -> {
                ItemStack held = me().getMainHandItem();
                if (!(held.getItem() instanceof BlockItem blockItem)) throw new IllegalArgumentException("Not holding a block");
                me().level().placeBlock(pos(w, 1), blockItem.getBlock(), me(), held.split(1));
            }
            case "rclick" -> System.out.println("  " + me().level().useBlock(me(), pos(w, 1)));
            case "break" -> me().level().destroyBlock(pos(w, 1), true);
            case "hopper" -> hopper(pos(w, 1), w.size() > 4 && w.get(4).equals("out"));
            case "power" -> me().level().setRedstone(pos(w, 1), w.get(4).equals("on"));
            case "chunk" -> me().serverLevel().setEntitiesLoaded(ChunkPos.asLong(Integer.parseInt(w.get(1)), Integer.parseInt(w.get(2))), w.get(3).equals("load"));
            case "tp" -> me().setPos(Double.parseDouble(w.get(1)), Double.parseDouble(w.get(2)), Double.parseDouble(w.get(3)));
            case "entities" -> me().level().allEntities().stream().filter(e -> e != me() && e.distanceToSqr(me().getX(), me().getY(), me().getZ()) < 32 * 32)
                .forEach(e -> System.out.println("  " + e.getUUID() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " \"" + plain(e.getName()) + "\" at "
                    + (int) e.getX() + " " + (int) e.getY() + " " + (int) e.getZ() + " tags " + e.getTags()
                    + (me().serverLevel().areEntitiesLoaded(e.chunkPosition().toLong()) ? "" : " (chunk unloaded)")));
            case "interact" -> System.out.println("  " + me().interactOn(entity(w.get(1)), InteractionHand.MAIN_HAND));
            // The amount is always 4, whatever the player holds. In the game, a player's attack
            // takes its damage from the held item and the player's attributes.
            case "hit" -> System.out.println("  damaged: " + ((LivingEntity) entity(w.get(1))).hurt(4));
            case "kill" -> me().kill();
            case "tick" -> launcher.tick(w.size() > 1 ? Integer.parseInt(w.get(1)) : 1);
            case "wait" -> {
                // A 50 ms sleep follows each tick, so the time a tick takes is added on top. "wait
                // 1.5" runs 30 ticks but lasts longer than 1.5 seconds, whereas the game's server
                // schedules ticks 50 ms apart from their start.
                for (int i = 0; i < 20 * Double.parseDouble(w.get(1)); i++) {
                    launcher.tick(1);
                    Thread.sleep(50);
                }
            }
            case "screen" -> {
                if (mc.screen == null) throw new IllegalStateException("No screen is open");
                Path file = runDir.resolve(w.size() > 1 ? w.get(1) : "screen-" + (++shots) + ".png");
                // A size other than the last one resizes the window first, as dragging its edge would.
                boolean sized = w.size() > 3;
                ImageIO.write(mc.renderScreen(sized ? Integer.parseInt(w.get(2)) : 427, sized ? Integer.parseInt(w.get(3)) : 240, 3), "png", file.toFile());
                System.out.println("  " + mc.screen.getClass().getSimpleName() + " saved to " + file.toAbsolutePath());
            }
            case "click" -> mc.click(Double.parseDouble(w.get(1)), Double.parseDouble(w.get(2)));
            case "type" -> mc.type(line.substring(4).trim());
            case "key" -> mc.key(KEYS.get(w.get(1)));
            case "scroll" -> mc.scroll(Double.parseDouble(w.get(1)), Double.parseDouble(w.get(2)), Double.parseDouble(w.get(3)));
            case "shift" -> mc.setShiftDown(w.get(1).equals("on"));
            case "close" -> mc.closeScreen();
            case "claim", "unclaim", "forceload" -> System.out.println("  " + claimAction(w));
            case "dashboard" -> dashboard(w, line);
            default -> System.out.println("Unknown action; type help");
        }
    }

    /** What a hopper does through the block's item-handler capability (from above). */
    private void hopper(BlockPos pos, boolean out) {
        var level = me().level();
        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), level.getBlockEntity(pos), Direction.UP);
        if (handler == null) throw new IllegalArgumentException("No item handler at " + pos);
        // Everything moves at once: up to 64 per slot out, or the held stack offered to each slot
        // in turn, with each remainder going back into the hand before the next slot. A real
        // hopper moves one item per transfer and then waits 8 ticks.
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (out) me().getInventory().add(handler.extractItem(slot, 64, false));
            else me().getInventory().items.set(me().getInventory().selected, handler.insertItem(slot, me().getMainHandItem(), false));
        }
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack s = handler.getStackInSlot(slot);
            if (!s.isEmpty()) System.out.println("  buffer " + slot + ": " + s.getCount() + " x " + BuiltInRegistries.ITEM.getKey(s.getItem()));
        }
    }

    /** Claims, force-loads or unclaims a chunk of your player's dimension in a claim mod's stand-in, as that mod's own command would. */
    private Object claimAction(List<String> w) {
        int x = Integer.parseInt(w.get(2)), z = Integer.parseInt(w.get(3));
        boolean on = w.size() < 5 || w.get(4).equals("on");
        if (w.get(1).equals("ftb")) {
            ChunkTeamData team = FTBChunksAPI.api().getManager().getPersonalData(me().getUUID());
            ChunkDimPos pos = new ChunkDimPos(me().level().dimension(), x, z);
            var source = me().createCommandSourceStack();
            return switch (w.get(0)) {
                case "claim" -> team.claim(source, pos, false);
                case "unclaim" -> team.unclaim(source, pos, false);
                default -> on ? team.forceLoad(source, pos, false) : team.unForceLoad(source, pos, false);
            };
        }
        IServerClaimsManagerAPI claims = OpenPACServerAPI.get(launcher.server).getServerClaimsManager();
        ResourceLocation dim = me().level().dimension().location();
        return switch (w.get(0)) {
            case "claim" -> claims.tryToClaim(dim, me().getUUID(), 0, x, z, x, z, false).getResultType();
            case "unclaim" -> claims.unclaim(dim, x, z).getResultType();
            default -> claims.tryToForceload(dim, me().getUUID(), x, z, x, z, on, false).getResultType();
        };
    }

    private void dashboard(List<String> w, String line) throws Exception {
        switch (w.get(1)) {
            case "start" -> {
                dashboard = DashboardServer.start(w.size() > 2 ? Integer.parseInt(w.get(2)) : 0);
                Path config = FMLPaths.CONFIGDIR.get().resolve("migueleconomymax").resolve("config.toml");
                Files.writeString(config, Files.readString(config).replaceAll("(?m)^dashboard_url = .*$", "dashboard_url = \"" + dashboard.address() + "\""));
                System.out.println("  Dashboard stand-in at " + dashboard.address() + " (set as dashboard_url; run: console eco reload, then /eco dashboard link)");
            }
            case "draft" -> System.out.println("  updatedAt " + dashboard.putDraft(w.get(2), line.substring(line.indexOf(w.get(2)) + w.get(2).length()).trim()));
            case "status" -> System.out.println("  " + dashboard.status());
            default -> System.out.println("Unknown dashboard action; type help");
        }
    }

    /** The text as chat shows it: the game draws "§" colour codes, so they are not printed. */
    private static String plain(Component text) {
        return text.getString().replaceAll("§.", "");
    }

    private ServerPlayer me() {
        if (player == null) throw new IllegalStateException("Join a player first: join <name>");
        return player;
    }

    private ServerPlayer playerNamed(String name) {
        ServerPlayer p = launcher.server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    private static BlockPos pos(List<String> w, int i) {
        return new BlockPos(Integer.parseInt(w.get(i)), Integer.parseInt(w.get(i + 1)), Integer.parseInt(w.get(i + 2)));
    }

    private Entity entity(String id) {
        if (!id.equals("nearest")) {
            Entity e = me().serverLevel().getEntity(UUID.fromString(id));
            if (e == null) throw new IllegalArgumentException("No entity " + id + " (see: entities)");
            return e;
        }
        return me().level().allEntities().stream().filter(e -> e != me())
            .min(Comparator.comparingDouble(e -> e.distanceToSqr(me().getX(), me().getY(), me().getZ())))
            .orElseThrow(() -> new IllegalStateException("No entity nearby"));
    }

    /** The commands behind a message's clickable parts (chat buttons), so they can be typed here. */
    private static String clicks(Component c) {
        StringBuilder out = new StringBuilder();
        if (c.getStyle().getClickEvent() != null) out.append("  {click: ").append(c.getStyle().getClickEvent().getValue()).append('}');
        c.getSiblings().forEach(s -> out.append(clicks(s)));
        return out.toString();
    }

    /** Prints what the current player received since the last line. */
    private void printNew() {
        // The console's own messages are printed by the server as they come (MinecraftServer's command source)
        if (player == null) return;
        List<Component> messages = player.messages();
        int from = seen.getOrDefault(player.getUUID(), 0);
        for (int i = from; i < messages.size(); i++) System.out.println("[" + player.getGameProfile().getName() + "] " + plain(messages.get(i)) + clicks(messages.get(i)));
        seen.put(player.getUUID(), messages.size());
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) System.out.println("  (screen open: " + mc.screen.getClass().getSimpleName() + " - \"screen\" saves it)");
    }
}
