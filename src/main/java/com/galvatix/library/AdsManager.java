/*
 * Bridges AppLovin MAX rewarded video ads to a Unity game and reports ad revenue to Firebase
 * Analytics and Adjust. The game calls init and setAdsHandler on the shared instance; SDK
 * initialization then creates and loads one rewarded ad, and this object receives all of that ad's
 * load, display, reward and revenue callbacks. Ad lifecycle events are sent back to Unity as JSON
 * through UnitySendMessage. Small revenue amounts are summed in SharedPreferences until they reach
 * a threshold, then logged as one event.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AdsManager implements MaxRewardedAdListener, MaxAdRevenueListener{
    /**
     * Lazily created singleton shared by all Unity-side calls; Instance uses double-checked
     * locking so only one instance is built.
     */
    static private AdsManager _instance = null;

    private Activity _activity;
    private String _u3dObjectName;
    /**
     * _complete records whether the current showing granted a reward; _init becomes true only
     * after the AppLovin SDK finishes initializing.
     */
    private volatile boolean _complete, _init;

    private MaxRewardedAd _rewardedAd;
    /**
     * Count of consecutive load failures, used to grow the retry delay and reset to zero on a
     * successful load.
     */
    private int _retryAttempt;

    //Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    //Get Revenue
    private SharedPreferences taichiPref;
    /**
     * Editor kept for the life of the object so each revenue callback can stage and commit the
     * cached total.
     */
    private SharedPreferences.Editor taichiSharedPreferencesEditor;

    //call From U3D
    private String _currentPlatform;
    /**
     * Network name of the most recently loaded ad, or null until the first load succeeds.
     */
    public String getCurrentPlatform()
    {
        return _currentPlatform;
    }

    static public AdsManager Instance(){
        if(_instance == null){
            synchronized (AdsManager.class){
                if(_instance == null)
                    _instance = new AdsManager();
            }
        }
        return _instance;
    }

    /**
     * Must be called before any ad event, since callUnity3D sends every message to this Unity
     * object name.
     */
    public void setAdsHandler(String u3dObjectName){
        _u3dObjectName = u3dObjectName;
    }

    public void setHasUserConsent(boolean hasUserConsent)
    {
        AppLovinPrivacySettings.setHasUserConsent( hasUserConsent, _activity );
    }

    /**
     * Resets both state flags, then starts SDK initialization; the rewarded ad exists only after
     * the initialization callback runs.
     */
    public void init(Activity activity, Bundle bundle){

        _complete = false;
        _init = false;
        _activity = activity;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance( activity );
        //Get Revenue Cache
        taichiPref = activity.getApplicationContext().getSharedPreferences("TaichiTroasCache",Context.MODE_PRIVATE);
        taichiSharedPreferencesEditor=taichiPref.edit();

        AppLovinSdk.getInstance( activity ).setMediationProvider( "max" );
        // The consent state is only logged; in every branch initialization goes on to create the
        // ad.
        AppLovinSdk.initializeSdk( activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {

                if (configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES) {
                    // Consent dialog applies
                    Log.i("s", "APPLIES");

                } else if(configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY) {
                    // Consent dialog does not apply

                    Log.i("s", "DOES_NOT_APPLY");
                } else {
                    // Consent dialog state is unknown
                    Log.i("s", "OTHER");
                }
                // Set after createRewardedAd, so hasVideoAds never reads the ad before it exists.
                createRewardedAd();
                _init = true;
            }
        } );
    }

    public void AgreePrivacy(){
        AppLovinPrivacySettings.setHasUserConsent( true, _activity );
    }

    /**
     * When no ad is ready, Unity gets an immediate AdsCollapsed event with platform LoadFailed
     * instead of waiting for a callback.
     */
    public void showVideoAds()
    {
        if(hasVideoAds())
        {
            // Cleared before each showing so a reward from an earlier ad cannot hide a later one's
            // collapse.
            _complete = false;
            _rewardedAd.showAd();
        }
        else
        {
            Log.i("Max Ads", "Max Ads : Not ready, AdsCollapsed");
            callUnity3DAdsCallback("REWARDED","AdsCollapsed","LoadFailed");
        }
    }

    /**
     * Checking _init first avoids touching _rewardedAd before initialization has created it.
     */
    public boolean hasVideoAds(){

        if( !_init )
            return false;

        return _rewardedAd.isReady();
    }

    private void createRewardedAd()
    {
        _rewardedAd = MaxRewardedAd.getInstance( "YOUR_MAX_AD_UNIT_ID", _activity );
        _rewardedAd.setListener( this );
        _rewardedAd.setRevenueListener( this );
        _rewardedAd.loadAd();
    }

    /**
     * Builds the inner payload {adType, adEvent, adPlatform} and sends it to the Unity method
     * _OnHandleAdsResult.
     */
    private void callUnity3DAdsCallback(String type, String event,String mediation){

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adType",type);
            jsonObject.put("adEvent", event);
            jsonObject.put("adPlatform", mediation);
            callUnity3D("_OnHandleAdsResult", jsonObject);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the payload as {"type":"json","data":{...}}; JSON errors are printed and the message
     * is dropped.
     */
    private void callUnity3D(String func, JSONObject jsonObject){

        try{
            JSONObject unity = new JSONObject();
            unity.put("type","json");
            unity.put("data", jsonObject);
            UnityPlayer.UnitySendMessage(_u3dObjectName, func, unity.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad)
    {
        // Exposed to Unity through getCurrentPlatform.
        _currentPlatform = ad.getNetworkName();

        // Reset retry attempt
        _retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        // Rewarded ad failed to load.
        // Retry with exponentially higher delays up to a maximum delay of 64 seconds.

        _retryAttempt++;
        // Delay is 2 to the power of the attempt count, capped at 6: attempt 1 waits 2 s, attempt
        // 3 waits 8 s, attempt 6 and later wait 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, _retryAttempt ) ) );

        // The Handler binds to the looper of the thread delivering this callback, and the reload
        // runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _rewardedAd.loadAd();
            }
        }, delayMillis );
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        //error ad show failed => so reload
        _rewardedAd.loadAd();
        // The ad is reloaded first so another can be ready, then Unity is told the showing
        // collapsed.
        callUnity3DAdsCallback(ad.getFormat().getLabel(), "AdsCollapsed", ad.getNetworkName());
        Log.i("Max Ads", "Max Ads : onAdDisplayFailed" + error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.i("Max Ads", "Max Ads : onAdDisplayed");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        //Done ads => so reload
        _rewardedAd.loadAd();
        // Closing without a reward (_complete still false) is reported as AdsCollapsed; after
        // onUserRewarded no extra event is sent.
        if(!_complete) {
            callUnity3DAdsCallback(ad.getFormat().getLabel(), "AdsCollapsed", ad.getNetworkName());
            Log.i("Max Ads", "Max Ads : onAdHidden, onAdDisplayed");
        }
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        callUnity3DAdsCallback(ad.getFormat().getLabel(), "AdsShow", ad.getNetworkName());
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        callUnity3DAdsCallback(ad.getFormat().getLabel(), "AdsComplete", ad.getNetworkName());

        Helper.Instance().adjustAdEventTrack();
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.i("Max Ads", "Max Ads : AdsRewarded");
        callUnity3DAdsCallback(ad.getFormat().getLabel(), "AdsRewarded", ad.getNetworkName());
        // Read by onAdHidden to suppress the collapse event for this showing.
        _complete = true;
    }

    //Get Ads Revenue
    @Override
    public void onAdRevenuePaid( MaxAd ad )
    {
        Bundle params = new Bundle();
        double revenue = ad.getRevenue();
        params.putString( FirebaseAnalytics.Param.AD_PLATFORM, "appLovin" );
        params.putString( FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName() );
        params.putString( FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getDisplayName() );
        params.putString( FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId() );
        params.putDouble( FirebaseAnalytics.Param.VALUE, revenue );
        params.putString( FirebaseAnalytics.Param.CURRENCY, "USD" );
        mFirebaseAnalytics.logEvent( FirebaseAnalytics.Event.AD_IMPRESSION, params );

        //Cache revenue
        float cacheValue = taichiPref.getFloat("TaichiTroasCache",0);
        // The compound assignment narrows the double sum back to float.
        cacheValue += revenue;

        // Example: impressions worth 0.004 each cache 0.004, then 0.008, and on the third the
        // total 0.012 is logged and the cache resets to 0.
        if (cacheValue >= 0.01) {
            Bundle paramsTroas = new Bundle();
            paramsTroas.putDouble(FirebaseAnalytics.Param.VALUE, cacheValue);
            paramsTroas.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
            mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", paramsTroas);

            //Reset Cache
            taichiSharedPreferencesEditor.putFloat("TaichiTroasCache", 0);
        } else {
            taichiSharedPreferencesEditor.putFloat("TaichiTroasCache", cacheValue);
        }
        // commit writes synchronously, so the stored total is updated before the next revenue
        // callback reads it.
        taichiSharedPreferencesEditor.commit();

        //Adjust Source
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
        // Adjust gets each impression's own revenue, not the cached total.
        adjustAdRevenue.setRevenue(ad.getRevenue(), "USD");
        adjustAdRevenue.setAdRevenueNetwork(ad.getNetworkName());
        adjustAdRevenue.setAdRevenueUnit(ad.getAdUnitId());
        adjustAdRevenue.setAdRevenuePlacement(ad.getPlacement());
        Adjust.trackAdRevenue(adjustAdRevenue);
    }
}
