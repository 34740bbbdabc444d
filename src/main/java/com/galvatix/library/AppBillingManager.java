/*
 * Connects Google Play in-app billing, through GoogleBillingUtil and VerifyPurchaseUtil, to a
 * Unity game object, and reports each outcome to that object as a small JSON string via
 * UnityPlayer.UnitySendMessage. The game must call init, setBillingHandler and unitySetupBilling
 * in that order. Setup registers this single instance as the listener for the billing and
 * verification callbacks. Purchase, query and restore requests reach the billing library only
 * after onSetupSuccess has set the setup flag. Consumable (unmanaged) purchases are stored as
 * "orderId|sku" in a SharedPreferences string set, then consumed, and verified once the consume
 * succeeds. Other registered SKUs are reported and verified straight away, while _needRestoreGoods
 * decides the freeRestore flag sent to Unity.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppBillingManager implements GoogleBillingUtil.OnStartSetupFinishedListener,
        GoogleBillingUtil.OnQueryFinishedListener,
        GoogleBillingUtil.OnPurchaseFinishedListener,
        GoogleBillingUtil.OnConsumeFinishedListener,
        GoogleBillingUtil.OnQueryUnConsumeOrderListener,
        VerifyPurchaseUtil.OnVerifyPurchaseListener,
        GoogleBillingUtil.OnQueryHistoryQurchaseListener,
        GoogleBillingUtil.OnQueryPurchasesAsyncListener {
    /**
     * Shared instance, created lazily by Instance().
     */
    private static AppBillingManager _Instance;
    private static final int _MANAGED = 0; // 0 = MANAGED,  1 for UNMANAGED, 2 for SUBS
    /**
     * _UNMANAGED is the only type value the code compares against; such SKUs are consumed before
     * they are reported, and every other type takes the direct report-and-verify path.
     */
    private static final int _UNMANAGED = 1;
    private static final int _SUBS = 2;
    /**
     * SharedPreferences key of the string set of "orderId|sku" entries for consumables that were
     * bought but not yet cleared by notifySkuFinished.
     */
    private static final String _KEYIAP = "KEY_UNFINISHED_IAP";

    private Activity _activity;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call; set by
     * setBillingHandler.
     */
    private String _U3DObjectName;
    /**
     * Set by onSetupSuccess and cleared by onSetupFail or onSetupError; purchaseInApp,
     * queryPurchase and restorePurchase check it before using the billing helper.
     */
    private boolean _IsBillingSetuped;
    /**
     * Filled by unitySetupBilling and appended on each call, so repeated setup keeps duplicates
     * and getCDGameSku returns the first match.
     */
    private List<GalvaTixSku> _skusList = new ArrayList<>();
    private JSONArray _skuDetails = null;
    private GoogleBillingUtil _googleBillingUtil = null;
    private VerifyPurchaseUtil _verifyPurchaseUtil = null;
    private SharedPreferences _preferences;

    /**
     * Consumable purchases waiting for a consume result; onConsumeSuccess sends each to
     * verification and then empties the list.
     */
    private List<VerifyOrder> _orders = new ArrayList<>();
    /**
     * Purchases whose consume is pending; onConsumeSuccess reports them to Unity together as a
     * comma-separated "orderId|sku" list.
     */
    private List<Purchase> _restorePurchasedGoods = new ArrayList<>();

    /**
     * Names of the Unity methods invoked on the handler object.
     */
    private static String _IapPurchaseSuccess = "_OnIapPurchaseSuccess";
    private static String _IapPurchaseFailed = "_OnIapPurchaseFail";
    private static String _IapVerifySuccess = "_OnVerifySuccess";
    private static String _IapVerifyFailed = "_OnVerifyFailed";
    private static String _IapQueryResult = "_OnIapQueryResult";

    /**
     * True while the current purchase query is a restore; it makes onConsumeSuccess send
     * freeRestore "yes" and makes notifySkuFinished pass status 2 instead of 1.
     */
    private boolean _needRestoreGoods = false;

    /**
     * Pairs a purchase with its response code so verification can run after the consume finishes.
     */
    class VerifyOrder {
        public int responseCode;
        public Purchase purchase;
    }

    class GalvaTixSku {
        public String mSku;
        public int mType; // 0 = MANAGED,  1 for UNMANAGED
        public GalvaTixSku(String sku, int type) {
            mSku = sku; mType = type;
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static AppBillingManager Instance() {
        if (_Instance == null){
            synchronized (AppBillingManager.class) {
                if(_Instance == null) {
                    _Instance = new AppBillingManager();
                }
            }
        }
        return _Instance;
    }

    /**
     * Must run before unitySetupBilling, because setup reads preferences and builds the billing
     * helpers from this activity.
     */
    public void init(Activity activity) {
        _activity = activity;
    }

    public void setBillingHandler(String handler) {
        _U3DObjectName = handler;
    }

    /**
     * Parses a JSON array such as [{"sku":"coins_100","type":1}], records each SKU with its type
     * and sets up billing with the SKU names. A parse error, such as a missing "type", is printed
     * and skips setup, but any entries read before the error stay in _skusList.
     */
    public void unitySetupBilling(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<String> skuStrings = new ArrayList<>();

            for (int index = 0; index < array.length(); index ++){
                JSONObject skuObject = array.getJSONObject(index);
                String sku = skuObject.getString("sku");
                int type = skuObject.getInt("type");

                skuStrings.add(sku);
                GalvaTixSku cdSku = new GalvaTixSku(sku, type);
                _skusList.add(cdSku);
            }

            setup(skuStrings.toArray(new String[skuStrings.size()]));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves restore mode, so this purchase is reported with an empty freeRestore flag. Before
     * setup it reports failure code -1 instead.
     */
    public void purchaseInApp(String sku){
        if(_IsBillingSetuped) {
            _needRestoreGoods = false;
            _googleBillingUtil.purchaseInApp(_activity, sku);
        } else {
            handlePurchaseFail(-1);
        }
    }

    /**
     * Results arrive in onQuerySuccess, onQueryFail or onQueryError; before setup, Unity gets an
     * empty query result at once.
     */
    public void queryPurchase() {
        if(_IsBillingSetuped) {
            _googleBillingUtil.queryInventoryInApp();
        } else {
            callUnity3D(_IapQueryResult, "");
        }
    }

    /**
     * Called by the game after it grants an item. If the pending set holds the given string, the
     * entry is removed and true is returned without touching billing status. Otherwise the billing
     * helper gets status 2 in restore mode, which then ends, or status 1, and false is returned.
     * Before setup has loaded preferences it returns false and does nothing else.
     */
    public boolean notifySkuFinished( final String sku) {
        if(_preferences == null ) {
            return false;
        }

        Set<String> set = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        set = new HashSet<>(set);
        if(set.size() > 0 ) {
            if(set.contains(sku))   {
                set.remove(sku);

                SharedPreferences.Editor editor = _preferences.edit();
                editor.putStringSet(_KEYIAP, set);
                // commit writes synchronously, so the removal is stored before the method returns.
                editor.commit();

                return true;
            }
        }

        if(_needRestoreGoods){
            _googleBillingUtil.updateStatus(sku, 2);
            _needRestoreGoods = false;
        } else {
            _googleBillingUtil.updateStatus(sku, 1);
        }

        return false;
    }

    /**
     * Enters restore mode and queries owned in-app purchases; the answer arrives in
     * onQueryPurchasesAsyncCallback.
     */
    public void restorePurchase(){

        if(_IsBillingSetuped) {
            _needRestoreGoods = true;
            handleUnConsumePurchase();
        } else {
            _needRestoreGoods = false;
            handlePurchaseFail(-1);
        }
    }

    /**
     * Builds the verification and billing helpers with this object as the listener for every
     * callback; whether setup worked arrives later via onSetupSuccess, onSetupFail or
     * onSetupError.
     */
    private void setup(String[] sku) {
        _preferences = _activity.getPreferences(Context.MODE_PRIVATE);
        _verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(600)
                .setOnVerifyPurchaseListener(this)
                .build(_activity);

        // Auto-consume is off, so purchases are consumed only by the explicit consumeAsync calls
        // in this class.
        _googleBillingUtil = GoogleBillingUtil.getInstance()
                .setAutoConsumeAsync(false)
                .setInAppSKUS(sku)
                .setOnStartSetupFinishedListener(this)
                .setOnQueryFinishedListener(this)
                .setOnQueryUnConsumeOrderListener(this)
                .setOnPurchaseFinishedListener(this)
                .setOnConsumeFinishedListener(this)
                .setOnQueryHistoryQurchaseListener(this)
                .setOnQueryPurchasesAsyncListener(this)
                .build(_activity);

        // Billing debug output follows the app's debuggable flag.
        _googleBillingUtil.setDebugAble(isDebug());
    }

    private boolean isDebug() {
        return (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Reports success with freeRestore "yes" when the pending set contains exactly the given
     * string; returns false before setup or when no entry matches.
     */
    private boolean checkSkuPurchased(String sku) {
        if(_preferences == null ) {
            return false;
        }

        Set<String> set = _preferences.getStringSet(_KEYIAP, new HashSet<String>());

        if(set.size() > 0 ) {
            for( String key: set ) {
                if(key.equals(sku)) {
                    callUnity3D(_IapPurchaseSuccess, sku, "yes");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Always leaves restore mode first. Returns false without messaging Unity before setup.
     * Otherwise it sends all pending entries as one comma-joined message with freeRestore "yes",
     * for example {"A1|gems","B2|coins"} becomes "A1|gems,B2|coins" in the set's iteration order.
     * With nothing pending it reports failure code "0".
     */
    private boolean checkAllUnfinishedIAP() {
        _needRestoreGoods = false;

        if(_preferences == null ) {
            return false;
        }

        Set<String> set = _preferences.getStringSet(_KEYIAP, new HashSet<String>());

        if(set.size() > 0 ) {
            StringBuilder builder = new StringBuilder();
            for( String key: set ) {
                builder.append(key).append(",");
            }

            String skusString = null;
            if(builder.length() > 0 ) {
                // Drops the trailing comma.
                skusString = builder.substring(0, builder.length() - 1);
            }

            if(skusString != null && skusString.length() > 0) {
                callUnity3D(_IapPurchaseSuccess, skusString, "yes");
            }

            return true;
        }

        callUnity3D(_IapPurchaseFailed, "0");

        return false;
    }

    /**
     * ITEM_ALREADY_OWNED turns a failed purchase into a restore, so the owned item can be consumed
     * and reported. Every other code goes to Unity as the failure message, including -1 before
     * setup and 100 or 101 for cancel or error.
     */
    private void handlePurchaseFail(int code) {
        if(code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            _needRestoreGoods = true;
            handleUnConsumePurchase();
        } else {
            callUnity3D(_IapPurchaseFailed, "" + code);
        }
    }

    /**
     * Emptied first, so only purchases found by this query are reported after their consume.
     */
    private void handleUnConsumePurchase() {
        _restorePurchasedGoods.clear();
        _googleBillingUtil.queryPurchasesInApp();
    }

    /**
     * Linear search by SKU name; returns null for SKUs not registered by unitySetupBilling, and
     * callers skip those.
     */
    private GalvaTixSku getCDGameSku(String sku) {
        for(GalvaTixSku s : _skusList) {
            if(s.mSku.equals(sku)){
                return s;
            }
        }

        return null;
    }

    /**
     * Each overload wraps its payload in a JSON object with a "type" field and sends it to the
     * handler object; errors from building or sending are printed and swallowed.
     */
    private void callUnity3D(String func, String msg){
        callUnity3D(func, msg, "");
    }

    private void callUnity3D(String func){
        try {
            JSONObject result = new JSONObject();
            result.put("type", "void");

            UnityPlayer.UnitySendMessage(_U3DObjectName, func, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callUnity3D(String func, JSONObject msg){
        try {
            JSONObject result = new JSONObject();
            result.put("type", "json");
            result.put("data", msg);

            UnityPlayer.UnitySendMessage(_U3DObjectName, func, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arrays go under "msg" with type "message", the same shape used for strings.
     */
    private void callUnity3D(String func, JSONArray msg){
        try {
            JSONObject result = new JSONObject();
            result.put("type", "message");
            result.put("msg", msg);

            UnityPlayer.UnitySendMessage(_U3DObjectName, func, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every string reply ends here; freeRestore is "yes" for restored items and "" otherwise.
     */
    private void callUnity3D(String func, String msg, String freeRestore){
        try {
            JSONObject result = new JSONObject();
            result.put("type", "message");
            result.put("msg", msg);
            result.put("freeRestore", freeRestore);

            UnityPlayer.UnitySendMessage(_U3DObjectName, func, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any consume success sends every queued order to verification, not only the one matching the
     * token. Then, if the token is non-null and restore purchases are pending, one success message
     * lists each purchase's "orderId|sku" pairs; for example order "A1" with SKUs "gems" and
     * "coins" gives "A1|gems,A1|coins".
     */
    @Override
    public void onConsumeSuccess(String token) {
        for (VerifyOrder order : _orders) {
            _verifyPurchaseUtil.verifyPurchase(order.responseCode, order.purchase);
        }
        _orders.clear();

        if(token != null && !_restorePurchasedGoods.isEmpty()) {
            String freeRestore = _needRestoreGoods ? "yes" : "";

            StringBuilder build = new StringBuilder();
            for (Purchase purchase : _restorePurchasedGoods ) {
                for (String sku : purchase.getSkus()) {
                    build.append(purchase.getOrderId() + "|" + sku);
                    build.append(",");
                }
            }

            if(build.length() > 0) {
                String result = build.substring(0, build.length() - 1);
                callUnity3D(_IapPurchaseSuccess, result, freeRestore);
            }

            _restorePurchasedGoods.clear();
        }
    }

    /**
     * A repeated consume is ignored.
     */
    @Override
    public void onRepeatConsume(String token) {

    }

    /**
     * A consume failure is reported as a purchase failure carrying the response code.
     */
    @Override
    public void onConsumeFail(int responseCode, String purchaseToken) {
        callUnity3D(_IapPurchaseFailed, "" + responseCode);
    }

    /**
     * Processes each SKU in the completed purchase and skips SKUs that are not registered.
     * Consumables are queued for verification, recorded as pending and consumed, and their success
     * report comes from onConsumeSuccess. Other types are reported and verified at once.
     */
    @Override
    public void onPurchaseCompleted(int responseCode, Purchase purchase) {

        for (String sku: purchase.getSkus()) {

            GalvaTixSku cdSku = getCDGameSku(sku);

            if(cdSku != null) {

                if(cdSku.mType == _UNMANAGED) {
                    VerifyOrder order = new VerifyOrder();
                    order.responseCode = responseCode;
                    order.purchase = purchase;

                    _orders.add(order);

                    // Cleared before the consume and refilled with this purchase, so the matching
                    // onConsumeSuccess reports this purchase only.
                    _restorePurchasedGoods.clear();
                    _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                    _restorePurchasedGoods.add(purchase);

                    if(_preferences!= null) {
                        Set<String> set = _preferences.getStringSet(_KEYIAP, new HashSet<String>());
                        set = new HashSet<>(set);
                        // The stored "orderId|sku" string is exactly what the game must pass to
                        // notifySkuFinished to clear the entry.
                        set.add(purchase.getOrderId() + "|" + sku);

                        SharedPreferences.Editor editor = _preferences.edit();
                        editor.putStringSet(_KEYIAP, set);
                        editor.commit();
                    }

                    continue;
                }

                // The two-argument overload sends an empty freeRestore flag.
                callUnity3D(_IapPurchaseSuccess, purchase.getOrderId() + "|" +sku);
                _verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
            }
        }
    }

    @Override
    public void onPurchaseCanceled() {
        // A cancellation is reported as code 100.
        handlePurchaseFail(100);
    }

    @Override
    public void onPurchaseFailed(int errorCode) {
        // The raw code is passed on, so ITEM_ALREADY_OWNED starts a restore.
        handlePurchaseFail(errorCode);
    }

    @Override
    public void onPurchaseError(String message) {
        // A purchase error is reported as code 101.
        handlePurchaseFail(101);
    }

    /**
     * Each SkuDetails' original JSON is parsed, and entries that fail to parse are dropped. A null
     * or empty list returns without any message to Unity.
     */
    @Override
    public void onQuerySuccess(String msg, List<SkuDetails> details) {
        Log.i("IAP", "MSG " + msg);
        if (details == null || details.size() == 0) {
            return;
        }

        JSONArray array = new JSONArray();
        for (SkuDetails detail : details) {
            JSONObject root;
            String original = detail.getOriginalJson();

            try {
                root = new JSONObject(original);
            } catch (Exception e) {
                continue;
            }

            array.put(root);
        }

        _skuDetails = array;
        callUnity3D(_IapQueryResult, array);
    }

    @Override
    public void onQueryFail(int responseCode, String message, List<SkuDetails> details) {
        // Failure sends the same empty query result as calling before setup.
        callUnity3D(_IapQueryResult, "");
    }

    @Override
    public void onQueryError() {
        callUnity3D(_IapQueryResult, "");
    }

    // 用来恢复非消耗型的物品列表
    @Override
    public void onQueryPurchasesAsyncCallback(String message, final List<Purchase> list) {

        // For each owned purchase of a registered SKU, consumables are queued and consumed, with
        // the report coming later from onConsumeSuccess, while other types are reported at once
        // with freeRestore "yes". When nothing is owned, it falls back to checkAllUnfinishedIAP.
        if( list != null && !list.isEmpty() ) {
            for (Purchase purchase : list) {
                for (String sku : purchase.getSkus()) {

                    GalvaTixSku cdSku = getCDGameSku(sku);

                    if(cdSku != null ) {

                        if(cdSku.mType == _UNMANAGED) {
                            _restorePurchasedGoods.add(purchase);
                            _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                        } else {
                            // 非消耗经恢复直接回调
                            callUnity3D(_IapPurchaseSuccess, purchase.getOrderId() + "|" + sku, "yes");
                        }
                    }
                }
            }
        } else {
            checkAllUnfinishedIAP();
        }
    }

    @Override
    public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> list) {
        if( list == null || list.isEmpty() ) {
            return;
        }

        StringBuilder build = new StringBuilder();

        // Each registered consumable found here is consumed by its purchase token.
        for( GooglePurchase purchase : list ) {
            GalvaTixSku cdSku = getCDGameSku(purchase.getProductId());

            if(cdSku != null ) {

                if(cdSku.mType == _UNMANAGED) {
                    _googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                } else {
                    build.append(cdSku.mSku);
                    build.append(",");
                }
            }
        }

    }

    @Override
    public void onQueryUnConsumeFail(int responseCode, String message) {
        // Reported as a purchase failure with the response code.
        callUnity3D(_IapPurchaseFailed, "" + responseCode);
    }

    @Override
    public void onSetupSuccess() {
        _IsBillingSetuped = true;
    }

    @Override
    public void onSetupFail(int code) {
        _IsBillingSetuped = false;
    }

    @Override
    public void onSetupError() {
        _IsBillingSetuped = false;
    }

    /**
     * Both outcomes send "orderId|productId|purchaseType"; any state other than 0, 1 or 2 sends
     * nothing.
     */
    @Override
    public void onVerifyFinish(GooglePurchase purchase) {
        if (purchase.getPurchaseState() == 0) { // 验证成功
            String ret = purchase.getOrderId() + "|" +
                    purchase.getProductId() + "|" +
                    purchase.getPurchaseType();
            callUnity3D(_IapVerifySuccess, ret);
        } else if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2) { //  验证失败
            String ret = purchase.getOrderId() + "|" +
                    purchase.getProductId() + "|" +
                    purchase.getPurchaseType();
            callUnity3D(_IapVerifyFailed, ret);
        }
    }

    @Override
    public void onVerifyError(int code, GooglePurchase purchase) {
        // A verification error is reported as a failure with the same payload; the error code is
        // not forwarded.
        String ret = purchase.getOrderId() + "|" +
                purchase.getProductId() + "|" +
                purchase.getPurchaseType();
        callUnity3D(_IapVerifyFailed, ret);
    }

    /**
     * Purchase history and pending purchases are ignored.
     */
    @Override
    public void onPurchaseHistoryResponse(String message, int responseCode, List<Purchase> list) {

    }

    @Override
    public void onPurchasePending(int responseCode, Purchase purchase) {

    }
}
