/*
 * Drives AdsManager through the rewarded-ad life cycle on Robolectric's main looper, where the
 * AppLovin classes answer by posting tasks. Game.launch empties the manager singletons and the
 * recorded Unity messages, so each test starts from a fresh launch. Game.frames runs whatever has
 * been posted. The tests then read the result from hasVideoAds, from the messages sent to the
 * handler object, and from the revenue cache in shared preferences.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * JSON sent for each rewarded-ad event: the first %s takes the event and the second the
     * platform, for example AdsShow and AppLovin.
     */
    private static final String AD = "{\"type\":\"json\",\"data\":{\"adType\":\"REWARDED\",\"adEvent\":\"%s\","
            + "\"adPlatform\":\"%s\"}}";

    private Activity activity;
    private AdsManager ads;

    @Before
    public void launch() throws Exception {
        activity = Game.launch();
        ads = AdsManager.Instance();
        // Names the Unity object that receives results, which is why event() prefixes every
        // expected message with AdsHandler.
        ads.setAdsHandler("AdsHandler");
    }

    private static String event(String adEvent, String platform) {
        return "AdsHandler._OnHandleAdsResult(" + String.format(AD, adEvent, platform) + ")";
    }

    @Test
    public void initStartsTheSdkAndLoadsARewardedAd() {
        ads.init(activity, null);
        assertFalse(ads.hasVideoAds());
        // SDK initialization answers through a posted task, so no ad is ready until the looper
        // runs, and one idle is expected to cover both the init and the load.
        Game.frames();
        assertTrue(ads.hasVideoAds());
        assertEquals("AppLovin", ads.getCurrentPlatform());
    }

    @Test
    public void rewardedVideoShowsCompletesRewardsAndReloads() {
        ads.init(activity, null);
        Game.frames();
        ads.showVideoAds();
        // Showing spends the loaded ad straight away, and the reload can only be seen after the
        // next frames call.
        assertFalse(ads.hasVideoAds());
        Game.frames();

        // Of all the callbacks the shown ad posts, only these three are expected to reach
        // _OnHandleAdsResult, in this order.
        assertEquals(Arrays.asList(event("AdsShow", "AppLovin"), event("AdsComplete", "AppLovin"),
                event("AdsRewarded", "AppLovin")), Game.sent("_OnHandleAdsResult"));
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void showingWithNoAdReadyCollapsesAtOnce() {
        // Before the SDK has started, and after a failed load.
        ads.showVideoAds();
        MaxRewardedAd.failingLoads = 1;
        ads.init(activity, null);
        Game.frames();
        // No frames run after this call, so both collapses must be sent during the showVideoAds
        // calls themselves, and the retry that the failed load schedules never runs.
        ads.showVideoAds();
        assertEquals(Arrays.asList(event("AdsCollapsed", "LoadFailed"), event("AdsCollapsed", "LoadFailed")),
                Game.sent("_OnHandleAdsResult"));
    }

    @Test
    public void failedLoadsRetryWithGrowingDelay() {
        MaxRewardedAd.failingLoads = 2;
        ads.init(activity, null);
        Game.frames();
        // Timeline: the first load fails in the frames call above, and by 2 seconds a retry has
        // also failed, using up both failing loads; at 5 seconds there is still no ad and by 6
        // there is one, so the second wait (over 3 seconds) is longer than the first (at most 2).
        Game.frames(2);
        assertFalse(ads.hasVideoAds());
        Game.frames(3);
        assertFalse(ads.hasVideoAds());
        Game.frames(1);
        assertTrue(ads.hasVideoAds());
    }

    @Test
    public void revenueIsCachedUntilOneCentThenLoggedAndReset() throws Exception {
        SharedPreferences cache = activity.getSharedPreferences("TaichiTroasCache", 0);
        ads.init(activity, null);
        Game.frames();
        float[] cached = new float[3];
        for (int showing = 0; showing < 3; showing++) {
            ads.showVideoAds();
            Game.frames();
            cached[showing] = cache.getFloat("TaichiTroasCache", -1);
        }
        // Each showing pays 0.004, so the cache holds 0.004 and then 0.008; the third showing
        // would make 0.012, at least one cent, so that sum is expected to go to Adjust as
        // ad_revenue and the cache to reset to 0.
        assertEquals(0.004f, cached[0], 1e-6);
        assertEquals(0.008f, cached[1], 1e-6);
        assertEquals(0f, cached[2], 0);
        assertTrue(Game.adjustQueued("ad_revenue"));
    }

    @Test
    public void consentFollowsTheGameAndAgreeingGrantsIt() {
        ads.init(activity, null);
        ads.setHasUserConsent(false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        ads.setHasUserConsent(true);
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        ads.setHasUserConsent(false);
        // AgreePrivacy is expected to grant consent even right after the game withheld it.
        ads.AgreePrivacy();
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }
}
