/*
 * Connects the loader-independent economy core to NeoForge. At class load, static deferred
 * registers queue two shop blocks, their block-entity types, a money item and two block items. The
 * constructor then initializes MiguelEconomy, hooks any claim mods that are present, and attaches
 * the registers to the mod bus so their entries are created during the registry events. It also
 * gives shared code suppliers and packet-sending functions, so core services can reach registered
 * types and send payloads without touching NeoForge directly. Game events route into core
 * services. Payload registration sends each serverbound packet to a handler on the main thread,
 * and each clientbound packet to client code behind a distribution check.
 */
package com.elrezo.economy.neoforge;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.block.ShopBlockEntityTypes;
import com.elrezo.economy.block.ShopBlocks;
import com.elrezo.economy.block.Tier1ShopBlock;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlock;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.claim.ClaimServerTick;
import com.elrezo.economy.claim.integration.FtbClaimProvider;
import com.elrezo.economy.claim.integration.OpacClaimProvider;
import com.elrezo.economy.command.EconomyCommands;
import com.elrezo.economy.dashboard.ModAssets;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.neoforge.compat.NeoCapabilitiesCompat;
import com.elrezo.economy.neoforge.compat.NeoCompat;
import com.elrezo.economy.neoforge.compat.NeoEnvCompat;
import com.elrezo.economy.npc.NpcBankerHandler;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.npc.NpcNetworkBridge;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.npc.NpcServerTick;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestServerTick;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The loader builds this class once and passes in the mod event bus. The id here matches the
 * namespace given to every deferred register below.
 */
@Mod("migueleconomy")
public class MiguelEconomyNeoForge {
    /**
     * Nothing is created by these registers until register(modEventBus) is called in the
     * constructor. After that, entries come into being as the matching registry event fires.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("migueleconomy");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("migueleconomy");
    /**
     * This is a generic register over the built-in block-entity-type registry, because there is no
     * specialised Blocks/Items style helper for that registry.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
        DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "migueleconomy");

    /**
     * The tier 1 shop block takes its properties from ShopBlocks. The holder only resolves after
     * block registration has run.
     */
    private static final DeferredBlock<Tier1ShopBlock> SHOP_BLOCK_TIER1 =
        BLOCKS.registerBlock("shop_block_tier1", Tier1ShopBlock::new, ShopBlocks.tier1Properties());

    /**
     * The tier 2 block uses the same pattern with tier 2 properties. Its registry name is shared
     * with its block entity type below, but the two live in different registries, so the names do
     * not clash.
     */
    private static final DeferredBlock<Tier2ShopBlock> SHOP_BLOCK_TIER2 =
        BLOCKS.registerBlock("shop_block_tier2", Tier2ShopBlock::new, ShopBlocks.tier2Properties());

    /**
     * SHOP_BLOCK_TIER1.get() sits inside the lambda so that it runs only when the block-entity
     * registry is filled, after the block exists. Resolving it at class load would fail because
     * the holder is not yet bound.
     */
    private static final Supplier<BlockEntityType<Tier1ShopBlockEntity>> SHOP_BLOCK_TIER1_ENTITY_TYPE =
        BLOCK_ENTITY_TYPES.register("shop_block_tier1", () ->
            NeoCompat.createBlockEntityType(Tier1ShopBlockEntity::new, SHOP_BLOCK_TIER1.get()));

    /**
     * This builds the tier 2 block entity type for the tier 2 block, in the same deferred way as
     * tier 1.
     */
    private static final Supplier<BlockEntityType<Tier2ShopBlockEntity>> SHOP_BLOCK_TIER2_ENTITY_TYPE =
        BLOCK_ENTITY_TYPES.register("shop_block_tier2", () ->
            NeoCompat.createBlockEntityType(Tier2ShopBlockEntity::new, SHOP_BLOCK_TIER2.get()));

    // Also publishes the created item through MoneyItem.INSTANCE
    private static final DeferredItem<MoneyItem> MONEY_ITEM =
        ITEMS.registerItem("money", properties -> {
            MoneyItem item = new MoneyItem(properties);
            // INSTANCE is assigned only when the registry calls this factory. Code that reads it
            // before item registration runs will see it unset.
            MoneyItem.INSTANCE = item;
            return item;
        }, new Item.Properties());

    /**
     * These are plain block items with default properties for the two shop blocks. Together with
     * MONEY_ITEM, they are the three entries handed to the creative-tab setup in the constructor.
     */
    private static final DeferredItem<BlockItem> SHOP_BLOCK_TIER1_ITEM =
        ITEMS.registerSimpleBlockItem(SHOP_BLOCK_TIER1);

    private static final DeferredItem<BlockItem> SHOP_BLOCK_TIER2_ITEM =
        ITEMS.registerSimpleBlockItem(SHOP_BLOCK_TIER2);

    /**
     * This is a guard set keyed by player UUID, where only the presence of a key matters.
     * onLivingDeath adds the player before applying the penalty and removes them afterwards. A
     * second death event for the same player that arrives while the first is still being handled
     * is therefore skipped, but a later death is penalised again.
     */
    private final ConcurrentHashMap<UUID, Boolean> deathProcessed = new ConcurrentHashMap<>();

    /**
     * MiguelEconomy.init runs first because the claim-provider calls just below reach the claim
     * service through MiguelEconomy. The core gets a "migueleconomymax" folder inside the game
     * config directory and the platform label "NeoForge".
     */
    public MiguelEconomyNeoForge(IEventBus modEventBus) {
        MiguelEconomy.init(FMLPaths.CONFIGDIR.get().resolve("migueleconomymax"), "NeoForge");
        // This installs the NeoForge-side resolver that ModAssets delegates to.
        ModAssets.setResolver(new NeoModAssetResolver());

        // Register claim protection providers for the claim mods that are loaded
        if (ModList.get().isLoaded("ftbchunks") && ModList.get().isLoaded("ftbteams")) {
            // FTB support needs both ftbchunks and ftbteams to be loaded. Catching Throwable
            // rather than Exception also covers linkage errors from the optional mod's classes. A
            // failed hook is logged to stderr and startup continues without that provider.
            try {
                MiguelEconomy.getClaimService().registerProvider(FtbClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into FTB Chunks: " + t);
            }
        }
        // This check is independent of the FTB one. If both claim mods are present, both providers
        // are registered with the claim service.
        if (ModList.get().isLoaded("openpartiesandclaims")) {
            try {
                MiguelEconomy.getClaimService().registerProvider(OpacClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into Open Parties and Claims: " + t);
            }
        }

        // These three registers must be attached here, in the constructor, before the mod bus
        // fires its registry events. Otherwise the DeferredBlock, DeferredItem and Supplier fields
        // above would never resolve.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        // The creative-tab helper receives the item holders rather than the items themselves,
        // because the items are created later, during registration.
        NeoCompat.registerCreativeEntries(modEventBus, MONEY_ITEM, SHOP_BLOCK_TIER1_ITEM, SHOP_BLOCK_TIER2_ITEM);
        // Shared code is given suppliers, not BlockEntityType values, because the types do not
        // exist yet at this point.
        ShopBlockEntityTypes.setTier1Supplier(SHOP_BLOCK_TIER1_ENTITY_TYPE);
        ShopBlockEntityTypes.setTier2Supplier(SHOP_BLOCK_TIER2_ENTITY_TYPE);

        // Opening and refreshing the shop both wrap the snapshot in the same ShopSnapshotPayload,
        // so the two are identical on the wire.
        ShopNetworkBridge.setOpenShopFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        ShopNetworkBridge.setRefreshShopFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot)));
        // The shop-block config function receives an already-built payload and passes it through
        // unchanged.
        ShopNetworkBridge.setOpenShopBlockConfigFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        // The market follows the shop pattern: open and refresh wrap a MarketSnapshot in a
        // MarketSnapshotPayload, while the buy result is forwarded as it is.
        MarketNetworkBridge.setOpenMarketFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setRefreshMarketFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setBuyResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        // For orders, the open and refresh functions wrap an OrdersSnapshot. The four result
        // functions below forward finished payloads straight to the player.
        OrderNetworkBridge.setOpenOrdersFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setRefreshOrdersFn((player, snapshot) ->
            PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setCreateResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        OrderNetworkBridge.setFulfillResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        OrderNetworkBridge.setClaimResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        OrderNetworkBridge.setCancelResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        // Each NPC and menu bridge function forwards a payload that core code has already built,
        // so the payload type is chosen entirely by the caller.
        NpcNetworkBridge.setOpenNpcMenuFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        NpcNetworkBridge.setOpenBankerFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        NpcNetworkBridge.setRefreshBankerFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        NpcNetworkBridge.setBankerResultFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));
        MenuNetworkBridge.setOpenMenuFn((player, payload) ->
            PacketDistributor.sendToPlayer(player, payload));

        // register(this) picks up the @SubscribeEvent methods onRegisterCommands and
        // onServerStopping. The private, unannotated handlers are added one by one with
        // addListener, which takes the event type from each method's parameter.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(this::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(this::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        // Payload and capability registration are mod-bus events, so they go on modEventBus rather
        // than the game bus.
        modEventBus.addListener(this::onRegisterPayloads);
        modEventBus.addListener(this::onRegisterCapabilities);
    }

    /**
     * This handler runs on the server only. The pattern match both rejects non-server players and
     * gives a typed ServerPlayer to pass to the NPC handler.
     */
    private void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        var player = event.getEntity();
        if (player.level().isClientSide() || !(player instanceof ServerPlayer sp)) {
            return;
        }

        // When the NPC handler reports that it handled the interaction, the event is cancelled
        // with SUCCESS as its result, so the interaction counts as consumed.
        if (NpcInteractionHandler.handleInteract(sp, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Tagged NPCs are immune to every damage source. The event is cancelled before any damage
        // is applied.
        if (NpcInteractionHandler.hasNpcTag(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * This needs the live server instance, so it cannot run in the constructor. It is skipped
     * entirely if core initialization did not complete. The steps run in a fixed order: shop
     * templates are resolved, then NPC shop templates, then NPCs are spawned, and finally the
     * claim and dashboard services start.
     */
    private void onServerStarted(ServerStartedEvent event) {
        if (MiguelEconomy.isInitialized()) {
            MiguelEconomy.getShopService().resolveTemplates(event.getServer());
            MiguelEconomy.getNpcService().resolveShopTemplates(event.getServer());
            MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(event.getServer());
            MiguelEconomy.getClaimService().onServerStarted(event.getServer());
            MiguelEconomy.getDashboardService().onServerStarted();
        }
    }

    /**
     * This runs at the end of every server tick. The NPC, claim, payment-request and dashboard
     * tickers are called in this order each time.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        NpcServerTick.onServerTick(event.getServer());
        ClaimServerTick.onServerTick(event.getServer());
        PaymentRequestServerTick.onServerTick(event.getServer());
        MiguelEconomy.getDashboardService().onServerTick(event.getServer());
    }

    /**
     * Only player deaths count; other living entities return at once.
     */
    private void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // putIfAbsent returns null only for the call that inserts the key. Any other event for the
        // same UUID that arrives while the penalty is being handled returns here without charging
        // the player again.
        if (deathProcessed.putIfAbsent(id, Boolean.TRUE) != null) return;
        // The penalty comes back in raw balance units, and zero means nothing was taken. For
        // example, if lost is 0, no message is sent.
        long lost = MiguelEconomy.getEconomyService().applyDeathPenalty(id, player.getName().getString());
        if (lost > 0) {
            // The raw amount is formatted with formatRawBalance, and the currency name comes from
            // the economy config.
            player.sendSystemMessage(Component.literal("You lost " +
                MiguelEconomy.getEconomyService().formatRawBalance(lost) + " " +
                MiguelEconomy.getEconomyService().getConfig().getCurrencyName() +
                " due to death penalty."));
        }
        // Removing the key ends the guard, so the player's next death is penalised again.
        deathProcessed.remove(id);
    }

    /**
     * All payloads share the version string "1". Every serverbound handler defers its work with
     * enqueueWork, so services and player state are touched on the main server thread rather than
     * the network thread.
     */
    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("1");

        registrar.playToServer(
            ShopPackets.ShopActionPayload.TYPE,
            ShopPackets.ShopActionPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    // Casting to ServerPlayer holds because this handler is registered as
                    // playToServer, so the sender is a server-side player.
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    ShopActionHandler handler = MiguelEconomy.getShopActionHandler();
                    // The refresh callback always sends to the player who made the request,
                    // carrying whatever snapshot the handler supplies.
                    Consumer<ShopSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot));
                    // Only the action strings "buy" and "sell" are acted on. Any other value is
                    // ignored, and no reply is sent.
                    if ("buy".equals(payload.action())) {
                        handler.handleBuy(player, payload.categoryId(), payload.itemId(),
                            payload.displayedPrice(), payload.tradeCount(), refresh);
                    } else if ("sell".equals(payload.action())) {
                        handler.handleSell(player, payload.categoryId(), payload.itemId(),
                            payload.displayedPrice(), payload.tradeCount(), refresh);
                    }
                });
            }
        );

        // The price-history reply is built by the handler and sent straight back to the requester.
        // No bridge function is involved.
        registrar.playToServer(
            ShopPackets.PriceHistoryRequestPayload.TYPE,
            ShopPackets.PriceHistoryRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    ShopActionHandler handler = MiguelEconomy.getShopActionHandler();
                    PacketDistributor.sendToPlayer(player,
                        handler.createPriceHistoryResponse(payload.categoryId(), payload.itemId()));
                });
            }
        );

        // No reply is sent from this handler. Any response to a shop-block selection is left to
        // handleShopBlockSelection.
        registrar.playToServer(
            ShopPackets.ShopBlockSelectItemPayload.TYPE,
            ShopPackets.ShopBlockSelectItemPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    MiguelEconomy.getShopActionHandler().handleShopBlockSelection(
                        player, payload.pos(), payload.categoryId(), payload.itemId(), payload.mode());
                });
            }
        );

        // The market snapshot is built for the requesting player and sent as a
        // MarketSnapshotPayload, the same payload type the market refresh function uses.
        registrar.playToServer(
            MarketPackets.OpenMarketRequestPayload.TYPE,
            MarketPackets.OpenMarketRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
                    PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                });
            }
        );

        // The price the client displayed is forwarded with the listing id. The handler gets two
        // callbacks: one to refresh the market view and one to send the buy result.
        registrar.playToServer(
            MarketPackets.MarketBuyRequestPayload.TYPE,
            MarketPackets.MarketBuyRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
                    Consumer<MarketSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                    Consumer<MarketPackets.MarketBuyResultPayload> result = buyResult ->
                        PacketDistributor.sendToPlayer(player, buyResult);
                    handler.handleBuy(player, payload.listingId(), payload.displayedPrice(), refresh, result);
                });
            }
        );

        // A listing is created from one of the player's inventory slots, with a quantity and a
        // price taken from the payload. The handler reports back through the refresh and
        // action-result callbacks.
        registrar.playToServer(
            MarketPackets.CreateMarketListingRequestPayload.TYPE,
            MarketPackets.CreateMarketListingRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
                    Consumer<MarketSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                    Consumer<MarketPackets.MarketActionResultPayload> result = actionResult ->
                        PacketDistributor.sendToPlayer(player, actionResult);
                    handler.handleCreateListing(player, payload.inventorySlot(), payload.quantity(),
                        payload.price(), refresh, result);
                });
            }
        );

        // The manage action, listing id and value are passed through unchanged. Interpreting them
        // is left to handleManageListing.
        registrar.playToServer(
            MarketPackets.MarketManageListingRequestPayload.TYPE,
            MarketPackets.MarketManageListingRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
                    Consumer<MarketSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
                    Consumer<MarketPackets.MarketActionResultPayload> result = actionResult ->
                        PacketDistributor.sendToPlayer(player, actionResult);
                    handler.handleManageListing(player, payload.action(), payload.listingId(), payload.value(),
                        refresh, result);
                });
            }
        );

        // When orders are disabled in the config, the player gets a chat message and no snapshot
        // is sent. This check is made only for the open request; the create, fulfill, claim and
        // cancel handlers below pass straight to OrderActionHandler.
        registrar.playToServer(
            OrderPackets.OpenOrdersRequestPayload.TYPE,
            OrderPackets.OpenOrdersRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
                        player.sendSystemMessage(Component.literal("Orders are disabled."), false);
                        return;
                    }
                    OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
                    PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                });
            }
        );

        // The requested item, quantity and per-item price go to handleCreateOrder, along with
        // callbacks that refresh the orders view and send the creation result.
        registrar.playToServer(
            OrderPackets.CreateOrderRequestPayload.TYPE,
            OrderPackets.CreateOrderRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
                    Consumer<OrdersSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                    Consumer<OrderPackets.CreateOrderResultPayload> result = createResult ->
                        PacketDistributor.sendToPlayer(player, createResult);
                    handler.handleCreateOrder(player, payload.requestedItem(), payload.quantity(),
                        payload.pricePerItem(), refresh, result);
                });
            }
        );

        // The per-item price the client displayed and the amount to deliver are forwarded with the
        // order id.
        registrar.playToServer(
            OrderPackets.FulfillOrderRequestPayload.TYPE,
            OrderPackets.FulfillOrderRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
                    Consumer<OrdersSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                    Consumer<OrderPackets.FulfillOrderResultPayload> result = fulfillResult ->
                        PacketDistributor.sendToPlayer(player, fulfillResult);
                    handler.handleFulfillOrder(player, payload.orderId(), payload.displayedPricePerItem(),
                        payload.amountToDeliver(), refresh, result);
                });
            }
        );

        // Claiming order items needs only the order id. The outcome comes back through the
        // claim-result callback.
        registrar.playToServer(
            OrderPackets.ClaimOrderItemsRequestPayload.TYPE,
            OrderPackets.ClaimOrderItemsRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
                    Consumer<OrdersSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                    Consumer<OrderPackets.ClaimOrderItemsResultPayload> result = claimResult ->
                        PacketDistributor.sendToPlayer(player, claimResult);
                    handler.handleClaimOrderItems(player, payload.orderId(), refresh, result);
                });
            }
        );

        // Cancelling follows the same shape as claiming: order id, a refresh callback and a
        // cancel-result callback.
        registrar.playToServer(
            OrderPackets.CancelOrderRequestPayload.TYPE,
            OrderPackets.CancelOrderRequestPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
                    Consumer<OrdersSnapshot> refresh = snapshot ->
                        PacketDistributor.sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
                    Consumer<OrderPackets.CancelOrderResultPayload> result = cancelResult ->
                        PacketDistributor.sendToPlayer(player, cancelResult);
                    handler.handleCancelOrder(player, payload.orderId(), refresh, result);
                });
            }
        );

        // The NPC is identified by its spawn id, and the chosen entry by its menu index.
        registrar.playToServer(
            NpcPackets.NpcMenuSelectPayload.TYPE,
            NpcPackets.NpcMenuSelectPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    ServerPlayer player = (ServerPlayer) ctx.player();
                    NpcInteractionHandler.handleMenuSelect(player, payload.spawnId(), payload.index());
                });
            }
        );

        // The deposit-all payload carries no fields that are read here; only the sending player is
        // used.
        registrar.playToServer(
            NpcPackets.NpcBankerDepositAllPayload.TYPE,
            NpcPackets.NpcBankerDepositAllPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> NpcBankerHandler.handleDepositAll((ServerPlayer) ctx.player()));
            }
        );

        // The withdraw amount from the payload is passed to NpcBankerHandler as it arrives.
        registrar.playToServer(
            NpcPackets.NpcBankerWithdrawPayload.TYPE,
            NpcPackets.NpcBankerWithdrawPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> NpcBankerHandler.handleWithdraw((ServerPlayer) ctx.player(), payload.amount()));
            }
        );

        registrar.playToServer(
            MenuPackets.MenuSelectPayload.TYPE,
            MenuPackets.MenuSelectPayload.CODEC,
            (payload, ctx) -> {
                // The menu section id is forwarded to MenuActionHandler together with the sending
                // player.
                ctx.enqueueWork(() -> MenuActionHandler.handleSelect((ServerPlayer) ctx.player(), payload.sectionId()));
            }
        );

        // Clientbound handlers are registered on both distributions. The isClientDist check
        // ensures MiguelEconomyNeoForgeClient is only called on a physical client. Each handler
        // below hands its payload to the matching client method on the main thread.
        registrar.playToClient(
            MenuPackets.MenuSnapshotPayload.TYPE,
            MenuPackets.MenuSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleMenuSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            NpcPackets.NpcMenuSnapshotPayload.TYPE,
            NpcPackets.NpcMenuSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleNpcMenuSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            NpcPackets.NpcBankerSnapshotPayload.TYPE,
            NpcPackets.NpcBankerSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleNpcBankerSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            NpcPackets.NpcBankerResultPayload.TYPE,
            NpcPackets.NpcBankerResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleNpcBankerResult(payload);
                    }
                });
            }
        );

        // This single client handler serves both the open and the refresh shop functions, since
        // both send ShopSnapshotPayload.
        registrar.playToClient(
            ShopPackets.ShopSnapshotPayload.TYPE,
            ShopPackets.ShopSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleShopSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            ShopPackets.PriceHistoryResponsePayload.TYPE,
            ShopPackets.PriceHistoryResponsePayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handlePriceHistoryResponse(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            ShopPackets.ShopBlockConfigSnapshotPayload.TYPE,
            ShopPackets.ShopBlockConfigSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleShopBlockConfigSnapshot(payload);
                    }
                });
            }
        );

        // Market snapshots from both the open request and the refresh function arrive here.
        registrar.playToClient(
            MarketPackets.MarketSnapshotPayload.TYPE,
            MarketPackets.MarketSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleMarketSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            MarketPackets.MarketBuyResultPayload.TYPE,
            MarketPackets.MarketBuyResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleMarketBuyResult(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            MarketPackets.MarketActionResultPayload.TYPE,
            MarketPackets.MarketActionResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleMarketActionResult(payload);
                    }
                });
            }
        );

        // Order snapshots arrive here whether they were sent by the open request or by a refresh
        // callback.
        registrar.playToClient(
            OrderPackets.OrdersSnapshotPayload.TYPE,
            OrderPackets.OrdersSnapshotPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleOrdersSnapshot(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            OrderPackets.CreateOrderResultPayload.TYPE,
            OrderPackets.CreateOrderResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleCreateOrderResult(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            OrderPackets.FulfillOrderResultPayload.TYPE,
            OrderPackets.FulfillOrderResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleFulfillOrderResult(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            OrderPackets.ClaimOrderItemsResultPayload.TYPE,
            OrderPackets.ClaimOrderItemsResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleClaimOrderItemsResult(payload);
                    }
                });
            }
        );

        registrar.playToClient(
            OrderPackets.CancelOrderResultPayload.TYPE,
            OrderPackets.CancelOrderResultPayload.CODEC,
            (payload, ctx) -> {
                ctx.enqueueWork(() -> {
                    if (NeoEnvCompat.isClientDist()) {
                        MiguelEconomyNeoForgeClient.handleCancelOrderResult(payload);
                    }
                });
            }
        );
    }

    /**
     * Both shop block entity types get the sided item-handler capability. The .get() calls are
     * made here because capability registration happens after the block-entity-type registry has
     * been filled.
     */
    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        NeoCapabilitiesCompat.registerSidedItemHandler(event, SHOP_BLOCK_TIER1_ENTITY_TYPE.get());
        NeoCapabilitiesCompat.registerSidedItemHandler(event, SHOP_BLOCK_TIER2_ENTITY_TYPE.get());
    }

    /**
     * Commands are registered on the dispatcher each time the server fires RegisterCommandsEvent.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        EconomyCommands.register(event.getDispatcher());
    }

    /**
     * Services are shut down or saved one after another, and only when core initialization
     * completed. The economy service shuts down first and the dashboard last. Pending payment
     * requests are cleared rather than saved.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (MiguelEconomy.isInitialized()) {
            MiguelEconomy.getEconomyService().shutdown();
            MiguelEconomy.getShopPriceService().saveQuietly();
            MiguelEconomy.getMarketService().saveQuietly(event.getServer());
            MiguelEconomy.getOrderService().saveQuietly(event.getServer());
            MiguelEconomy.getClaimService().save();
            MiguelEconomy.getDailyRewardService().save();
            MiguelEconomy.getPaymentRequestService().clear();
            MiguelEconomy.getDashboardService().shutdown();
        }
    }

}
