/*
 * Calls the Helper, AdsManager and AppBillingManager methods once each, in the order a game
 * session would, and prints their return values. After each call that can start something, frame()
 * runs the looper and prints every activity started. Input comes from system properties with
 * defaults. Robolectric's log, including Adjust's debug lines, goes to standard output alongside
 * the messages UnityPlayer prints.
 */
package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part, calling the library as the game's C# side does.
 * Run with {@code mvn -q test -Dtest=UnityGameExample}; input comes from system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Kept as a field so frame() can read what this activity started.
     */
    private Activity activity;

    @Test
    public void play() throws Exception {
        // Each property falls back to a default, so the example runs with no arguments; the
        // defaults match the unit tests' values.
        String token = System.getProperty("adjustToken", "lvl001");
        String easEvent = System.getProperty("easEvent", "stage_clear");
        String easProperties = System.getProperty("easProperties", "{\"stage\":2,\"coins\":5}");
        String skus = System.getProperty("skus", "[{\"sku\":\"remove_ads\",\"type\":0},{\"sku\":\"coins_100\",\"type\":1}]");
        String sku = System.getProperty("sku", "remove_ads");
        // Any value other than true, in any case, gives false.
        boolean consent = Boolean.parseBoolean(System.getProperty("consent", "true"));

        ShadowLog.stream = System.out;
        // The game's activity, with its Adjust plugin started in the sandbox and offline.
        activity = Game.launch();
        // The game's manifest names its launcher activity.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // doRestart at the end starts the launcher activity, so one is installed here, as in the
        // restart test.
        Game.install(activity, "GameActivity", main);

        Helper helper = Helper.Instance();
        helper.init(activity);
        helper.adjustTrack(token);
        helper.adjustAdEventTrack();
        helper.trackEASUserSetOnceEvent(easProperties);
        helper.trackEASUserSetEvent(easProperties);
        helper.trackEASUserSetAddEvent(easProperties);
        helper.trackEASEvent(easEvent, easProperties);
        print("getDeviceId", helper.getDeviceId());
        print("getVersionName", helper.getVersionName());
        print("getAppName", helper.getAppName());
        print("isDebug", helper.isDebug());
        helper.preInAppRatting();
        // Running a frame after each call lists every started intent right under the call that
        // caused it.
        frame();
        helper.intentToMarket();
        frame();
        helper.sendEmail();
        frame();
        print("toast", ShadowToast.getTextOfLatestToast());

        AdsManager ads = AdsManager.Instance();
        ads.setAdsHandler("AdsHandler");
        ads.init(activity, null);
        frame();
        ads.setHasUserConsent(consent);
        // Comes after setHasUserConsent, so consent ends up granted even when the consent property
        // is false.
        ads.AgreePrivacy();
        print("hasVideoAds", ads.hasVideoAds());
        ads.showVideoAds();
        frame();
        print("getCurrentPlatform", ads.getCurrentPlatform());

        AppBillingManager billing = AppBillingManager.Instance();
        billing.init(activity);
        billing.setBillingHandler("IapHandler");
        // Setup comes before querying, buying or restoring, the order the billing tests rely on.
        billing.unitySetupBilling(skus);
        frame();
        billing.queryPurchase();
        frame();
        billing.purchaseInApp(sku);
        frame();
        billing.restorePurchase();
        frame();
        print("notifySkuFinished", billing.notifySkuFinished(sku));

        // Restart comes last because it finishes the activity.
        helper.doRestart();
        frame();
    }

    private static void print(String call, Object value) {
        System.out.println(call + " -> " + value);
    }

    /** One frame of the game: the main looper runs, and each activity started is shown. */
    private void frame() {
        Game.frames();
        // Drains the started activities in order until none is left; toUri(0) prints each one with
        // its extras.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + intent.toUri(0));
        }
    }
}
