/*
 * Holds one instance of each economy, shop, market, order, NPC, claim, daily reward, payment
 * request, dashboard and addon service in static fields, filled by init and read through static
 * getters by the rest of the mod. init clears the ready flag, builds the services in dependency
 * order, and sets the flag only if the whole build returns without throwing. A failure is printed
 * with its stack trace and leaves the flag false. Services built before the failure stay in their
 * fields, and later fields keep what they held before, which is null on a first start. Callers
 * such as the claim tick check isInitialized before using a getter.
 */
package com.elrezo.economy;

import com.elrezo.economy.api.AddonRegistry;
import com.elrezo.economy.claim.ClaimService;
import com.elrezo.economy.daily.DailyRewardService;
import com.elrezo.economy.dashboard.DashboardService;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketService;
import com.elrezo.economy.npc.NpcService;
import com.elrezo.economy.npc.NpcSpawnTracker;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderService;
import com.elrezo.economy.request.PaymentRequestService;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopPriceService;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.shop.ShopTransactionService;

import java.nio.file.Path;

/**
 * Static hub that builds every service once at mod construction and hands them out. After a failed
 * start isInitialized() stays false.
 */
public final class MiguelEconomy {
    /**
     * Cleared at the start of every init, so a later init that fails reports not ready even though
     * fields from the partial build or an earlier start still hold services.
     */
    private static boolean initialized;
    private static EconomyService economyService;
    private static ShopService shopService;
    private static ShopPriceService shopPriceService;
    private static ShopTransactionService shopTransactionService;
    private static ShopActionHandler shopActionHandler;
    private static MarketService marketService;
    private static MarketActionHandler marketActionHandler;
    private static OrderService orderService;
    private static OrderActionHandler orderActionHandler;
    private static NpcService npcService;
    private static NpcSpawnTracker npcSpawnTracker;
    private static ClaimService claimService;
    private static DailyRewardService dailyRewardService;
    private static PaymentRequestService paymentRequestService;
    private static DashboardService dashboardService;
    private static AddonRegistry addonRegistry;

    /**
     * Private so the class is only used through its static members.
     */
    private MiguelEconomy() {
    }

    /**
     * Synchronized so two init calls cannot interleave their builds; platform is only used in the
     * start message.
     */
    public static synchronized void init(Path configDir, String platform) {
        initialized = false;
        try {
            build(configDir);
            // Reached only when build returned normally, so every field was assigned in this call.
            initialized = true;
            System.err.println("[MiguelEconomy] Started on " + platform + ", config in " + configDir);
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Failed to start; economy data is not loaded or saved until this is fixed: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Order matters: each service gets the ones built before it. The dashboard service is built
     * first because it cannot fail and the server tick drives it even after a failed start.
     */
    private static void build(Path configDir) throws Exception {
        dashboardService = new DashboardService(configDir);
        economyService = new EconomyService(configDir);
        shopService = new ShopService(configDir);
        shopPriceService = new ShopPriceService(configDir, economyService);
        shopTransactionService = new ShopTransactionService(shopService, shopPriceService, economyService);
        shopActionHandler = new ShopActionHandler(shopService, shopPriceService, economyService, shopTransactionService);
        marketService = new MarketService(configDir);
        marketActionHandler = new MarketActionHandler(marketService, economyService);
        // Order, NPC and spawn tracker services are created empty and then given the config
        // directory through initialize, so both steps must stay together.
        orderService = new OrderService();
        orderService.initialize(configDir);
        orderActionHandler = new OrderActionHandler(orderService, economyService);
        npcService = new NpcService();
        npcService.initialize(configDir);
        npcSpawnTracker = new NpcSpawnTracker();
        // Needs npcService already initialized, so it must come after the NPC service lines.
        npcSpawnTracker.initialize(configDir, npcService);
        claimService = new ClaimService(configDir, economyService);
        dailyRewardService = new DailyRewardService(configDir, economyService);
        paymentRequestService = new PaymentRequestService(economyService);
        // Built last, so a failure anywhere earlier in build means no addons are discovered or
        // configured.
        addonRegistry = new AddonRegistry(configDir);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static EconomyService getEconomyService() {
        return economyService;
    }

    public static ShopService getShopService() {
        return shopService;
    }

    public static ShopPriceService getShopPriceService() {
        return shopPriceService;
    }

    public static ShopTransactionService getShopTransactionService() {
        return shopTransactionService;
    }

    public static ShopActionHandler getShopActionHandler() {
        return shopActionHandler;
    }

    public static MarketService getMarketService() {
        return marketService;
    }

    public static MarketActionHandler getMarketActionHandler() {
        return marketActionHandler;
    }

    public static OrderService getOrderService() {
        return orderService;
    }

    public static OrderActionHandler getOrderActionHandler() {
        return orderActionHandler;
    }

    public static NpcService getNpcService() {
        return npcService;
    }

    public static NpcSpawnTracker getNpcSpawnTracker() {
        return npcSpawnTracker;
    }

    public static ClaimService getClaimService() {
        return claimService;
    }

    public static DailyRewardService getDailyRewardService() {
        return dailyRewardService;
    }

    public static PaymentRequestService getPaymentRequestService() {
        return paymentRequestService;
    }

    public static DashboardService getDashboardService() {
        return dashboardService;
    }

    public static AddonRegistry getAddonRegistry() {
        return addonRegistry;
    }
}
