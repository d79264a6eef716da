package com.elrezo.economy.request;

import com.elrezo.economy.command.DurationText;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lets one player ask another for money. A request is just a record, nothing is money-reserved while it's
 * pending. When the target accepts, it goes through the normal pay path. Deny and expiry just drop it with
 * no money involved.
 *
 * Works off the clickable [Accept] [Deny] message in chat. Expired requests are swept via sweep(), and
 * create also sweeps first before counting pending requests.
 */
public class PaymentRequestService {

    /** Result of a request operation, with the message to show the player. */
    public record Result(boolean success, Component message) {
        static Result fail(String message) {
            return new Result(false, Component.literal(message));
        }

        static Result ok(Component message) {
            return new Result(true, message);
        }
    }

    /** Cap on pending requests a single player can have out. */
    private static final int MAX_PENDING_PER_REQUESTER = 5;

    /** Cap on pending requests addressed to one player. */
    private static final int MAX_PENDING_PER_TARGET = 10;

    /** Maximum length of a sanitized request reason. */
    private static final int MAX_REASON_LENGTH = 64;

    // request id -> request
    private final Map<String, PaymentRequest> pending = new ConcurrentHashMap<>();
    private final EconomyService economyService;

    public PaymentRequestService(EconomyService economyService) {
        this.economyService = economyService;
    }

    /** Create a pending request; on success the target is sent an interactive prompt. */
    public Result create(ServerPlayer requester, ServerPlayer target, long amount, String rawReason) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isRequestCommandEnabled()) {
            return Result.fail("Payment requests are disabled on this server.");
        }
        if (requester.getUUID().equals(target.getUUID())) {
            return Result.fail("You cannot request money from yourself.");
        }
        if (amount < 1L) {
            return Result.fail("Amount must be at least 1.");
        }

        // Purging first keeps expired requests from counting toward the caps below.
        purgeExpired(config, ServerCompat.server(requester));

        int sentFromRequester = 0;
        int sentToTarget = 0;
        // At most one pending request per requester/target pair. The duplicate check returns
        // before counting finishes.
        for (PaymentRequest req : pending.values()) {
            if (req.requesterId().equals(requester.getUUID())) {
                if (req.targetId().equals(target.getUUID())) {
                    return Result.fail("You already have a pending request to " + target.getName().getString() + ".");
                }
                sentFromRequester++;
            }
            if (req.targetId().equals(target.getUUID())) {
                sentToTarget++;
            }
        }
        // The caps are inclusive. A requester with 5 pending is refused a sixth, and a target with
        // 10 pending is refused an eleventh.
        if (sentFromRequester >= MAX_PENDING_PER_REQUESTER) {
            return Result.fail("You have too many pending requests. Wait for one to be answered or expire.");
        }
        if (sentToTarget >= MAX_PENDING_PER_TARGET) {
            return Result.fail(target.getName().getString()
                    + " has too many pending requests right now. Try again later.");
        }

        // The random UUID string becomes the id embedded in the /request accept and deny commands.
        PaymentRequest request = new PaymentRequest(
                UUID.randomUUID().toString(),
                requester.getUUID(), requester.getName().getString(),
                target.getUUID(), target.getName().getString(),
                amount, sanitizeReason(rawReason), Instant.now());
        // The request is stored before the prompt goes out, so the ids in the buttons already
        // resolve.
        pending.put(request.id(), request);

        int timeoutSeconds = config.getRequestTimeoutSeconds();
        sendRequestPrompt(target, request, timeoutSeconds);

        return Result.ok(Component.literal("Requested ")
                .append(MoneyText.of(economyService, amount))
                .append(Component.literal(" from " + request.targetName()
                        + ". It expires in " + DurationText.of(timeoutSeconds) +".")));
    }

    /** Target accepts: claim it (atomically) and run the money through pay(). */
    public Result accept(ServerPlayer target, String id) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isRequestCommandEnabled()) {
            return Result.fail("Payment requests are disabled on this server.");
        }

        PaymentRequest request = claim(target, id, config);
        if (request == null) {
            return Result.fail("That payment request is no longer available.");
        }

        // The claimed request is already gone, so a failed payment does not put it back. The
        // requester has to send a new one.
        EconomyService.EconomyResult paid = economyService.pay(
                request.targetId(), target.getName().getString(),
                request.requesterId(), request.requesterName(),
                request.amount());
        if (!paid.isSuccess()) {
            // nothing moved
            return Result.fail(paid.getMessage());
        }

        // sendTo only reaches online players, so an offline requester gets no notice while the
        // payment still goes through.
        sendTo(ServerCompat.server(target), request.requesterId(),
                Component.literal(target.getName().getString() + " accepted your payment request and paid ")
                        .append(MoneyText.of(economyService, request.amount()))
                        .append(Component.literal(".")));
        return Result.ok(Component.literal("Paid ").append(MoneyText.of(economyService, request.amount()))
                .append(Component.literal(" to " + request.requesterName() + ".")));
    }

    /** Target declines; the requester is told and nothing moves. */
    public Result deny(ServerPlayer target, String id) {
        // Unlike accept, deny does not check whether requests are enabled, so pending requests can
        // still be declined after the feature is switched off.
        PaymentRequest request = claim(target, id, economyService.getConfig());
        if (request == null) {
            return Result.fail("That payment request is no longer available.");
        }

        sendTo(ServerCompat.server(target), request.requesterId(),
                Component.literal(target.getName().getString() + " denied your payment request for ")
                        .append(MoneyText.of(economyService, request.amount()))
                        .append(Component.literal(".")));
        return Result.ok(Component.literal("Denied " + request.requesterName() + "'s request for ")
                .append(MoneyText.of(economyService, request.amount()))
                .append(Component.literal(".")));
    }

    /** Takes a pending request out of the map, but only if it's ours, still live, and not already claimed. */
    private PaymentRequest claim(ServerPlayer target, String id, EconomyConfig config) {
        if (id == null || id.isBlank()) {
            return null;
        }

        // Ownership is checked before removing, so an id belonging to another player's request
        // fails without taking that request out of the map.
        PaymentRequest request = pending.get(id);
        if (request == null || !request.targetId().equals(target.getUUID())) {
            return null;
        }

        // remove(key, value) so a concurrent accept and deny can't both grab the same request
        if (!pending.remove(id, request)) {
            return null;
        }
        // The request is removed before the expiry check, so a click on an expired request still
        // takes it out of the map. It is dropped silently, without the expiry notices that
        // purgeExpired would send.
        if (isExpired(request, config)) {
            return null;
        }
        return request;
    }

    /** Drops every pending request. */
    public void clear() {
        // Requests are dropped without notifying either player.
        pending.clear();
    }

    /** Tick hook: expire requests on a timer instead of waiting for a command to come by. */
    public void sweep(MinecraftServer server) {
        // Skips reading config and iterating on ticks when nothing is pending.
        if (pending.isEmpty()) {
            return;
        }
        purgeExpired(economyService.getConfig(), server);
    }

    private void purgeExpired(EconomyConfig config, MinecraftServer server) {
        Iterator<Map.Entry<String, PaymentRequest>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            PaymentRequest request = it.next().getValue();
            if (!isExpired(request, config)) {
                continue;
            }

            // The entry is removed before notifying. With no server, expired requests are dropped
            // without messages.
            it.remove();
            if (server == null) {
                continue;
            }

            // notify both sides that the request expired
            sendTo(server, request.requesterId(),
                    Component.literal("Your payment request to " + request.targetName()
                            + " for ").append(MoneyText.of(economyService, request.amount()))
                            .append(Component.literal(" expired.")));
            sendTo(server, request.targetId(),
                    Component.literal(request.requesterName() + "'s payment request for ")
                            .append(MoneyText.of(economyService, request.amount()))
                            .append(Component.literal(" expired.")));
        }
    }

    private static boolean isExpired(PaymentRequest request, EconomyConfig config) {
        // The timeout is read at check time, so a config change applies to requests already
        // pending. Expiry is strict: with a timeout of 60, a request made at time t is still live
        // at exactly t+60s and expires just after.
        return Instant.now().isAfter(request.createdAt().plusSeconds(config.getRequestTimeoutSeconds()));
    }

    private void sendRequestPrompt(ServerPlayer target, PaymentRequest request, int timeoutSeconds) {
        target.sendSystemMessage(Component.empty()
                .append(Component.literal(request.requesterName()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" is requesting ").withStyle(ChatFormatting.WHITE))
                .append(MoneyText.of(economyService, request.amount()).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" from you.").withStyle(ChatFormatting.WHITE)));

        if (request.hasReason()) {
            target.sendSystemMessage(Component.literal("Reason: ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(request.reason()).withStyle(ChatFormatting.WHITE)));
        }

        target.sendSystemMessage(Component.empty()
                .append(button("Accept", ChatFormatting.GREEN, "/request accept " + request.id(),
                        Component.literal("Pay ").append(MoneyText.of(economyService, request.amount()))
                                .append(Component.literal(" to " + request.requesterName()))))
                .append(Component.literal(" "))
                .append(button("Deny", ChatFormatting.RED, "/request deny " + request.id(),
                        Component.literal("Decline this request")))
                .append(Component.literal(" expires in " + DurationText.of(timeoutSeconds))
                        .withStyle(ChatFormatting.DARK_GRAY)));
    }

    private static MutableComponent button(String label, ChatFormatting color, String command, Component hover) {
        // The click and hover events are added on top of the colour and bold style.
        return Component.literal("[" + label + "]")
                .withStyle(color, ChatFormatting.BOLD)
                .withStyle(style -> style.withClickEvent(ChatCompat.runCommand(command))
                        .withHoverEvent(ChatCompat.showText(hover)));
    }

    private static void sendTo(MinecraftServer server, UUID playerId, Component message) {
        if (server == null) {
            return;
        }
        // Null here means the player is not online; the message is simply not sent.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(message);
        }
    }

    /** Player reason is freeform text: strip control and formatting characters so it can't spoof or restyle. */
    private static String sanitizeReason(String raw) {
        if (raw == null) {
            return null;
        }

        StringBuilder cleaned = new StringBuilder(Math.min(raw.length(), MAX_REASON_LENGTH));
        // Stripped characters do not count toward the limit. The loop stops once 64 characters are
        // kept, so a 100-character reason keeps only its first 64 allowed characters.
        for (int i = 0; i < raw.length() && cleaned.length() < MAX_REASON_LENGTH; i++) {
            char character = raw.charAt(i);
            if (isStripped(character)) {
                continue;
            }
            cleaned.append(character);
        }

        // Trimming happens after truncation, so the result can be shorter than 64. A reason left
        // empty after stripping and trimming becomes null.
        String reason = cleaned.toString().trim();
        return reason.isEmpty() ? null : reason;
    }

    /** Chars dropped from a request reason: the format code, other control chars, DEL, and the zero-width/bidi ones. */
    private static boolean isStripped(char character) {
        return character == '§'                         // chat formatting code
                || character < ' '                      // control characters incl. newline
                || character == 0x7F                    // DEL
                || character == 0x200B                  // zero-width space
                || (character >= 0x200E && character <= 0x200F)   // LRM / RLM
                || (character >= 0x202A && character <= 0x202E)   // directional overrides
                || (character >= 0x2066 && character <= 0x2069);  // directional isolates
    }
}
