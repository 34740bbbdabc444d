/*
 * Checks Helper's calls from the game: Adjust event tracking, EAS profile and event tracking,
 * device and app facts, and the activities it starts for rating, support mail and restart. Each
 * test gets a fresh activity and Helper from Game.launch. Adjust runs offline, so tracked events
 * are only queued, and Game.adjustQueued polls Adjust's debug log for them. Game.install makes the
 * intent targets resolvable, and the started activities are read back from Robolectric's shadow of
 * the activity.
 */
package com.galvatix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import com.fineboost.sdk.dataacqu.YFDataAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private Activity activity;
    private Helper helper;

    @Before
    public void launch() throws Exception {
        activity = Game.launch();
        helper = Helper.Instance();
        helper.init(activity);
    }

    @Test
    public void adjustTracksTheGameEventsAndTheAdEvent() throws Exception {
        helper.adjustTrack("lvl001");
        helper.adjustAdEventTrack();

        // Adjust logs each queued package with its event token; the second token is expected to
        // come from adjustAdEventTrack.
        assertTrue(Game.adjustQueued("event'lvl001'"));
        assertTrue(Game.adjustQueued("event'ADJUST_EVENT_TOKEN'"));
    }

    @Test
    public void easTrackingSetsOnceSetsAddsAndNamesEvents() {
        // userProfile is static and outlives a launch, so it is emptied before the profile
        // asserts.
        YFDataAgent.userProfile.clear();
        helper.trackEASUserSetOnceEvent("{\"country\":\"NZ\"}");
        helper.trackEASUserSetOnceEvent("{\"country\":\"FR\",\"level\":1}");
        helper.trackEASUserSetEvent("{\"level\":3}");
        helper.trackEASUserSetAddEvent("{\"coins\":5}");
        helper.trackEASUserSetAddEvent("{\"coins\":2.5}");
        helper.trackEASEvent("stage_clear", "{\"stage\":2}");

        // Set-once keeps NZ over FR but still adds level 1, the plain set then makes level 3, and
        // the adds sum coins 5 + 2.5 = 7.5 as a BigDecimal.
        assertEquals("NZ", YFDataAgent.userProfile.get("country"));
        assertEquals(3, YFDataAgent.userProfile.get("level"));
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 7.5 would not equal 7.50.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) YFDataAgent.userProfile.get("coins")));
        assertTrue(YFDataAgent.events.contains("stage_clear {stage=2}"));
    }

    @Test
    public void deviceIdFallsBackWithoutPlayServices() {
        assertEquals("none", helper.getDeviceId());
    }

    @Test
    public void appFactsComeFromTheManifest() {
        assertEquals("1.0", helper.getVersionName());
        assertEquals("Galvatix", helper.getAppName());
        assertFalse(helper.isDebug());
        // The flag is read again on each call, so setting FLAG_DEBUGGABLE on the live
        // ApplicationInfo changes isDebug without a new launch.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(helper.isDebug());
    }

    @Test
    public void ratingOpensTheStorePageWithoutAStoreAppAndTheMarketWithOne() {
        helper.preInAppRatting();
        Game.frames();
        helper.intentToMarket();
        // With no app answering market URIs, the first activity started is expected to be the web
        // store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.galvatix.library",
                shadowOf(activity).getNextStartedActivity().getDataString());

        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Once an app answers market views, the market URI is expected instead.
        Game.install(activity, "Store", market);
        helper.intentToMarket();
        assertEquals("market://details?id=com.galvatix.library",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportMailNamesTheAppAndVersionOrToastsWithoutAMailApp() {
        helper.sendEmail();
        // With no mailto handler nothing starts, and a toast with exactly this text is expected
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("find mail app falied !", ShadowToast.getTextOfLatestToast());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        Game.install(activity, "Mail", mail);
        helper.sendEmail();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail intent travels wrapped in the chooser as EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:support@mail.example", sent.getDataString());
        // The subject is the app name followed by the version name, here Galvatix and 1.0.
        assertEquals("Galvatix(android-v1.0)", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void restartStartsTheLaunchActivityInAClearedTaskAndFinishes() {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Game.install(activity, "GameActivity", launcher);

        helper.doRestart();

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.galvatix.library.GameActivity", restart.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so only NEW_TASK and CLEAR_TASK are compared, since other flags may be
        // set too.
        assertEquals(cleared, restart.getFlags() & cleared);
        assertTrue(activity.isFinishing());
    }
}
