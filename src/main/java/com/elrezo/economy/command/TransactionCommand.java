/*
 * Registers two chat commands, "transactions" and "history", that list the calling player's past
 * economy transactions five to a page, with an optional category filter. Each command tree node
 * captures its root name, filter name and type set in its lambda and hands them to
 * showTransactions. showTransactions asks the economy service's transaction store for one page,
 * then sends a header, one formatted line per record and, when there is more than one page,
 * clickable previous/next buttons. Each record line combines a time, a category tag, a signed
 * amount and a description built from the record's type, item, counterparty and metadata strings.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionStore;
import com.elrezo.economy.economy.TransactionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TransactionCommand {
    /**
     * Number of records requested per page from the store.
     */
    private static final int COMMAND_PAGE_SIZE = 5;
    /**
     * The zone lets the formatter print hour and minute from a zone-less timestamp such as an
     * Instant. Times use the server's default zone and show no date.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        registerRoot(dispatcher, "transactions");
        registerRoot(dispatcher, "history");
    }

    /**
     * Both roots get identical trees, so "/history shop page 2" and "/transactions shop page 2"
     * behave the same. The unfiltered form passes an empty set as the filter and the name "all".
     * Each filter's type set is computed once, here at registration, and is reused by every later
     * run of that node.
     */
    private static void registerRoot(CommandDispatcher<CommandSourceStack> dispatcher, String rootName) {
        dispatcher.register(Commands.literal(rootName)
                .executes(context -> showTransactions(context.getSource(), rootName, "all", Set.of(), 1))
                .then(pageNode(rootName, "all", Set.of()))
                .then(filterNode(rootName, "market", marketTypes()))
                .then(filterNode(rootName, "shop", shopTypes()))
                .then(filterNode(rootName, "orders", orderTypes()))
                .then(filterNode(rootName, "pay", Set.of(TransactionType.PAY)))
                .then(filterNode(rootName, "claims", Set.of(TransactionType.CLAIM_PURCHASE, TransactionType.CLAIM_REFUND)))
                .then(filterNode(rootName, "daily", dailyTypes())));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> filterNode(String rootName, String filterName,
                                                                         Set<TransactionType> filter) {
        return Commands.literal(filterName)
                .executes(context -> showTransactions(context.getSource(), rootName, filterName, filter, 1))
                .then(pageNode(rootName, filterName, filter));
    }

    /**
     * IntegerArgumentType.integer(1) makes Brigadier reject page numbers below 1 before
     * showTransactions runs, so page is always at least 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pageNode(String rootName, String filterName,
                                                                       Set<TransactionType> filter) {
        return Commands.literal("page")
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> showTransactions(
                                context.getSource(),
                                rootName,
                                filterName,
                                filter,
                                IntegerArgumentType.getInteger(context, "page")
                        )));
    }

    /**
     * Returns the number of records shown, or 0 when nothing was shown or reading failed.
     * getPlayerOrException throws a CommandSyntaxException when the source is not a player, for
     * example the console.
     */
    private static int showTransactions(CommandSourceStack source, String rootName, String filterName,
                                        Set<TransactionType> filter, int page) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        EconomyService service = MiguelEconomy.getEconomyService();
        try {
            TransactionStore.TransactionPage result = service.getTransactionStore()
                    .getTransactionsForPlayer(player.getUUID(), filter, page, COMMAND_PAGE_SIZE);
            // No records match at all. The filter name goes into the message, as in "No shop
            // transactions found.", while filterLabel turns "all" into "No transactions found.".
            if (result.totalRecords() == 0) {
                source.sendSuccess(() -> Component.literal("No " + filterLabel(filterName) + "transactions found.")
                        .withStyle(ChatFormatting.YELLOW), false);
                return 0;
            }
            // Records exist but the requested page lies past the end, for example page 9 when
            // totalPages is 3.
            if (result.records().isEmpty()) {
                source.sendFailure(Component.literal("No transactions on page " + page + ". Last page is "
                        + result.totalPages() + "."));
                return 0;
            }

            source.sendSuccess(() -> headerComponent(filterName, result), false);
            for (TransactionRecord record : result.records()) {
                // sendSuccess takes a supplier. The loop variable is a fresh effectively-final
                // binding on each iteration, so each lambda formats its own record.
                source.sendSuccess(() -> formatRecord(service, record), false);
            }
            if (result.totalPages() > 1) {
                source.sendSuccess(() -> pagerComponent(rootName, filterName, result), false);
            }
            return result.records().size();
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Failed to read transactions: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Collects every TransactionType whose isMarket() is true, so new market types join the
     * "market" filter without edits here. orderTypes and dailyTypes use the same pattern.
     */
    private static Set<TransactionType> marketTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isMarket()) {
                types.add(type);
            }
        }
        return types;
    }

    private static Set<TransactionType> shopTypes() {
        return EnumSet.of(TransactionType.SHOP_BUY, TransactionType.SHOP_SELL);
    }

    private static Set<TransactionType> orderTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isOrder()) {
                types.add(type);
            }
        }
        return types;
    }

    private static Set<TransactionType> dailyTypes() {
        EnumSet<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        for (TransactionType type : TransactionType.values()) {
            if (type.isDaily()) {
                types.add(type);
            }
        }
        return types;
    }

    private static Component headerComponent(String filterName, TransactionStore.TransactionPage result) {
        return Component.empty()
                .append(Component.literal(title(filterName))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(" transactions ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(result.page() + "/" + result.totalPages())
                        .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Component.literal returns a MutableComponent, but line is typed as Component, so copy() is
     * needed before each append. Page 1 of 3 gives "Pages: [Next >]". Page 3 of 3 gives "Pages: [<
     * Prev] " with a trailing space. Page 2 of 3 shows both buttons.
     */
    private static Component pagerComponent(String rootName, String filterName, TransactionStore.TransactionPage result) {
        Component line = Component.literal("Pages: ").withStyle(ChatFormatting.DARK_GRAY);
        if (result.page() > 1) {
            line = line.copy().append(pageButton("< Prev", pageCommand(rootName, filterName, result.page() - 1)))
                    .append(Component.literal(" "));
        }
        if (result.page() < result.totalPages()) {
            line = line.copy().append(pageButton("Next >", pageCommand(rootName, filterName, result.page() + 1)));
        }
        return line;
    }

    /**
     * Clicking the button makes the client run the given command through ChatCompat.runCommand.
     */
    private static Component pageButton(String label, String command) {
        return Component.literal("[" + label + "]")
                .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(ChatCompat.runCommand(command)));
    }

    /**
     * Builds a line such as "14:05 SHOP -50 Bought 2x Bread from shop" in four parts separated by
     * single spaces. The amount's colour depends only on its sign.
     */
    private static Component formatRecord(EconomyService service, TransactionRecord record) {
        return Component.empty()
                .append(Component.literal(TIME_FORMATTER.format(record.timestamp()))
                        .withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(" "))
                .append(Component.literal(typeLabel(record.type()))
                        .withStyle(typeColor(record.type()), ChatFormatting.BOLD))
                .append(Component.literal(" "))
                .append(MoneyText.signed(service, record.amount())
                        .withStyle(amountColor(record.amount()), ChatFormatting.BOLD))
                .append(Component.literal(" "))
                .append(Component.literal(describe(service, record))
                        .withStyle(ChatFormatting.WHITE));
    }

    /**
     * The switch expression has no default, so the compiler requires a case for every
     * TransactionType. A new type needs a branch here and one in typeLabel. item and counterparty
     * are computed up front even for branches that do not use them.
     */
    private static String describe(EconomyService service, TransactionRecord record) {
        String item = itemText(record);
        String counterparty = counterpartyName(record);
        return switch (record.type()) {
            // Zero counts as incoming, so a zero-amount payment reads "From <name>".
            case PAY -> record.amount() >= 0 ? "From " + counterparty : "To " + counterparty;
            case ADMIN_GIVE -> "Admin added funds";
            case ADMIN_TAKE -> "Admin removed funds";
            case ADMIN_SET -> "Admin set balance";
            case ADMIN_RESET -> "Admin reset balance";
            case DEATH_PENALTY -> "Death penalty" + percentText(record);
            case SHOP_BUY -> withItem("Bought", item, "from shop");
            case SHOP_SELL -> withItem("Sold", item, "to shop");
            case MONEY_REDEEM -> "Redeemed money item";
            case ORDER_CREATION_TAX -> withItem("Order tax", item);
            case MARKET_LISTING_CREATED -> withItem("Listed", item, "for " + moneyMetadata(service, record, "price"));
            case MARKET_LISTING_REPRICED -> withItem("Repriced", item, "to " + moneyMetadata(service, record, "new_price"));
            case MARKET_LISTING_CANCELLED -> withItem("Cancelled listing", item);
            case MARKET_PURCHASE -> withItem("Bought", item, "from " + counterparty);
            case MARKET_SALE -> withItem("Sold", item, "to " + counterparty);
            case MARKET_LISTING_EXPIRED -> withItem("Expired listing", item);
            case ORDER_CREATED -> withItem("Created order", item);
            case ORDER_RESERVED -> withItem("Reserved order funds", item);
            // A positive amount means this player received money, so it reads as filling someone's
            // order. Zero or negative reads as buying from the counterparty.
            case ORDER_PARTIALLY_FULFILLED -> record.amount() > 0
                    ? withItem("Filled", item, "for " + counterparty)
                    : withItem("Bought", item, "from " + counterparty);
            case ORDER_COMPLETED -> record.amount() > 0
                    ? withItem("Completed sale", item, "to " + counterparty)
                    : withItem("Completed order", item, "from " + counterparty);
            case ORDER_CLAIMED -> withItem("Claimed", item);
            case ORDER_CANCELLED -> withItem("Cancelled order", item);
            case ORDER_REFUNDED -> withItem("Refunded order", item);
            case BANKER_DEPOSIT -> "Deposited at banker";
            case BANKER_WITHDRAW -> "Withdrew from banker";
            // Only the exact string "true" under the "forceload" key picks the force-load wording.
            // Any other value or a missing key gives "Claim fee".
            case CLAIM_PURCHASE -> ("true".equals(record.metadata().get("forceload")) ? "Force-load fee" : "Claim fee") + chunkText(record);
            case CLAIM_REFUND -> ("true".equals(record.metadata().get("forceload")) ? "Force-load refund" : "Claim refund") + chunkText(record);
            case DAILY_REWARD -> "Daily reward" + streakText(record);
        };
    }

    private static String streakText(TransactionRecord record) {
        String streak = record.metadata().get("streak");
        // A missing or blank streak gives no suffix. A value of "5" gives " (day 5 streak)".
        return streak == null || streak.isBlank() ? "" : " (day " + streak + " streak)";
    }

    private static String chunkText(TransactionRecord record) {
        String chunk = record.metadata().get("chunk");
        // The chunk value is printed as stored, without parsing.
        return chunk == null || chunk.isBlank() ? "" : " for chunk (" + chunk + ")";
    }

    private static String typeLabel(TransactionType type) {
        return switch (type) {
            case PAY -> "PAY";
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, ADMIN_RESET -> "ADMIN";
            case DEATH_PENALTY -> "DEATH";
            case SHOP_BUY, SHOP_SELL -> "SHOP";
            case MONEY_REDEEM -> "REDEEM";
            case ORDER_CREATION_TAX, ORDER_CREATED, ORDER_RESERVED, ORDER_PARTIALLY_FULFILLED,
                    ORDER_COMPLETED, ORDER_CLAIMED, ORDER_CANCELLED, ORDER_REFUNDED -> "ORDER";
            case MARKET_LISTING_CREATED, MARKET_LISTING_REPRICED, MARKET_LISTING_CANCELLED,
                    MARKET_PURCHASE, MARKET_SALE, MARKET_LISTING_EXPIRED -> "MARKET";
            case BANKER_DEPOSIT, BANKER_WITHDRAW -> "BANKER";
            case CLAIM_PURCHASE, CLAIM_REFUND -> "CLAIM";
            case DAILY_REWARD -> "DAILY";
        };
    }

    /**
     * The isMarket, isOrder and isShop checks run first in that order. Types matching any of them
     * never reach the switch, so their switch entries would not apply. The default covers every
     * type not matched by the checks or the listed cases.
     */
    private static ChatFormatting typeColor(TransactionType type) {
        if (type.isMarket()) {
            return ChatFormatting.GOLD;
        }
        if (type.isOrder()) {
            return ChatFormatting.AQUA;
        }
        if (type.isShop()) {
            return ChatFormatting.BLUE;
        }
        return switch (type) {
            case PAY -> ChatFormatting.LIGHT_PURPLE;
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET, ADMIN_RESET -> ChatFormatting.RED;
            case DEATH_PENALTY -> ChatFormatting.DARK_RED;
            case MONEY_REDEEM -> ChatFormatting.YELLOW;
            case BANKER_DEPOSIT, BANKER_WITHDRAW -> ChatFormatting.YELLOW;
            case CLAIM_PURCHASE, CLAIM_REFUND -> ChatFormatting.DARK_GREEN;
            case DAILY_REWARD -> ChatFormatting.GREEN;
            default -> ChatFormatting.WHITE;
        };
    }

    /**
     * Positive amounts are green, negative ones red, and zero gray.
     */
    private static ChatFormatting amountColor(long amount) {
        if (amount > 0) {
            return ChatFormatting.GREEN;
        }
        if (amount < 0) {
            return ChatFormatting.RED;
        }
        return ChatFormatting.GRAY;
    }

    /**
     * The display name is preferred. The id is used only when the name is null, so a blank
     * non-null name yields "" even if an id exists. A positive quantity is prefixed, as in "64x
     * Diamond". A quantity of zero or less shows the name alone.
     */
    private static String itemText(TransactionRecord record) {
        String name = record.itemName() == null ? record.itemId() : record.itemName();
        if (name == null || name.isBlank()) {
            return "";
        }
        if (record.quantity() > 0) {
            return record.quantity() + "x " + name;
        }
        return name;
    }

    /**
     * A blank item drops out cleanly, so withItem("Listed", "") gives "Listed" with no trailing
     * space.
     */
    private static String withItem(String action, String item) {
        if (item == null || item.isBlank()) {
            return action;
        }
        return action + " " + item;
    }

    /**
     * Each blank part is skipped. For example withItem("Bought", "", "from shop") gives "Bought
     * from shop".
     */
    private static String withItem(String action, String item, String suffix) {
        String text = withItem(action, item);
        if (suffix == null || suffix.isBlank()) {
            return text;
        }
        return text + " " + suffix;
    }

    /**
     * Missing or blank names become "unknown", so descriptions always have a counterparty word.
     */
    private static String counterpartyName(TransactionRecord record) {
        if (record.counterpartyName() == null || record.counterpartyName().isBlank()) {
            return "unknown";
        }
        return record.counterpartyName();
    }

    /**
     * A missing or blank value gives "?". A value that parses as a long is formatted by the
     * service. Anything else is printed as stored.
     */
    private static String moneyMetadata(EconomyService service, TransactionRecord record, String key) {
        String value = record.metadata().get(key);
        if (value == null || value.isBlank()) {
            return "?";
        }
        try {
            return service.formatCurrencyBalance(Long.parseLong(value));
        } catch (NumberFormatException exception) {
            return value;
        }
    }

    /**
     * A percent value of "10" gives " (10%)". A missing or blank value adds nothing.
     */
    private static String percentText(TransactionRecord record) {
        String percent = record.metadata().get("percent");
        return percent == null || percent.isBlank() ? "" : " (" + percent + "%)";
    }

    /**
     * Header word for each filter, as in "Order transactions 2/4". Note "orders" maps to the
     * singular "Order". "all" and any unlisted name fall to "Recent".
     */
    private static String title(String filterName) {
        return switch (filterName) {
            case "market" -> "Market";
            case "shop" -> "Shop";
            case "orders" -> "Order";
            case "pay" -> "Pay";
            case "claims" -> "Claim";
            case "daily" -> "Daily";
            default -> "Recent";
        };
    }

    /**
     * Includes its own trailing space so the caller's message reads correctly with or without a
     * filter word.
     */
    private static String filterLabel(String filterName) {
        return "all".equals(filterName) ? "" : filterName + " ";
    }

    /**
     * Keeps the root the player typed, so paging through "/history" stays on "/history". For
     * example "/history page 2" for the unfiltered view, or "/transactions shop page 3" for a
     * filter.
     */
    private static String pageCommand(String rootName, String filterName, int page) {
        if ("all".equals(filterName)) {
            return "/" + rootName + " page " + page;
        }
        return "/" + rootName + " " + filterName + " page " + page;
    }
}
