// Stand-in for the purchase SDK's GooglePurchase: a purchase as verification reports it.
package com.yifants.sdk.purchase;

public class GooglePurchase {
    private final String orderId;
    private final String productId;
    private final String purchaseType;
    private final String purchaseToken;
    private final int purchaseState;

    public GooglePurchase(String orderId, String productId, String purchaseType, String purchaseToken,
                          int purchaseState) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseType = purchaseType;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** 0 verified, 1 or 2 not. */
    public int getPurchaseState() {
        return purchaseState;
    }
}
