/*
 * Defines a money command argument. arg registers a one-word string argument that suggests
 * shorthand amounts, and get reads that text back under the same name, parses it with MoneyFormat
 * within inclusive bounds and returns the value. On failure, get throws a command syntax error
 * whose message names the configured currency and, for range errors, states the bounds.
 */
package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.MoneyFormat;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public final class MoneyArgument {

    private static final List<String> EXAMPLES = List.of(
            "1k",
            "10k",
            "100k",
            "1m",
            "10m",
            "100m",
            "1b"
    );

    /**
     * The exception's text is just the input object's string form, so get passes the full finished
     * message.
     */
    private static final DynamicCommandExceptionType ERROR_INVALID_AMOUNT = new DynamicCommandExceptionType(input ->
            Component.literal(String.valueOf(input))
    );

    private MoneyArgument() {}

    public static RequiredArgumentBuilder<CommandSourceStack, String> arg(String name) {
        // word() stops at whitespace, so amounts cannot contain spaces, and the suggestions are
        // only hints.
        return Commands.argument(name, StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(EXAMPLES, builder));
    }

    public static long get(CommandContext<CommandSourceStack> ctx, String name, long minInclusive, long maxInclusive) throws CommandSyntaxException {
        String raw = StringArgumentType.getString(ctx, name);
        MoneyFormat.ParseResult parsed = MoneyFormat.parse(raw, minInclusive, maxInclusive);
        if (parsed instanceof MoneyFormat.ParseResult.Ok ok) {
            return ok.value();
        }
        // The cast assumes any result that is not Ok is an Err.
        MoneyFormat.ParseResult.Err err = (MoneyFormat.ParseResult.Err) parsed;
        String currencyName = MiguelEconomy.getEconomyService().getConfig().getCurrencyName();
        String msg = MoneyFormat.errorMessage(err.error(), err.input(), currencyName);
        if (err.error() == MoneyFormat.Error.OUT_OF_RANGE) {
            // A max of Long.MAX_VALUE counts as no upper bound, so min 1 gives " Amount must be at
            // least 1."
            msg = msg + (maxInclusive == Long.MAX_VALUE
                    ? " Amount must be at least " + minInclusive + "."
                    : " Amount must be between " + minInclusive + " and " + maxInclusive + ".");
        }
        throw ERROR_INVALID_AMOUNT.create(msg);
    }
}
