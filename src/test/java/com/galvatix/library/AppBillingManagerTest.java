/*
 * Drives AppBillingManager through setup, SKU query, purchase, verification, consumption and
 * restore. GoogleBillingUtil answers through tasks posted to the main looper, and every message to
 * the game is recorded in UnityPlayer.messages. The default store behind GoogleBillingUtil pays
 * for nothing, while PaidStore makes purchases succeed and records what is owned. Because that
 * store field is static, the @After step puts the default back. Every test calls setup() before
 * buying, querying or restoring, except the one that checks what happens without it.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBillingManagerTest {
    /**
     * remove_ads is sent with type 0 and coins_100 with type 1; the tests treat coins_100 as the
     * consumable that is consumed and kept unfinished.
     */
    private static final String SKUS = "[{\"sku\":\"remove_ads\",\"type\":0},{\"sku\":\"coins_100\",\"type\":1}]";

    /** A store where every purchase is paid: test code alone puts it behind the billing stand-in. */
    static class PaidStore extends GoogleBillingUtil.Store {
        /**
         * Purchases not consumed yet: buy adds to this list and consume removes by token, so tests
         * can check what is still held.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * What verify answers for every purchase; the tests expect 0 to give _OnVerifySuccess and
         * 1 to give _OnVerifyFailed.
         */
        int verifiedState = 0;
        private int orders;

        @Override
        public Purchase buy(String sku) {
            try {
                // Order numbers count from 1 for each store, giving order ids GPA.1, GPA.2 and
                // tokens token1, token2, which the expected messages spell out.
                int order = ++orders;
                Purchase purchase = new Purchase("{\"orderId\":\"GPA." + order + "\",\"productId\":\"" + sku
                        + "\",\"purchaseToken\":\"token" + order + "\",\"purchaseState\":1}", "signature");
                owned.add(purchase);
                return purchase;
            } catch (Exception e) {
                // Purchase's constructor declares the checked JSONException, so it is wrapped here
                // to keep buy's signature.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<Purchase> owned() {
            // Returns a copy, so a list already handed out does not change when consume later
            // removes from owned.
            return new ArrayList<>(owned);
        }

        @Override
        public void consume(String purchaseToken) {
            // Removes every purchase with this token; an unknown token changes nothing.
            owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        }

        @Override
        public int verify(Purchase purchase) {
            return verifiedState;
        }
    }

    private AppBillingManager billing;

    @Before
    public void launch() throws Exception {
        billing = AppBillingManager.Instance();
        billing.init(Game.launch());
        billing.setBillingHandler("Shop");
    }

    @After
    public void unpaid() {
        // A PaidStore left in the static field would make purchases in later tests succeed.
        GoogleBillingUtil.store = new GoogleBillingUtil.Store();
    }

    private void setup() {
        billing.unitySetupBilling(SKUS);
        // Setup success is posted, so the looper must run before the calls that follow in each
        // test.
        Game.frames();
    }

    /**
     * Builds the payload, for example message("-1", "") gives
     * {"type":"message","msg":"-1","freeRestore":""}.
     */
    private static String message(String msg, String freeRestore) {
        return "{\"type\":\"message\",\"msg\":\"" + msg + "\",\"freeRestore\":\"" + freeRestore + "\"}";
    }

    @Test
    public void beforeSetupNothingIsBoughtQueriedOrRestored() {
        // With invalid JSON, the purchase and the restore are expected to fail with -1 and the
        // query to answer an empty msg, all sent without the looper running again.
        billing.unitySetupBilling("not json");
        Game.frames();
        billing.purchaseInApp("remove_ads");
        billing.restorePurchase();
        billing.queryPurchase();

        assertEquals(Arrays.asList("Shop._OnIapPurchaseFail(" + message("-1", "") + ")",
                "Shop._OnIapPurchaseFail(" + message("-1", "") + ")",
                "Shop._OnIapQueryResult(" + message("", "") + ")"), UnityPlayer.messages);
    }

    @Test
    public void setupThenQueryAnswersTheSkuDetails() {
        setup();
        billing.queryPurchase();
        Game.frames();

        // Both SKUs come back as inapp details whatever their type, in the order the setup list
        // gave them.
        assertEquals(Collections.singletonList("Shop._OnIapQueryResult({\"type\":\"message\",\"msg\":["
                + "{\"productId\":\"remove_ads\",\"type\":\"inapp\"},{\"productId\":\"coins_100\",\"type\":\"inapp\"}]})"),
                Game.sent("_OnIapQueryResult"));
    }

    @Test
    public void theUnpaidStoreCancelsAPurchaseAndRestoresNothing() {
        setup();
        billing.purchaseInApp("remove_ads");
        Game.frames();
        billing.restorePurchase();
        Game.frames();

        // Expected codes: 100 for the cancelled purchase, and 0 for a restore that found nothing
        // owned.
        assertEquals(Arrays.asList("Shop._OnIapPurchaseFail(" + message("100", "") + ")",
                "Shop._OnIapPurchaseFail(" + message("0", "") + ")"), UnityPlayer.messages);
    }

    @Test
    public void aPaidPurchaseSucceedsAndIsVerified() {
        GoogleBillingUtil.store = new PaidStore();
        setup();
        billing.purchaseInApp("remove_ads");
        Game.frames();

        // The success message holds orderId|sku, and the verify message adds the product type.
        assertEquals(Arrays.asList("Shop._OnIapPurchaseSuccess(" + message("GPA.1|remove_ads", "") + ")",
                "Shop._OnVerifySuccess(" + message("GPA.1|remove_ads|inapp", "") + ")"), UnityPlayer.messages);
    }

    @Test
    public void aConsumableIsConsumedKeptUnfinishedUntilTheGameFinishesIt() {
        PaidStore store = new PaidStore();
        // verify answers 1, so verification is expected to fail.
        store.verifiedState = 1;
        GoogleBillingUtil.store = store;
        setup();
        billing.purchaseInApp("coins_100");
        Game.frames();

        // The consumable is consumed at purchase, yet the restore below is still expected to give
        // its order back with freeRestore yes, because the game has not finished it.
        assertTrue(store.owned.isEmpty());
        assertEquals(Arrays.asList("Shop._OnIapPurchaseSuccess(" + message("GPA.1|coins_100", "") + ")",
                "Shop._OnVerifyFailed(" + message("GPA.1|coins_100|inapp", "") + ")"), UnityPlayer.messages);

        UnityPlayer.messages.clear();
        billing.restorePurchase();
        Game.frames();
        assertEquals(Collections.singletonList("Shop._OnIapPurchaseSuccess(" + message("GPA.1|coins_100", "yes")
                + ")"), UnityPlayer.messages);

        // The same id is expected to answer true once and then false.
        assertTrue(billing.notifySkuFinished("GPA.1|coins_100"));
        assertFalse(billing.notifySkuFinished("GPA.1|coins_100"));

        // The next consumable verifies its own order only.
        UnityPlayer.messages.clear();
        billing.purchaseInApp("coins_100");
        Game.frames();
        // Only GPA.2 is reported, so the finished GPA.1 is not verified again.
        assertEquals(Arrays.asList("Shop._OnIapPurchaseSuccess(" + message("GPA.2|coins_100", "") + ")",
                "Shop._OnVerifyFailed(" + message("GPA.2|coins_100|inapp", "") + ")"), UnityPlayer.messages);
    }

    @Test
    public void restoreGivesOwnedGoodsBackConsumingConsumablesFirst() {
        PaidStore store = new PaidStore();
        store.buy("remove_ads");
        store.buy("coins_100");
        GoogleBillingUtil.store = store;
        setup();
        billing.restorePurchase();
        Game.frames();

        // After the restore only remove_ads (type 0) is still owned, because coins_100 was
        // consumed, yet both orders are given back in purchase order.
        assertTrue(store.owned.stream().allMatch(purchase -> purchase.getSkus().contains("remove_ads")));
        assertEquals(Arrays.asList("Shop._OnIapPurchaseSuccess(" + message("GPA.1|remove_ads", "yes") + ")",
                "Shop._OnIapPurchaseSuccess(" + message("GPA.2|coins_100", "yes") + ")"), UnityPlayer.messages);
    }
}
