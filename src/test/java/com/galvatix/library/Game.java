package com.galvatix.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the Unity game's part for the tests: each test is a fresh launch of the game. */
final class Game {
    private static boolean adjustStarted;

    /** The game's activity, with the library's singletons as a new process has them. */
    static Activity launch() throws Exception {
        forget(Helper.class, "_Instance");
        forget(AdsManager.class, "_instance");
        forget(AppBillingManager.class, "_Instance");
        UnityPlayer.messages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        if (!adjustStarted) {
            // The game's Adjust plugin: sandbox, offline, so that events are queued and nothing is sent.
            AdjustConfig config = new AdjustConfig(activity.getApplication(), "gametoken123",
                    AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setLogLevel(LogLevel.DEBUG);
            Adjust.setOfflineMode(true);
            Adjust.onCreate(config);
            adjustStarted = true;
        }
        return activity;
    }

    /** Makes an app of this package answer the intent filter, as one installed on the device would. */
    static void install(Activity activity, String className, IntentFilter filter) {
        ComponentName component = new ComponentName(activity, "com.galvatix.library." + className);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static void forget(Class<?> manager, String singleton) throws Exception {
        Field field = manager.getDeclaredField(singleton);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper as the game's frames would. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void frames(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The messages sent to the Unity method, as "object.method(message)". */
    static List<String> sent(String method) {
        List<String> found = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            if (message.contains("." + method + "(")) {
                found.add(message);
            }
        }
        return found;
    }

    /** Waits for Adjust's worker thread to queue a package whose description holds the text. */
    static boolean adjustQueued(String text) throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
                if (item.type == Log.DEBUG && item.msg.startsWith("Added package") && item.msg.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
