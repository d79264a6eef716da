/*
 * Tests the NPC feature end to end. This covers the admin commands that spawn, list, remove, move
 * and purge NPC entities, what a right-click on an NPC does, the banker and menu screens, and what
 * survives a restart. The helpers place an op at a position and make the client play as them. They
 * spawn an NPC through the command, take the last spawn-tracker record, and find its entity in the
 * overworld by the record's entity id. Clicks are posted on the event bus, replies are read as the
 * player's last received payload, and launcher ticks drive delayed dialogue and respawning.
 */
package com.elrezo.economy.npc;

import static com.elrezo.economy.TestGame.balance;
import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import com.elrezo.economy.client.menu.MenuScreen;
import com.elrezo.economy.client.npc.BankerScreen;
import com.elrezo.economy.client.npc.NpcMenuScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.shop.ShopPackets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

class NpcJobsTest {
    @TempDir
    Path dir;

    /** An op in a fresh game with the shipped NPC definitions, whom the client plays as. */
    private static ServerPlayer op(TestGame game, String name, double x, double z) {
        ServerPlayer player = game.op(name);
        // A fixed y of 64 lets positions be compared on x and z alone.
        player.setPos(x, 64, z);
        TestGame.playAs(player);
        return player;
    }

    private static NpcSpawnTracker.SpawnRecord spawn(TestGame game, ServerPlayer player, String npcId) {
        assertEquals(1, game.run(player, "/eco npc spawn " + npcId));
        List<NpcSpawnTracker.SpawnRecord> spawns = MiguelEconomy.getNpcSpawnTracker().getSpawns();
        // The last record in the tracker is taken as the spawn just made.
        return spawns.get(spawns.size() - 1);
    }

    private static Entity entity(TestGame game, NpcSpawnTracker.SpawnRecord record) {
        // Yields null when no entity with the id is in the overworld, which tests use to see that
        // an NPC is gone.
        return game.server.overworld().getEntity(record.getEntityUuid());
    }

    /** A right-click on the entity, posted as the host does. */
    private static PlayerInteractEvent.EntityInteract click(ServerPlayer player, Entity target) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
    }

    /** What the server sent last: the answer to a menu choice. */
    private static Object lastPayload(ServerPlayer player) {
        return player.receivedPayloads().get(player.receivedPayloads().size() - 1);
    }

    private static Entity villager(TestGame game, double x, double z) {
        // A plain villager, untagged unless a test adds the NPC tag, used to compare against
        // tracked NPCs.
        Entity entity = RegistryCompat.createEntity(RegistryCompat.entityTypeById(ResourceLocation.parse("minecraft:villager")), game.server.overworld());
        entity.setPos(x, 64, z);
        game.server.overworld().addFreshEntity(entity);
        return entity;
    }

    @Test
    void spawnPlacesANamedInvulnerableNpcAtThePlayer() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 3.5, 7.5);
        Entity npc = entity(game, spawn(game, ann, "banker"));
        assertTrue(npc.getTags().contains(NpcSpawnTracker.NPC_TAG));
        assertEquals(3.5, npc.getX());
        assertEquals(7.5, npc.getZ());
        // "&6Banker" in the definition is drawn gold.
        assertEquals("\u00a76Banker", npc.getCustomName().getString());
        assertTrue(npc.isInvulnerable());
        // An unknown definition id returns 0, and the message names the id that was not found.
        assertEquals(0, game.run(ann, "/eco npc spawn nobody"));
        assertTrue(chat(ann).endsWith("No NPC definition named 'nobody'."));
    }

    @Test
    void listShowsEverySpawnWithATeleportLink() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 1.5, 2.5);
        String id = spawn(game, ann, "guide").getSpawnId();
        chat(ann);
        assertEquals(1, game.run(ann, "/eco npc list"));
        // The list entry's teleport command carries the spawn's exact coordinates, with y printed
        // as 64.0.
        assertEquals("/execute in minecraft:overworld run tp @s 1.5 64.0 2.5", TestGame.clickCommand(ann, "/execute"));
        assertEquals("1 NPC(s) spawned:\n - " + id + " (guide) in minecraft:overworld at 1.5, 64.0, 2.5", chat(ann));
    }

    @Test
    void removeNearestRemovesOnlyTheClosestSpawn() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        // The first NPC is at x 0 and the second at x 30, so standing at x 25 puts the second 5
        // away and the first 25 away.
        NpcSpawnTracker.SpawnRecord far = spawn(game, ann, "banker");
        ann.setPos(30, 64, 0);
        NpcSpawnTracker.SpawnRecord near = spawn(game, ann, "guide");
        ann.setPos(25, 64, 0);
        assertEquals(1, game.run(ann, "/eco npc remove nearest"));
        assertTrue(entity(game, far).isAlive());
        assertNull(entity(game, near));
        assertEquals(List.of(far.getSpawnId()), MiguelEconomy.getNpcSpawnTracker().getSpawns().stream().map(NpcSpawnTracker.SpawnRecord::getSpawnId).toList());
    }

    @Test
    void removeBySpawnIdDiscardsTheEntity() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        NpcSpawnTracker.SpawnRecord record = spawn(game, ann, "banker");
        Entity npc = entity(game, record);
        assertEquals(1, game.run(ann, "/eco npc remove " + record.getSpawnId()));
        // A second removal by the same id returns 0, since the record is already gone.
        assertTrue(npc.isRemoved());
        assertEquals(0, game.run(ann, "/eco npc remove " + record.getSpawnId()));
    }

    @Test
    void moveRespawnsTheNpcAtThePlayer() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        NpcSpawnTracker.SpawnRecord record = spawn(game, ann, "banker");
        Entity old = entity(game, record);
        ann.setPos(-40.5, 64, 12);
        assertEquals(1, game.run(ann, "/eco npc move " + record.getSpawnId()));
        assertTrue(old.isRemoved());
        // The same spawn id now resolves to a new entity at the player's new position, and the
        // record's stored x follows it.
        Entity moved = entity(game, record);
        assertEquals(-40.5, moved.getX());
        assertEquals(-40.5, record.getX());
    }

    @Test
    void purgeRemovesOnlyUntrackedTaggedEntitiesInRange() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        Entity tracked = entity(game, spawn(game, ann, "banker"));
        // Three villagers at x 3, 4 and 20: one tagged and near, one untagged and near, one tagged
        // and far.
        Entity stray = villager(game, 3, 0), plain = villager(game, 4, 0), distant = villager(game, 20, 0);
        stray.addTag(NpcSpawnTracker.NPC_TAG);
        distant.addTag(NpcSpawnTracker.NPC_TAG);
        // A radius of 8 removes only the tagged, untracked villager; the tracked NPC, the untagged
        // villager and the distant one all stay.
        assertEquals(1, game.run(ann, "/eco npc purge 8"));
        assertTrue(stray.isRemoved());
        assertFalse(tracked.isRemoved() || plain.isRemoved() || distant.isRemoved());
    }

    @Test
    void dialogueLinesArriveOneAfterAnother() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        Entity guide = entity(game, spawn(game, ann, "guide"));
        chat(ann);
        PlayerInteractEvent.EntityInteract event = click(ann, guide);
        // The handler takes over the click, cancelling the event with a SUCCESS result.
        assertTrue(event.isCanceled());
        assertEquals(InteractionResult.SUCCESS, event.getCancellationResult());
        // The first line arrives one tick after the click, and the next comes 40 ticks after the
        // first, so after 39 more ticks nothing has arrived yet.
        game.launcher.tick(1);
        assertEquals("\u00a7eWelcome, Ann!", chat(ann));
        game.launcher.tick(39);
        assertEquals("", chat(ann));
        game.launcher.tick(1);
        assertTrue(chat(ann).startsWith("\u00a77The \u00a76Banker"));
    }

    @Test
    void commandsRunAsTheConsoleOnlyWhenEnabled() throws Exception {
        // Two games in separate directories: one with the default config and one with NPC commands
        // enabled.
        TestGame off = new TestGame(dir.resolve("off"));
        ServerPlayer ann = op(off, "Ann", 0, 0);
        click(ann, entity(off, spawn(off, ann, "greeter")));
        // With commands off, the greeter's command does not run and Ann keeps the starting 100;
        // with them on, Bob ends at 105.
        assertEquals(100, balance(ann));
        TestGame on = TestGame.withConfig(dir.resolve("on"), "npc_commands_enabled = true");
        ServerPlayer bob = op(on, "Bob", 0, 0);
        click(bob, entity(on, spawn(on, bob, "greeter")));
        assertEquals(105, balance(bob));
    }

    @Test
    void aSingleOpenableAbilityOpensDirectly() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        click(ann, entity(game, spawn(game, ann, "banker")));
        // The banker and the merchant each have one openable ability, so a click opens that screen
        // without a menu.
        assertInstanceOf(BankerScreen.class, Minecraft.getInstance().screen);
        click(ann, entity(game, spawn(game, ann, "merchant")));
        assertInstanceOf(ShopScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void severalOpenableAbilitiesOpenTheMenuWhoseChoiceOpensEach() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        Entity trader = entity(game, spawn(game, ann, "trader"));
        // The trader offers shop, banker, market and orders: four 22 px buttons 28 px apart.
        List<Class<?>> opened = List.of(ShopPackets.ShopSnapshotPayload.class, NpcPackets.NpcBankerSnapshotPayload.class,
                MarketPackets.MarketSnapshotPayload.class, OrderPackets.OrdersSnapshotPayload.class);
        for (int i = 0; i < opened.size(); i++) {
            click(ann, trader);
            assertInstanceOf(NpcMenuScreen.class, Minecraft.getInstance().screen);
            // The buttons are centred at x 200, starting at y 86 and 28 lower for each row; a true
            // result means a button took the click.
            assertTrue(Minecraft.getInstance().click(200, 86 + 28 * i));
            assertInstanceOf(opened.get(i), lastPayload(ann));
        }
    }

    @Test
    void aMenuSelectionForAnotherSpawnOpensNothing() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        NpcSpawnTracker.SpawnRecord banker = spawn(game, ann, "banker");
        click(ann, entity(game, spawn(game, ann, "trader")));
        // The selection names the banker's spawn, not the trader whose menu is open, so no other
        // screen opens and the menu stays.
        TestGame.send(new NpcPackets.NpcMenuSelectPayload(banker.getSpawnId(), 0));
        assertInstanceOf(NpcMenuScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void trackedNpcsTakeNoDamage() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        LivingEntity npc = (LivingEntity) entity(game, spawn(game, ann, "banker"));
        // A damage event on a tracked NPC is cancelled, while one on an ordinary villager is not.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(npc, 5f)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent((LivingEntity) villager(game, 5, 5), 5f)).isCanceled());
    }

    /** Opens the banker screen at the client's 427x240 through a banker NPC. */
    private static BankerScreen openBanker(TestGame game, ServerPlayer player) {
        click(player, entity(game, spawn(game, player, "banker")));
        return assertInstanceOf(BankerScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void bankerDepositsEveryMoneyItem() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        long before = balance(ann);
        openBanker(game, ann);
        // A stack of three notes at 250 plus a single 100 note: 750 plus 100 gives the 850
        // deposited.
        ItemStack notes = MoneyItem.create(250);
        notes.setCount(3);
        ann.getInventory().add(notes);
        ann.getInventory().add(MoneyItem.create(100));
        // The deposit button takes both stacks in one go and leaves the inventory empty.
        Minecraft.getInstance().click(200, 110);
        assertEquals(before + 850, balance(ann));
        assertTrue(ann.getInventory().items.stream().allMatch(ItemStack::isEmpty));
        // A second deposit, with no money items left, is refused.
        Minecraft.getInstance().click(200, 110);
        // The result is followed by a fresh snapshot.
        List<?> sent = ann.receivedPayloads();
        assertEquals(new NpcPackets.NpcBankerResultPayload(false, "You aren't holding any money items."), sent.get(sent.size() - 2));
    }

    @Test
    void bankerWithdrawsAnAmountAsAMoneyItem() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        openBanker(game, ann);
        Minecraft mc = Minecraft.getInstance();
        // The amount field, then the withdraw button; the shipped starting balance is 100.
        mc.click(150, 147);
        mc.type("40");
        mc.click(270, 147);
        assertEquals(60, balance(ann));
        // The 40 is paid out as one money item worth 40 in the first slot, leaving a balance of
        // 60.
        assertEquals(40, MoneyItem.getValue(ann.getInventory().items.get(0)));
        // The field still holds 40, so typing 0 makes 400, more than the 60 left; no second item
        // appears and the balance is unchanged.
        mc.type("0");
        mc.click(270, 147);
        assertEquals(60, balance(ann));
        assertTrue(ann.getInventory().items.get(1).isEmpty());
        List<?> sent = ann.receivedPayloads();
        NpcPackets.NpcBankerResultPayload refused = (NpcPackets.NpcBankerResultPayload) sent.get(sent.size() - 2);
        assertTrue(refused.message().startsWith("You don't have enough"), refused.message());
    }

    @Test
    void menuCommandSectionsOpenShopMarketAndOrders() {
        TestGame game = new TestGame(dir);
        ServerPlayer ann = op(game, "Ann", 0, 0);
        List<Class<?>> opened = List.of(ShopPackets.ShopSnapshotPayload.class, MarketPackets.MarketSnapshotPayload.class,
                OrderPackets.OrdersSnapshotPayload.class);
        for (int i = 0; i < opened.size(); i++) {
            // The menu is reopened each time so that every row is clicked from a fresh menu.
            assertEquals(1, game.run(ann, "/menu"));
            assertInstanceOf(MenuScreen.class, Minecraft.getInstance().screen);
            assertTrue(Minecraft.getInstance().click(200, 86 + 28 * i));
            assertInstanceOf(opened.get(i), lastPayload(ann));
        }
    }

    @Test
    void spawnsSurviveARestart() {
        TestGame game = new TestGame(dir);
        String spawnId = spawn(game, op(game, "Ann", 5, 5), "banker").getSpawnId();
        // After the restart, the tracker reached through MiguelEconomy still resolves the old
        // spawn id to a tagged entity at x 5.
        TestGame again = game.restart();
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker().getSpawn(spawnId);
        Entity npc = entity(again, record);
        assertTrue(npc.getTags().contains(NpcSpawnTracker.NPC_TAG));
        assertEquals(5, npc.getX());
        // A fresh op clicking the restored NPC still gets the banker screen, so its definition
        // survived along with its position.
        click(op(again, "Ann", 0, 0), npc);
        assertInstanceOf(BankerScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void theServerTickRespawnsAMissingNpcOnceItsChunkIsLoaded() {
        TestGame game = new TestGame(dir);
        NpcSpawnTracker.SpawnRecord record = spawn(game, op(game, "Ann", 0, 0), "banker");
        // The entity is discarded while the tracker keeps its record.
        entity(game, record).discard();
        long chunk = ChunkPos.asLong(0, 0);
        // Marks chunk 0, 0, where the NPC stood, as not having its entities loaded.
        game.server.overworld().setEntitiesLoaded(chunk, false);
        game.launcher.tick(100);
        // A chunk whose entities aren't loaded might still hold the NPC, so nothing is spawned yet.
        assertTrue(game.server.overworld().allEntities().stream().noneMatch(e -> e.getTags().contains(NpcSpawnTracker.NPC_TAG)));
        game.server.overworld().setEntitiesLoaded(chunk, true);
        // Once the chunk's entities count as loaded, the next 100 ticks bring the NPC back under
        // the same record.
        game.launcher.tick(100);
        assertTrue(entity(game, record).getTags().contains(NpcSpawnTracker.NPC_TAG));
    }

    @Test
    void dialoguesRunInTimeThenDefinitionOrderWithColourCodes() throws Exception {
        Path npcs = TestGame.configDir(dir).resolve("npcs");
        Files.createDirectories(npcs);
        // One custom definition with two dialogues; the first waits 2 ticks between its lines, and
        // the second sets no delay.
        Files.writeString(npcs.resolve("duo.json"), """
                {"id": "duo", "name": "Duo", "abilities": [
                  {"type": "dialogue", "lines": ["&Aa1 &z {player}", "a2"], "delayTicks": 2},
                  {"type": "dialogue", "lines": ["b1", "b2"]}]}""");
        TestGame game = new TestGame(dir);
        // A folder that already holds a definition gets no defaults.
        assertEquals(1, MiguelEconomy.getNpcService().getDefinitions().size());
        ServerPlayer ann = op(game, "Ann", 0, 0);
        click(ann, entity(game, spawn(game, ann, "duo")));
        chat(ann);
        // One tick after the click, the first dialogue's first line and all of the second dialogue
        // arrive together, in definition order.
        game.launcher.tick(1);
        // Colour codes become section signs in either case; "&z" is no code and stays.
        assertEquals("\u00a7aa1 &z Ann\nb1\nb2", chat(ann));
        // a2 follows 2 ticks later, per the first dialogue's delayTicks.
        game.launcher.tick(2);
        assertEquals("a2", chat(ann));
    }

    @Test
    void defaultsCoverEveryAbilityKindAndSurviveADashboardRewrite() throws Exception {
        new TestGame(dir);
        NpcService service = MiguelEconomy.getNpcService();
        List<NpcDefinition> defaults = service.getDefinitions();
        // The shipped definitions use six distinct ability classes between them.
        assertEquals(6, defaults.stream().flatMap(d -> d.getAbilities().stream()).map(Object::getClass).distinct().count());
        JsonArray before = new JsonArray(), after = new JsonArray();
        defaults.forEach(d -> before.add(d.toJson()));
        JsonObject draft = new JsonObject();
        draft.add("npcs", before);
        // The definitions are written back as a dashboard draft and reloaded, then compared as
        // JSON with the originals.
        service.writeDashboardDraft(draft);
        service.reload();
        service.getDefinitions().forEach(d -> after.add(d.toJson()));
        // Inline shop items, dialogue and the server's own commands read back the same.
        assertEquals(before, after);
    }
}
