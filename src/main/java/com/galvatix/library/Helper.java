/*
 * Serves the game as a shared entry point for analytics events, sent through Adjust and
 * YFDataAgent, plus device and app info, store rating, a support email and an app restart. Every
 * method except the tracking ones reads the activity passed to init, so init must come first.
 * Rating takes two steps: preInAppRatting fetches a ReviewInfo in the background, and
 * intentToMarket uses it once, otherwise opening the store page.
 */
package com.galvatix.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSONObject;
import com.fineboost.sdk.dataacqu.YFDataAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局帮助类，封装了一些常用的功能
 */
public class Helper {
    // <editor-fold desc="Data And Param">
    private Activity _activity;
    /**
     * Kept so intentToMarket can launch the flow that preInAppRatting prepared.
     */
    private ReviewManager _reviewManager;
    /**
     * Set only when a review request succeeds and cleared after one launch, so each prefetch
     * allows one in-app review.
     */
    private ReviewInfo _reviewInfo = null;
    private static Helper _Instance;

    /**
     * Event token that adjustAdEventTrack passes to Adjust.
     */
    private static String _AdToken = "ADJUST_EVENT_TOKEN";
    // </editor-fold>

    // <editor-fold desc="Init">
    public static Helper Instance() {
        // Lazily creates the shared instance, locking only while it is still null.
        if (_Instance == null){
            synchronized (Helper.class) {
                if(_Instance == null) {
                    _Instance = new Helper();
                }
            }
        }
        return _Instance;
    }

    public void init(Activity activity) {
        _activity = activity;
    }
    //</editor-fold>

    // <editor-fold desc="Track">
    public void adjustTrack(String token) {
        // Each call sends one Adjust event with the given token and no extra parameters.
        AdjustEvent adjustEvent = new AdjustEvent(token);
        Adjust.trackEvent(adjustEvent);
    }

    public void adjustAdEventTrack() {
        adjustTrack(_AdToken);
    }

    /**
     * Copies every top-level entry of the JSON object into a map and sends them as set-once user
     * properties; nested values stay as fastjson objects. Invalid JSON makes parseObject throw,
     * and nothing here catches it.
     */
    public void trackEASUserSetOnceEvent(String json) {
        JSONObject jobj = JSONObject.parseObject(json);
        Map<String, Object> properties = new HashMap<>();
        for(Map.Entry<String, Object> entry : jobj.entrySet()) {
            properties.put(entry.getKey(),entry.getValue());
        }
        YFDataAgent.trackUserSetOnce(properties);
    }

    /**
     * Same conversion as above, but the properties overwrite existing user values.
     */
    public void trackEASUserSetEvent(String json) {
        JSONObject jobj = JSONObject.parseObject(json);
        Map<String, Object> properties = new HashMap<>();
        for(Map.Entry<String, Object> entry : jobj.entrySet()) {
            properties.put(entry.getKey(),entry.getValue());
        }
        YFDataAgent.trackUserSet(properties);
    }

    /**
     * Same conversion, with the values added to the user's existing ones.
     */
    public void trackEASUserSetAddEvent(String json) {
        JSONObject jobj = JSONObject.parseObject(json);
        Map<String, Object> properties = new HashMap<>();
        for(Map.Entry<String, Object> entry : jobj.entrySet()) {
            properties.put(entry.getKey(),entry.getValue());
        }
        YFDataAgent.trackUserAdd(properties);
    }

    /**
     * Same conversion, sent as properties of the named event.
     */
    public void trackEASEvent(String eventName, String json) {
        JSONObject jobj = JSONObject.parseObject(json);
        Map<String, Object> properties = new HashMap<>();
        for(Map.Entry<String, Object> entry : jobj.entrySet()) {
            properties.put(entry.getKey(),entry.getValue());
        }
        YFDataAgent.trackEvents(eventName,properties);
    }

    // </editor-fold>

    // <editor-fold desc="Util">

    public String getDeviceId() {
        // getAdvertisingIdInfo blocks while it fetches the ID; if it throws, for example when
        // called on the main thread, "none" is returned.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_activity);

            return adInfo.getId();
        } catch (Exception e) {
            return "none";
        }
    }

    public String getVersionName() {
        // Any lookup failure returns "version name error!" instead of throwing.
        try {
            PackageManager pm = _activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(_activity.getPackageName(), 0);

            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "version name error!";
        }
    }

    public boolean isDebug() {
        // True when the app was built with the debuggable flag.
        return (_activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // </editor-fold>

    // <editor-fold desc="Market">
    public void preInAppRatting() {
        // The ReviewInfo is stored only on success; after a failed request it stays null, and
        // intentToMarket opens the store instead.
        _reviewManager = ReviewManagerFactory.create(_activity);
        Task<ReviewInfo> request = _reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                _reviewInfo = task.getResult();
            }
        });
    }

    public void intentToMarket() {

        // A prepared ReviewInfo is used once and cleared when the flow completes, whether or not
        // the user left a review.
        if(_reviewInfo != null && _reviewManager != null  ) {
            _reviewManager.launchReviewFlow(_activity, _reviewInfo)
                    .addOnCompleteListener(task -> {
                        _reviewInfo = null;
                    });

            return;
        }

        // Tries the market scheme first; if no app handles it, the same intent is sent with the
        // web store URL.
        String marketUrl = "market://details?id=" + _activity.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(marketUrl));

        if(marketIntent.resolveActivity(_activity.getPackageManager()) != null) {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(_activity, marketIntent);
        } else {
            marketUrl = "https://play.google.com/store/apps/details?id=" + _activity.getPackageName();
            marketIntent.setData(Uri.parse(marketUrl));
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(_activity, marketIntent);
        }
    }

    public String getAppName() {
        try {
            PackageManager pm = _activity.getPackageManager();

            // Any Throwable is logged and "app name error!" is returned.
            return String.valueOf(pm.getApplicationLabel(_activity.getApplicationInfo()));
        }catch (Throwable t) {
            Log.i("CDGame", "getAppName >> e:" + t.toString());
            return "app name error!";
        }
    }

    public void sendEmail() {
        // The subject takes the form "AppName(android-v1.2.3)", built from the app label and
        // version name.
        String appName = getAppName();
        Uri mailUri = Uri.parse("mailto:support@mail.example");
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO,mailUri);
        StringBuilder sb = new StringBuilder();
        sb.append(appName).append('(');
        sb.append("android");
        sb.append("-v").append(getVersionName());
        sb.append(')');

        mailIntent.putExtra(Intent.EXTRA_SUBJECT,sb.toString());

        // make sure there are client for send email
        if (mailIntent.resolveActivity(_activity.getPackageManager()) != null) {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(_activity, Intent.createChooser(mailIntent, ""));
        } else {
            Toast.makeText(_activity,"find mail app falied !",Toast.LENGTH_SHORT).show();
        }
    }

    // Logs through SafeDK, then starts the activity unless the intent is null
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    //</editor-fold end>

    //<editor-fold desc="Other">
    public void doRestart() {
        // The launch intent with NEW_TASK and CLEAR_TASK starts a fresh task in place of the
        // current one, and the current activity is then finished. If the package has no launch
        // intent, nothing happens.
        Intent intent = _activity.getPackageManager().getLaunchIntentForPackage(_activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(_activity, intent);
            _activity.finish();
        }
    }
    // </editor-fold>
}
