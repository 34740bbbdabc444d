// Stand-in for the purchase SDK's GoogleBillingUtil (a billing service is not rebuilt here): setup
// succeeds and the store behind it answers unpaid. Every answer is posted to the main looper.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingUtil {
    /** The store behind the stand-in. Only test code puts another one here. */
    public static Store store = new Store();

    /** A store that sells nothing. */
    public static class Store {
        /** The completed purchase of sku, or null when it is not paid. */
        public Purchase buy(String sku) {
            return null;
        }

        /** The purchases not consumed yet. */
        public List<Purchase> owned() {
            return new ArrayList<>();
        }

        public void consume(String purchaseToken) {
        }

        /** The state verification gives the purchase: 0 verified, 1 not. */
        public int verify(Purchase purchase) {
            return 1;
        }
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int code);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(String msg, List<SkuDetails> details);

        void onQueryFail(int responseCode, String message, List<SkuDetails> details);

        void onQueryError();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);

        void onPurchasePending(int responseCode, Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseFailed(int errorCode);

        void onPurchaseError(String message);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String token);

        void onRepeatConsume(String token);

        void onConsumeFail(int responseCode, String purchaseToken);
    }

    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> list);

        void onQueryUnConsumeFail(int responseCode, String message);
    }

    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String message, int responseCode, List<Purchase> list);
    }

    public interface OnQueryPurchasesAsyncListener {
        void onQueryPurchasesAsyncCallback(String message, List<Purchase> list);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private String[] inAppSkus = new String[0];
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;
    private OnQueryPurchasesAsyncListener purchasesListener;

    public static GoogleBillingUtil getInstance() {
        return new GoogleBillingUtil();
    }

    public GoogleBillingUtil setAutoConsumeAsync(boolean autoConsume) {
        return this; // the stand-in consumes only when asked
    }

    public GoogleBillingUtil setInAppSKUS(String[] skus) {
        inAppSkus = skus;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        setupListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        queryListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener listener) {
        return this; // the stand-in has no query of unconsumed orders
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        purchaseListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener listener) {
        consumeListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener listener) {
        return this; // the stand-in has no purchase history
    }

    public GoogleBillingUtil setOnQueryPurchasesAsyncListener(OnQueryPurchasesAsyncListener listener) {
        purchasesListener = listener;
        return this;
    }

    public GoogleBillingUtil build(Activity activity) {
        // This stub reports setup as successful at once without connecting to Google Play, so
        // onSetupFail and onSetupError are never called.
        main.post(setupListener::onSetupSuccess);
        return this;
    }

    public void setDebugAble(boolean debugAble) {
        Log.i("GoogleBillingUtil", "debug " + debugAble);
    }

    public void queryInventoryInApp() {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : inAppSkus) {
                // The details carry only the product id and the inapp type, without the price and
                // title Google Play returns.
                details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\"}"));
            }
        } catch (Exception e) {
            main.post(queryListener::onQueryError);
            return;
        }
        main.post(() -> queryListener.onQuerySuccess("inapp", details));
    }

    public void purchaseInApp(Activity activity, String sku) {
        // No purchase screen is shown and the activity is ignored: the static store decides at
        // once, where Google Play waits for the user.
        Purchase purchase = store.buy(sku);
        if (purchase == null) {
            main.post(purchaseListener::onPurchaseCanceled);
        } else {
            main.post(() -> purchaseListener.onPurchaseCompleted(0, purchase));
        }
    }

    public void queryPurchasesInApp() {
        List<Purchase> owned = store.owned();
        main.post(() -> purchasesListener.onQueryPurchasesAsyncCallback("inapp", owned));
    }

    public void consumeAsync(String purchaseToken) {
        store.consume(purchaseToken);
        main.post(() -> consumeListener.onConsumeSuccess(purchaseToken));
    }

    public void updateStatus(String sku, int status) {
        Log.i("GoogleBillingUtil", "updateStatus " + sku + " " + status);
    }
}
