/*
 * Registers the economy's chat commands on a Brigadier dispatcher and implements the handlers
 * behind them. Player commands open the shop, market, orders and menu screens from snapshots built
 * by the action handlers, show or transfer balances, claim the daily reward, and create or answer
 * payment requests. The permission-gated eco tree adjusts balances, reloads configuration, talks
 * to the dashboard service, hands out money items and manages NPC spawns. Each handler looks
 * services up through the central static accessors when it runs and keeps no state of its own
 * between calls. A handler returns 0 when it refuses and 1 or a positive count when it succeeds,
 * and that number becomes the Brigadier command result.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.api.MiguelEconomyAddon;
import com.elrezo.economy.claim.ClaimCommands;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.compat.PlayerRef;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.npc.NpcDefinition;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopSnapshot;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless holder of command wiring: everything is static, and the only fields are constants
 * shared by several handlers.
 */
public class EconomyCommands {
    /**
     * Maximum number of rows balance-top prints; fewer appear when fewer balances are stored.
     */
    private static final int BALANCE_TOP_LIMIT = 10;
    /**
     * Radius in blocks used by a bare eco npc purge; an explicit radius argument must lie in
     * 1–128.
     */
    private static final int DEFAULT_NPC_PURGE_RADIUS = 16;
    /**
     * Reused by getSingleGameProfile when the argument resolves to no profile or to one without an
     * id; Brigadier shows the text to the sender as a command error.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("Player not found."));
    private static final SimpleCommandExceptionType ERROR_MULTIPLE_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("Multiple players found. Use an exact player name or UUID."));

    /**
     * Builds every command tree in one call, so it must run whenever the server hands out a fresh
     * dispatcher. Within the shown code the only order that matters is that transaction commands
     * go first; each tree after that is independent.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers the transaction commands from their own class before the rest of the trees.
        TransactionCommand.register(dispatcher);

        // /shop command
        dispatcher.register(Commands.literal("shop")
            .executes(context -> {
                // The config gate is checked before the player lookup, so even the console gets
                // the "use a Shop NPC" message when the command is disabled.
                if (!MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()) {
                    context.getSource().sendFailure(Component.literal("The shop can only be used at a Shop NPC."));
                    return 0;
                }
                ServerPlayer player = context.getSource().getPlayerOrException();
                // Guards the snapshot call: with no categories loaded there is nothing to display,
                // so it fails instead of opening an empty screen.
                if (!MiguelEconomy.isInitialized() || !MiguelEconomy.getShopService().hasCategories()) {
                    context.getSource().sendFailure(Component.literal("No shops are loaded."));
                    return 0;
                }
                // The snapshot is built on the server for this player and then sent to the client
                // through the network bridge, which opens the screen there.
                ShopSnapshot snapshot = MiguelEconomy.getShopActionHandler().createSnapshot(player);
                ShopNetworkBridge.openShop(player, snapshot);
                return 1;
            })
        );

        // /market command
        dispatcher.register(Commands.literal("market")
            .executes(context -> {
                // Brigadier runs only the executes of the deepest matched node, so this gate
                // covers bare /market and is repeated in each sell branch below.
                if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                    context.getSource().sendFailure(Component.literal("The market can only be used at a Market NPC."));
                    return 0;
                }
                ServerPlayer player = context.getSource().getPlayerOrException();
                // Unlike /shop there is no loaded-content check here; the market screen opens even
                // when no listings exist.
                MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
                MarketNetworkBridge.openMarket(player, snapshot);
                return 1;
            })
            .then(Commands.literal("sell")
                .then(MoneyArgument.arg("price")
                    .executes(context -> {
                        // Same gate as bare /market; without it a disabled market could still list
                        // items through the sell subcommand.
                        if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                            context.getSource().sendFailure(Component.literal("The market can only be used at a Market NPC."));
                            return 0;
                        }
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        // Price must be at least 1. The no-quantity form calls the two-argument
                        // handleSell, leaving the quantity to that handler.
                        long price = MoneyArgument.get(context, "price", 1, Long.MAX_VALUE);
                        return MiguelEconomy.getMarketActionHandler().handleSell(player, price) ? 1 : 0;
                    })
                    .then(Commands.argument("quantity", IntegerArgumentType.integer(1))
                        .executes(context -> {
                            if (!MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled()) {
                                context.getSource().sendFailure(Component.literal("The market can only be used at a Market NPC."));
                                return 0;
                            }
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            long price = MoneyArgument.get(context, "price", 1, Long.MAX_VALUE);
                            // The quantity argument itself rejects values below 1, so the handler
                            // never sees zero or a negative count.
                            int quantity = IntegerArgumentType.getInteger(context, "quantity");
                            return MiguelEconomy.getMarketActionHandler().handleSell(player, price, quantity) ? 1 : 0;
                        })
                    )
                )
            )
        );

        // /order command, with /order cancel <orderId>
        dispatcher.register(Commands.literal("order")
            .executes(context -> openOrders(context.getSource()))
            .then(Commands.literal("cancel")
                .then(Commands.argument("orderId", StringArgumentType.word())
                    .executes(context -> {
                        // Cancelling is gated by the same flag as opening orders, so players
                        // without the command must cancel at an Orders NPC.
                        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
                            context.getSource().sendFailure(Component.literal("Orders can only be used at an Orders NPC."));
                            return 0;
                        }
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        // The order id is taken as a single word, so ids containing spaces cannot
                        // be entered here.
                        String orderId = StringArgumentType.getString(context, "orderId");
                        // The handler reports back through two callbacks: one pushes refreshed
                        // order data to the player's open screen, the other sends the outcome of
                        // the cancel. The boolean it returns becomes 1 or 0.
                        return MiguelEconomy.getOrderActionHandler().handleCancelOrder(player, orderId,
                            ordersData -> OrderNetworkBridge.refreshOrders(player, ordersData),
                            result -> OrderNetworkBridge.sendCancelResult(player, result)) ? 1 : 0;
                    })
                )
            )
        );

        // /orders command
        dispatcher.register(Commands.literal("orders")
            .executes(context -> openOrders(context.getSource()))
        );

        // /menu command
        dispatcher.register(Commands.literal("menu")
            .executes(context -> {
                // The menu is the only screen command that says it is disabled outright, not that
                // an NPC is needed.
                if (!MiguelEconomy.getEconomyService().getConfig().isMenuCommandEnabled()) {
                    context.getSource().sendFailure(Component.literal("The menu is disabled on this server."));
                    return 0;
                }

                ServerPlayer player = context.getSource().getPlayerOrException();
                // The menu snapshot comes from a static factory, unlike the per-instance handlers
                // used for shop, market and orders.
                MenuNetworkBridge.openMenu(player, MenuActionHandler.createSnapshot(player));
                return 1;
            })
        );

        // /balance command
        dispatcher.register(Commands.literal("balance")
            .executes(context -> {
                // Needs a player source; from the console getPlayerOrException throws and
                // Brigadier reports the error.
                ServerPlayer player = context.getSource().getPlayerOrException();
                EconomyService service = getService();
                long balance = service.getBalance(player.getUUID());
                // false keeps the balance private to the sender, with no broadcast to operators or
                // the log.
                context.getSource().sendSuccess(
                        () -> Component.literal("Your balance: ").append(MoneyText.of(service, balance)),
                        false
                );
                // The command result is an int, so large balances are clamped: a balance of
                // 3,000,000,000 returns 2,147,483,647 while the chat line still shows the full
                // amount.
                return (int) Math.min(balance, Integer.MAX_VALUE);
            })
        );

        // /bal alias
        dispatcher.register(Commands.literal("bal")
            .executes(context -> {
                ServerPlayer player = context.getSource().getPlayerOrException();
                EconomyService service = getService();
                long balance = service.getBalance(player.getUUID());
                context.getSource().sendSuccess(
                        () -> Component.literal("Your balance: ").append(MoneyText.of(service, balance)),
                        false
                );
                return (int) Math.min(balance, Integer.MAX_VALUE);
            })
        );

        // /money alias
        dispatcher.register(Commands.literal("money")
            .executes(context -> {
                ServerPlayer player = context.getSource().getPlayerOrException();
                EconomyService service = getService();
                long balance = service.getBalance(player.getUUID());
                context.getSource().sendSuccess(
                        () -> Component.literal("Your balance: ").append(MoneyText.of(service, balance)),
                        false
                );
                return (int) Math.min(balance, Integer.MAX_VALUE);
            })
        );

        // Both names get identical trees through one helper, unlike the balance aliases above,
        // which repeat the code inline.
        registerBalanceTop(dispatcher, "balancetop");
        registerBalanceTop(dispatcher, "baltop");

        // /pay command
        dispatcher.register(Commands.literal("pay")
            .then(Commands.argument("player", GameProfileArgument.gameProfile())
                .then(MoneyArgument.arg("amount")
                    .executes(context -> {
                        ServerPlayer sender = context.getSource().getPlayerOrException();
                        // Throws the not-found or multiple-players error before any money is
                        // touched.
                        PlayerRef targetProfile = getSingleGameProfile(context, "player");
                        UUID targetId = targetProfile.id();
                        String targetName = getProfileName(targetProfile);
                        // MoneyArgument already enforces a minimum of 1, so the explicit check
                        // below only ever sees values that passed it.
                        long amount = MoneyArgument.get(context, "amount", 1, Long.MAX_VALUE);
                        EconomyService service = getService();

                        if (amount < 1) {
                            context.getSource().sendFailure(Component.literal("Amount must be at least 1."));
                            return 0;
                        }

                        // The service gets both names and ids. A failed transfer, such as
                        // insufficient funds if the service checks for it, comes back as a result
                        // with a message, not as an exception.
                        EconomyService.EconomyResult result = service.pay(
                                sender.getUUID(),
                                sender.getName().getString(),
                                targetId,
                                targetName,
                                amount
                        );
                        if (result.isSuccess()) {
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Sent ").append(MoneyText.of(service, amount)).append(Component.literal(" to " + targetName + ".")),
                                    false
                            );
                            // Try to notify target if online
                            sendToOnlinePlayer(context.getSource(), targetProfile,
                                    Component.literal("Received ").append(MoneyText.of(service, amount)).append(Component.literal(" from " + sender.getName().getString() + ".")));
                            // Returns the amount sent, clamped to the int range like the balance
                            // commands.
                            return (int) Math.min(amount, Integer.MAX_VALUE);
                        } else {
                            // The service's failure text is passed through verbatim.
                            context.getSource().sendFailure(Component.literal(result.getMessage()));
                            return 0;
                        }
                    })
                )
            )
        );

        // /daily command
        dispatcher.register(Commands.literal("daily")
            .executes(context -> claimDaily(context.getSource()))
        );

        // Three branches: accept and deny take a request id, and any other first argument is
        // parsed as an online player followed by an amount and an optional greedy reason that
        // consumes the rest of the line.
        dispatcher.register(Commands.literal("request")
            .then(Commands.literal("accept")
                .then(Commands.argument("requestId", StringArgumentType.word())
                    .executes(context -> answerRequest(context.getSource(), StringArgumentType.getString(context, "requestId"), true))))
            .then(Commands.literal("deny")
                .then(Commands.argument("requestId", StringArgumentType.word())
                    .executes(context -> answerRequest(context.getSource(), StringArgumentType.getString(context, "requestId"), false))))
            .then(Commands.argument("player", EntityArgument.player())
                .then(MoneyArgument.arg("amount")
                    .executes(context -> createRequest(context.getSource(), EntityArgument.getPlayer(context, "player"),
                            MoneyArgument.get(context, "amount", 1, Long.MAX_VALUE), null))
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(context -> createRequest(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                MoneyArgument.get(context, "amount", 1, Long.MAX_VALUE), StringArgumentType.getString(context, "reason")))))));

        // /eco commands (admin)
        dispatcher.register(Commands.literal("eco")
            .requires(source -> source.hasPermission(2))

            // /eco give <player> <amount>
            .then(Commands.literal("give")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .then(MoneyArgument.arg("amount")
                        .executes(context -> {
                            // Admin balance commands resolve the target the same way as /pay, so
                            // offline accounts can be edited.
                            PlayerRef targetProfile = getSingleGameProfile(context, "player");
                            UUID targetId = targetProfile.id();
                            String targetName = getProfileName(targetProfile);
                            long amount = MoneyArgument.get(context, "amount", 1, Long.MAX_VALUE);
                            EconomyService service = getService();
                            // The acting admin's name and id are looked up for the service call;
                            // console sources get the fallback values from these helpers.
                            String adminName = getAdminName(context.getSource());
                            UUID adminId = getAdminId(context.getSource());

                            EconomyService.EconomyResult result = service.give(adminId, adminName, targetId, targetName, amount);
                            if (result.isSuccess()) {
                                // true broadcasts the change to other operators and the server
                                // log, unlike the player commands.
                                context.getSource().sendSuccess(
                                        () -> Component.literal("Gave ").append(MoneyText.of(service, amount)).append(Component.literal(" to " + targetName + ".")),
                                        true
                                );
                                sendToOnlinePlayer(context.getSource(), targetProfile,
                                        Component.literal("You received ").append(MoneyText.of(service, amount)).append(Component.literal(" from an administrator.")));
                                return (int) Math.min(amount, Integer.MAX_VALUE);
                            } else {
                                context.getSource().sendFailure(Component.literal(result.getMessage()));
                                return 0;
                            }
                        })
                    )
                )
            )

            // /eco take <player> <amount>
            .then(Commands.literal("take")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .then(MoneyArgument.arg("amount")
                        .executes(context -> {
                            PlayerRef targetProfile = getSingleGameProfile(context, "player");
                            UUID targetId = targetProfile.id();
                            String targetName = getProfileName(targetProfile);
                            long amount = MoneyArgument.get(context, "amount", 1, Long.MAX_VALUE);
                            EconomyService service = getService();
                            String adminName = getAdminName(context.getSource());
                            UUID adminId = getAdminId(context.getSource());

                            EconomyService.EconomyResult result = service.take(adminId, adminName, targetId, targetName, amount);
                            if (result.isSuccess()) {
                                context.getSource().sendSuccess(
                                        () -> Component.literal("Took ").append(MoneyText.of(service, amount)).append(Component.literal(" from " + targetName + ".")),
                                        true
                                );
                                sendToOnlinePlayer(context.getSource(), targetProfile,
                                        Component.literal("An administrator took ").append(MoneyText.of(service, amount)).append(Component.literal(" from your balance.")));
                                return (int) Math.min(amount, Integer.MAX_VALUE);
                            } else {
                                context.getSource().sendFailure(Component.literal(result.getMessage()));
                                return 0;
                            }
                        })
                    )
                )
            )

            // /eco set <player> <amount>
            .then(Commands.literal("set")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .then(MoneyArgument.arg("amount")
                        .executes(context -> {
                            PlayerRef targetProfile = getSingleGameProfile(context, "player");
                            UUID targetId = targetProfile.id();
                            String targetName = getProfileName(targetProfile);
                            // Set is the only balance command with a minimum of 0, so an admin can
                            // zero an account while give and take require at least 1.
                            long amount = MoneyArgument.get(context, "amount", 0, Long.MAX_VALUE);
                            EconomyService service = getService();
                            String adminName = getAdminName(context.getSource());
                            UUID adminId = getAdminId(context.getSource());

                            EconomyService.EconomyResult result = service.set(adminId, adminName, targetId, targetName, amount);
                            if (result.isSuccess()) {
                                context.getSource().sendSuccess(
                                        () -> Component.literal("Set " + targetName + "'s balance to ")
                                                .append(MoneyText.of(service, amount))
                                                .append(Component.literal(".")),
                                        true
                                );
                                sendToOnlinePlayer(context.getSource(), targetProfile,
                                        Component.literal("Your balance was set to ")
                                                .append(MoneyText.of(service, amount))
                                                .append(Component.literal(" by an administrator.")));
                                // Returns 1, not the amount, unlike give and take.
                                return 1;
                            } else {
                                context.getSource().sendFailure(Component.literal(result.getMessage()));
                                return 0;
                            }
                        })
                    )
                )
            )

            // /eco reset <player>
            .then(Commands.literal("reset")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .executes(context -> {
                        PlayerRef targetProfile = getSingleGameProfile(context, "player");
                        UUID targetId = targetProfile.id();
                        String targetName = getProfileName(targetProfile);
                        EconomyService service = getService();
                        String adminName = getAdminName(context.getSource());
                        UUID adminId = getAdminId(context.getSource());
                        // Read before the reset so the messages can name the value; they show the
                        // configured starting balance, not a balance returned by the service.
                        long startingBalance = service.getConfig().getStartingBalance();

                        EconomyService.EconomyResult result = service.reset(adminId, adminName, targetId, targetName);
                        if (result.isSuccess()) {
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Reset " + targetName + "'s balance to ")
                                            .append(MoneyText.of(service, startingBalance))
                                            .append(Component.literal(".")),
                                    true
                            );
                            sendToOnlinePlayer(context.getSource(), targetProfile,
                                    Component.literal("Your balance was reset to ")
                                            .append(MoneyText.of(service, startingBalance))
                                            .append(Component.literal(" by an administrator.")));
                            return 1;
                        } else {
                            context.getSource().sendFailure(Component.literal(result.getMessage()));
                            return 0;
                        }
                    })
                )
            )

            // /eco reload
            .then(Commands.literal("reload")
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    // Reports the start at once because the real work happens later, in the
                    // callback of the asynchronous dashboard sync.
                    source.sendSuccess(
                            () -> Component.literal("Reloading MiguelEconomy..."),
                            false
                    );
                    // Passing true asks the dashboard sync to run as part of a reload. The
                    // callback reloads local files whatever the sync outcome, so a failed
                    // dashboard contact still reloads the configuration on disk.
                    MiguelEconomy.getDashboardService().syncConfigAsync(source.getServer(), true, dashboardSync -> {
                        try {
                            // If the reload throws, the handler returns without reporting the
                            // dashboard state or acknowledging anything, so a draft that was
                            // written but not loaded is never marked applied.
                            reloadAll(source);
                        } catch (IOException | RuntimeException exception) {
                            source.sendFailure(Component.literal("Failed to reload configuration: " + exception));
                            return;
                        }

                        // A draft counts as applied only when the sync succeeded and reported a
                        // change. Example: success with no change gives the plain reload message
                        // and no acknowledgement.
                        boolean applied = dashboardSync.isSuccess() && dashboardSync.isChanged();
                        if (!dashboardSync.isSuccess()) {
                            source.sendFailure(Component.literal(dashboardSync.getMessage()));
                        }
                        source.sendSuccess(() -> Component.literal(applied
                                ? "Dashboard draft applied. MiguelEconomy configuration, shops, market, and orders reloaded."
                                : "MiguelEconomy configuration, shops, market, and orders reloaded."), true);
                        if (applied) {
                            // Sends the timestamps of the config, shop, NPC and balance drafts
                            // plus the applied addons back to the dashboard; only a failed
                            // acknowledgement is reported to the sender.
                            MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(
                                    source.getServer(),
                                    dashboardSync.getConfigDraftUpdatedAt(),
                                    dashboardSync.getShopDraftUpdatedAt(),
                                    dashboardSync.getNpcDraftUpdatedAt(),
                                    dashboardSync.getBalanceDraftUpdatedAt(),
                                    dashboardSync.getAppliedAddons(),
                                    acknowledgement -> {
                                        if (!acknowledgement.isSuccess()) {
                                            source.sendFailure(Component.literal(acknowledgement.getMessage()));
                                        }
                                    }
                            );
                        }
                    });
                    // Returns 1 as soon as the async work is queued, so the command result never
                    // reflects whether the reload succeeded.
                    return 1;
                })
            )

            .then(Commands.literal("dashboard")
                .then(Commands.literal("link")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        source.sendSuccess(() -> Component.literal("Contacting the dashboard..."), false);
                        // Linking runs asynchronously; the callback relays the service's message
                        // as success or failure text.
                        MiguelEconomy.getDashboardService().startLinkAsync(source.getServer(), result -> {
                            if (result.isSuccess()) {
                                source.sendSuccess(() -> Component.literal(result.getMessage()), false);
                            } else {
                                source.sendFailure(Component.literal(result.getMessage()));
                            }
                        });
                        return 1;
                    })
                )
                .then(Commands.literal("sync")
                    .executes(context -> {
                        CommandSourceStack source = context.getSource();
                        source.sendSuccess(() -> Component.literal("Contacting the dashboard..."), false);
                        // false means a plain sync: unlike eco reload, nothing is reloaded unless
                        // the dashboard reports a changed draft.
                        MiguelEconomy.getDashboardService().syncConfigAsync(source.getServer(), false, result -> {
                            if (!result.isSuccess()) {
                                source.sendFailure(Component.literal(result.getMessage()));
                                return;
                            }
                            // No changes: the service's message is shown and local configuration
                            // is left as it is.
                            if (!result.isChanged()) {
                                source.sendSuccess(() -> Component.literal(result.getMessage()), false);
                                return;
                            }

                            try {
                                reloadAll(source);
                            } catch (IOException | RuntimeException exception) {
                                // The draft is already on disk at this point, so a failed reload
                                // leaves the files ahead of the running state and skips the
                                // acknowledgement.
                                source.sendFailure(Component.literal("Dashboard draft was written, but reload failed: " + exception));
                                return;
                            }
                            source.sendSuccess(() -> Component.literal("Dashboard draft applied and MiguelEconomy reloaded."), true);
                            MiguelEconomy.getDashboardService().acknowledgeAppliedAsync(
                                    source.getServer(),
                                    result.getConfigDraftUpdatedAt(),
                                    result.getShopDraftUpdatedAt(),
                                    result.getNpcDraftUpdatedAt(),
                                    result.getBalanceDraftUpdatedAt(),
                                    result.getAppliedAddons(),
                                    acknowledgement -> {
                                        if (!acknowledgement.isSuccess()) {
                                            source.sendFailure(Component.literal(acknowledgement.getMessage()));
                                        }
                                    }
                            );
                        });
                        return 1;
                    })
                )
                .then(Commands.literal("status")
                    .executes(context -> {
                        // Status is synchronous, so its outcome decides the command result
                        // directly, unlike link and sync.
                        DashboardService.DashboardResult result = MiguelEconomy.getDashboardService().status();
                        if (result.isSuccess()) {
                            context.getSource().sendSuccess(() -> Component.literal(result.getMessage()), false);
                            return 1;
                        }
                        context.getSource().sendFailure(Component.literal(result.getMessage()));
                        return 0;
                    })
                )
            )

            // /eco moneyitem <player> <value> [count]
            .then(Commands.literal("moneyitem")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(MoneyArgument.arg("value")
                        .executes(context -> {
                            // The player argument here is an entity selector, so the recipient
                            // must be online to receive items; count defaults to 1.
                            return handleMoneyItem(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                    MoneyArgument.get(context, "value", 1, Long.MAX_VALUE), 1);
                        })
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                            .executes(context -> {
                                return handleMoneyItem(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                        MoneyArgument.get(context, "value", 1, Long.MAX_VALUE),
                                        IntegerArgumentType.getInteger(context, "count"));
                            })
                        )
                    )
                )
            )

            .then(Commands.literal("addons")
                .executes(context -> listAddons(context.getSource()))
            )

            .then(ClaimCommands.buildNode())

            // /eco npc commands
            .then(Commands.literal("npc")
                // /eco npc spawn <npcId>
                .then(Commands.literal("spawn")
                        .then(Commands.argument("npcId", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        MiguelEconomy.getNpcService().getDefinitions().stream()
                                                .map(NpcDefinition::getId), builder))
                                .executes(context -> spawnNpc(context.getSource(),
                                        StringArgumentType.getString(context, "npcId")))))
                // /eco npc list
                .then(Commands.literal("list")
                        .executes(context -> listNpcs(context.getSource())))
                // /eco npc remove nearest | /eco npc remove <spawnId>
                .then(Commands.literal("remove")
                        .then(Commands.literal("nearest")
                                .executes(context -> removeNearestNpc(context.getSource())))
                        .then(Commands.argument("spawnId", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                .map(NpcSpawnTracker.SpawnRecord::getSpawnId), builder))
                                .executes(context -> removeNpc(context.getSource(),
                                        StringArgumentType.getString(context, "spawnId")))))
                // /eco npc move <spawnId>
                .then(Commands.literal("move")
                        .then(Commands.argument("spawnId", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        MiguelEconomy.getNpcSpawnTracker().getSpawns().stream()
                                                .map(NpcSpawnTracker.SpawnRecord::getSpawnId), builder))
                                .executes(context -> moveNpc(context.getSource(),
                                        StringArgumentType.getString(context, "spawnId")))))
                // /eco npc purge [radius] — removes untracked NPC entities nearby
                .then(Commands.literal("purge")
                        .executes(context -> purgeNpcs(context.getSource(), DEFAULT_NPC_PURGE_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 128))
                                .executes(context -> purgeNpcs(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "radius")))))
            )
        );
    }

    /**
     * Spawns at the sender's exact position and yaw. An unknown id fails before the tracker is
     * touched, and the new spawn id is echoed so it can be used with remove or move.
     */
    private static int spawnNpc(CommandSourceStack source, String npcId) {
        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(npcId);
        if (definition == null) {
            source.sendFailure(Component.literal("No NPC definition named '" + npcId + "'."));
            return 0;
        }
        Vec3 position = source.getPosition();
        // getRotation returns pitch in x and yaw in y, so y is the horizontal facing given to the
        // NPC.
        float yaw = source.getRotation().y;
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker()
                .spawn(source.getLevel(), definition, position.x, position.y, position.z, yaw);
        source.sendSuccess(() -> Component.literal("Spawned NPC '" + npcId + "' (spawn id " + record.getSpawnId() + ")."), true);
        return 1;
    }

    /**
     * Prints a header and then one line per tracked spawn; the result is the number of spawns, or
     * 0 when there are none.
     */
    private static int listNpcs(CommandSourceStack source) {
        List<NpcSpawnTracker.SpawnRecord> spawns = MiguelEconomy.getNpcSpawnTracker().getSpawns();
        if (spawns.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No NPCs are spawned."), false);
            return 0;
        }
        source.sendSuccess(() -> Component.literal(spawns.size() + " NPC(s) spawned:"), false);
        for (NpcSpawnTracker.SpawnRecord record : spawns) {
            // The coordinates are formatted with Locale.ROOT so the decimal separator is always a
            // dot, whatever the server's default locale.
            String line = " - " + record.getSpawnId() + " (" + record.getNpcId() + ") in "
                    + record.getDimension() + " at "
                    + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", record.getX(), record.getY(), record.getZ());
            // The click command uses the full-precision coordinates, not the rounded ones shown,
            // and executes in the record's dimension so clicking teleports across dimensions.
            String tpCommand = "/execute in " + record.getDimension() + " run tp @s "
                    + record.getX() + " " + record.getY() + " " + record.getZ();
            Component message = Component.literal(line).withStyle(style ->
                    style.withClickEvent(ChatCompat.runCommand(tpCommand)));
            source.sendSuccess(() -> message, false);
        }
        return spawns.size();
    }

    /**
     * Finds the nearest tracked spawn in the sender's current dimension only; spawns in other
     * dimensions are never candidates.
     */
    private static int removeNearestNpc(CommandSourceStack source) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        // The dimension is identified by its resource location string, which must match what the
        // tracker stored in its records.
        String dimension = source.getLevel().dimension().location().toString();
        Vec3 position = source.getPosition();
        NpcSpawnTracker.SpawnRecord nearest = tracker.findNearest(dimension, position.x, position.y, position.z);
        if (nearest == null) {
            source.sendFailure(Component.literal("No NPCs found in this dimension."));
            return 0;
        }
        String spawnId = nearest.getSpawnId();
        // The boolean from remove is ignored because the record was just found, so success is
        // reported unconditionally.
        tracker.remove(spawnId, source.getServer());
        source.sendSuccess(() -> Component.literal("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    /**
     * The tracker's boolean decides the outcome: an unknown id fails and nothing else changes.
     */
    private static int removeNpc(CommandSourceStack source, String spawnId) {
        boolean removed = MiguelEconomy.getNpcSpawnTracker().remove(spawnId, source.getServer());
        if (!removed) {
            source.sendFailure(Component.literal("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Removed NPC spawn '" + spawnId + "'."), true);
        return 1;
    }

    private static int moveNpc(CommandSourceStack source, String spawnId) {
        NpcSpawnTracker tracker = MiguelEconomy.getNpcSpawnTracker();
        // A separate existence check gives a clear "no spawn" message, leaving "failed to move"
        // for the case where the id exists but the tracker still refuses.
        if (tracker.getSpawn(spawnId) == null) {
            source.sendFailure(Component.literal("No NPC spawn with id '" + spawnId + "'."));
            return 0;
        }
        Vec3 position = source.getPosition();
        float yaw = source.getRotation().y;
        // Passes the sender's level as well as the coordinates, so a spawn can be moved into a
        // different dimension.
        boolean moved = tracker.move(spawnId, source.getLevel(), position.x, position.y, position.z, yaw, source.getServer());
        if (!moved) {
            source.sendFailure(Component.literal("Failed to move NPC spawn '" + spawnId + "'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Moved NPC spawn '" + spawnId + "' to your position."), true);
        return 1;
    }

    private static int purgeNpcs(CommandSourceStack source, int radius) {
        Vec3 position = source.getPosition();
        // The tracker returns how many entities it removed; that count becomes the command result.
        int removed = MiguelEconomy.getNpcSpawnTracker()
                .purgeUntracked(source.getLevel(), position.x, position.y, position.z, radius);
        // Nothing removed: the report is private and the result is 0.
        if (removed == 0) {
            source.sendSuccess(
                    () -> Component.literal("No untracked NPC entities found within " + radius
                            + " blocks in this dimension."),
                    false
            );
            return 0;
        }
        // Chooses singular or plural for the message: 1 gives "entity", 3 gives "entities".
        String plural = removed == 1 ? "entity" : "entities";
        // Broadcast only when something was actually deleted.
        source.sendSuccess(
                () -> Component.literal("Removed " + removed + " untracked NPC "
                        + plural + " within " + radius + " blocks in this dimension."),
                true
        );
        return removed;
    }

    /**
     * One header line and one line per addon with its id, name, version and config file path; the
     * result is the addon count.
     */
    private static int listAddons(CommandSourceStack source) {
        List<MiguelEconomyAddon> addons = MiguelEconomy.getAddonRegistry().getAddons();
        if (addons.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No addons detected."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal(addons.size() + " addon(s) detected:"), false);
        for (MiguelEconomyAddon addon : addons) {
            String line = " - " + addon.id()
                    + " (" + addon.name() + " v" + addon.version() + ")"
                    + " config: config/migueleconomymax/addons/" + addon.id() + ".toml";
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return addons.size();
    }

    /**
     * Turns the daily reward service's result into chat messages and a 0 or 1 result.
     */
    private static int claimDaily(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        EconomyService service = getService();
        // Claims are keyed by UUID; the current name is passed along as well.
        DailyRewardService.ClaimResult result = MiguelEconomy.getDailyRewardService()
                .claim(player.getUUID(), player.getName().getString());
        // Already-claimed is tested before the general success check so that case gets a
        // countdown. Example: 3,700 seconds until reset is rendered by DurationText and appended
        // to the message.
        if (result.status() == DailyRewardService.Status.ALREADY_CLAIMED) {
            source.sendFailure(Component.literal("You already claimed your daily reward. Next reward in "
                    + DurationText.of(result.secondsUntilReset()) + "."));
            return 0;
        }
        // Any other failure status uses the message the service supplies.
        if (!result.isSuccess()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }

        MutableComponent message = Component.literal("Daily reward claimed: ")
                .append(MoneyText.of(service, result.total()).withStyle(ChatFormatting.GREEN));
        // The streak day appears only when streaks are enabled in config; the bonus line below is
        // printed whenever a bonus above 0 was granted.
        if (service.getConfig().isDailyStreakEnabled()) {
            message.append(Component.literal(" (day " + result.streak() + " streak)").withStyle(ChatFormatting.GRAY));
        }
        source.sendSuccess(() -> message, false);
        if (result.bonus() > 0L) {
            source.sendSuccess(() -> Component.literal("Streak bonus: ")
                    .append(MoneyText.of(service, result.bonus()))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * The requester must be a player; the online target and the optional reason are passed to the
     * payment request service as given.
     */
    private static int createRequest(CommandSourceStack source, ServerPlayer target, long amount, String reason) throws CommandSyntaxException {
        ServerPlayer requester = source.getPlayerOrException();
        PaymentRequestService.Result result = MiguelEconomy.getPaymentRequestService().create(requester, target, amount, reason);
        if (!result.success()) {
            // The service message is already a Component, so it is passed straight to chat without
            // wrapping.
            source.sendFailure(result.message());
            return 0;
        }
        // The method reference serves as the supplier sendSuccess expects, so the message is only
        // read when it is sent.
        source.sendSuccess(result::message, false);
        return 1;
    }

    /**
     * One helper for both answers; the accept flag chooses which service method runs, and each
     * acts on the answering player and the request id.
     */
    private static int answerRequest(CommandSourceStack source, String requestId, boolean accept) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        PaymentRequestService service = MiguelEconomy.getPaymentRequestService();
        PaymentRequestService.Result result = accept ? service.accept(player, requestId) : service.deny(player, requestId);
        if (!result.success()) {
            source.sendFailure(result.message());
            return 0;
        }
        source.sendSuccess(result::message, false);
        return 1;
    }

    /**
     * Fetched on each call so handlers always use the service the central accessor currently
     * returns.
     */
    private static EconomyService getService() {
        return MiguelEconomy.getEconomyService();
    }

    /**
     * Registers one literal that runs the shared balance-top handler, so both aliases stay in
     * step.
     */
    private static void registerBalanceTop(CommandDispatcher<CommandSourceStack> dispatcher, String commandName) {
        dispatcher.register(Commands.literal(commandName)
                .executes(context -> showBalanceTop(context.getSource()))
        );
    }

    /**
     * Copies every stored balance into a list, sorts it, keeps the first rows and prints them with
     * rank numbers. The result is the number of rows printed, or 0 when no balances exist.
     */
    private static int showBalanceTop(CommandSourceStack source) {
        EconomyService service = getService();
        List<Map.Entry<UUID, Long>> topBalances = new ArrayList<>(service.getBalanceStore().getBalances().entrySet());
        if (topBalances.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No player balances have been recorded yet."), false);
            return 0;
        }

        // Example: with 4 stored balances the limit is 4, giving the header "Top 4"; with 25 it
        // stays at 10.
        int limit = Math.min(BALANCE_TOP_LIMIT, topBalances.size());
        // Sorts richest first. Equal balances are ordered by UUID string so the ranking is the
        // same on every run and does not depend on map iteration order.
        Comparator<Map.Entry<UUID, Long>> byBalance = Comparator
                .<Map.Entry<UUID, Long>>comparingLong(Map.Entry::getValue)
                .reversed()
                .thenComparing(entry -> entry.getKey().toString());
        // The whole list is sorted before truncating, so the top rows are correct even though only
        // a few are kept.
        topBalances = new ArrayList<>(topBalances.stream()
                .sorted(byBalance)
                .limit(limit)
                .toList());

        source.sendSuccess(() -> Component.literal("Top " + limit + " richest players:"), false);
        for (int index = 0; index < topBalances.size(); index++) {
            Map.Entry<UUID, Long> entry = topBalances.get(index);
            int position = index + 1;
            // The name lookup runs once per printed row, so its cost is bounded by the row limit.
            String name = getBalanceTopName(source, entry.getKey());
            long balance = entry.getValue();
            source.sendSuccess(
                    () -> Component.literal(position + ". " + name + " - ")
                            .append(MoneyText.of(service, balance)),
                    false
            );
        }
        return topBalances.size();
    }

    /**
     * Prefers an online player's current name, then the name ServerCompat finds for the id, and
     * finally the UUID string, so every row gets some label.
     */
    private static String getBalanceTopName(CommandSourceStack source, UUID playerId) {
        ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayer(playerId);
        if (onlinePlayer != null) {
            return onlinePlayer.getName().getString();
        }

        String cachedName = ServerCompat.cachedPlayerName(source.getServer(), playerId);
        return cachedName != null ? cachedName : playerId.toString();
    }

    /**
     * Narrows a game-profile argument to exactly one profile with an id. Every balance command
     * relies on this before reading the id.
     */
    private static PlayerRef getSingleGameProfile(CommandContext<CommandSourceStack> context, String argumentName) throws CommandSyntaxException {
        Collection<PlayerRef> profiles = ServerCompat.gameProfiles(context, argumentName);
        if (profiles.isEmpty()) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        if (profiles.size() > 1) {
            throw ERROR_MULTIPLE_PLAYERS_FOUND.create();
        }

        PlayerRef profile = profiles.iterator().next();
        // A profile without an id cannot address a balance, so it is reported as not found instead
        // of continuing with a null key.
        if (profile.id() == null) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        return profile;
    }

    /**
     * Single place where balance commands turn a profile into the name passed to the service and
     * shown in messages.
     */
    private static String getProfileName(PlayerRef profile) {
        return profile.nameOrEmpty();
    }

    /**
     * Best-effort notice: it silently does nothing when the profile has no id or the player is
     * offline, and nothing is queued for later delivery.
     */
    private static void sendToOnlinePlayer(CommandSourceStack source, PlayerRef targetProfile, Component message) {
        UUID targetId = targetProfile.id();
        if (targetId == null) {
            return;
        }
        ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayer(targetId);
        if (onlinePlayer != null) {
            onlinePlayer.sendSystemMessage(message);
        }
    }

    /**
     * Console and command-block sources have no player, so getPlayerOrException throws; the catch
     * turns that into the name "Console".
     */
    private static String getAdminName(CommandSourceStack source) {
        try {
            return source.getPlayerOrException().getName().getString();
        } catch (Exception e) {
            return "Console";
        }
    }

    /**
     * Same pattern as getAdminName: a player source yields its UUID, any other source gets a fixed
     * fallback id built from zero bits.
     */
    private static UUID getAdminId(CommandSourceStack source) {
        try {
            return source.getPlayerOrException().getUUID();
        } catch (Exception e) {
            return new UUID(0, 0);
        }
    }

    /**
     * Saves pending state, reloads each subsystem in dependency order, then tells the claim, addon
     * and dashboard services. Any IOException or runtime failure propagates to the caller, which
     * reports it and stops there.
     */
    private static void reloadAll(CommandSourceStack source) throws IOException {
        EconomyService service = getService();
        // Captured before service.reload changes the config, so the claim service can compare the
        // old flag with the new one.
        boolean claimWasEnabled = service.getConfig().isClaimEnabled();
        // Dirty shop prices, market and orders are written out before their reloads, so the reload
        // that follows does not replace unsaved in-memory changes.
        MiguelEconomy.getShopPriceService().saveIfDirty();
        MiguelEconomy.getMarketService().saveIfDirty(source.getServer());
        MiguelEconomy.getOrderService().saveIfDirty(source.getServer());
        service.reload();
        MiguelEconomy.getShopService().reload();
        // Shop templates are resolved after the shop reload, and NPC shop templates after the NPC
        // reload, so each step sees freshly loaded data.
        MiguelEconomy.getShopService().resolveTemplates(source.getServer());
        MiguelEconomy.getShopPriceService().reload();
        MiguelEconomy.getMarketService().reload(source.getServer());
        MiguelEconomy.getOrderService().reload(source.getServer());
        MiguelEconomy.getNpcService().reload();
        MiguelEconomy.getNpcService().resolveShopTemplates(source.getServer());
        // Pushes new definitions to existing spawns; the returned count is those that could not be
        // updated yet and is reported at the end.
        int deferred = MiguelEconomy.getNpcSpawnTracker().reapplyDefinitions(source.getServer());
        // Receives the pre-reload flag so it can react when claims were switched on or off.
        MiguelEconomy.getClaimService().onReload(source.getServer(), claimWasEnabled);
        MiguelEconomy.getAddonRegistry().reloadConfigs();
        MiguelEconomy.getDashboardService().onConfigReloaded(source.getServer());
        // Only reported when some NPCs were deferred, with singular or plural wording: 1 gives "1
        // NPC is", 2 gives "2 NPCs are".
        if (deferred > 0) {
            String noun = deferred == 1 ? "NPC is" : "NPCs are";
            source.sendSuccess(() -> Component.literal(deferred + " " + noun
                    + " in unloaded areas and will pick up the new definition once someone goes there."), false);
        }
    }

    /**
     * Shared by /order and /orders. The command gate comes before the player lookup, then the
     * separate orders feature flag; both must pass before the snapshot is built and sent.
     */
    private static int openOrders(CommandSourceStack source) throws CommandSyntaxException {
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()) {
            source.sendFailure(Component.literal("Orders can only be used at an Orders NPC."));
            return 0;
        }
        ServerPlayer player = source.getPlayerOrException();
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            source.sendFailure(Component.literal("Orders are disabled."));
            return 0;
        }
        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        OrderNetworkBridge.openOrders(player, snapshot);
        return 1;
    }

    /**
     * Builds one money-item stack of the requested value and count and gives it to the target,
     * dropping whatever does not fit.
     */
    private static int handleMoneyItem(CommandSourceStack source, ServerPlayer target, long value, int count) {
        getAdminName(source);
        ItemStack stack = MoneyItem.create(value);
        // The count is set on the single stack, which the 1–64 argument range keeps within one
        // stack.
        stack.setCount(count);
        // Add directly to player's inventory or drop at their feet
        target.getInventory().add(stack);
        if (!stack.isEmpty()) {
            // Only the leftover part is dropped at the target's position, so no items are lost
            // when the inventory is full.
            target.drop(stack, false);
        }
        // The message echoes the requested count and per-item value whether the items went into
        // the inventory or were dropped, and it is broadcast to operators.
        source.sendSuccess(
                () -> Component.literal("Gave " + count + "x Money Item (")
                        .append(MoneyText.of(getService(), value))
                        .append(Component.literal(" each) to " + target.getName().getString() + ".")),
                true
        );
        return 1;
    }

}
