// Stand-in for the purchase SDK's VerifyPurchaseUtil (no verification server here): the store behind
// GoogleBillingUtil gives each purchase's state. The answer is posted to the main looper.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

public class VerifyPurchaseUtil {
    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);

        void onVerifyError(int code, GooglePurchase purchase);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnVerifyPurchaseListener listener;

    public static VerifyPurchaseUtil getInstance() {
        return new VerifyPurchaseUtil();
    }

    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) {
        return this; // the stand-in answers at once
    }

    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyPurchaseUtil build(Activity activity) {
        return this;
    }

    public void verifyPurchase(int responseCode, Purchase purchase) {
        GooglePurchase result = new GooglePurchase(purchase.getOrderId(), purchase.getSkus().get(0), "inapp",
                purchase.getPurchaseToken(), GoogleBillingUtil.store.verify(purchase));
        main.post(() -> listener.onVerifyFinish(result));
    }
}
