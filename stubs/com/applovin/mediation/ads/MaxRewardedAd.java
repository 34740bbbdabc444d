// Stand-in for AppLovin MAX's rewarded ad (an ad service is not rebuilt here): serves one ad at a
// time. Every callback is posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd implements MaxAd {
    /** Setting: how many of the next loads fail. */
    public static int failingLoads = 0;
    /** Setting: what each showing pays, in USD. */
    public static double revenue = 0.004;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loaded;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        if (failingLoads > 0) {
            failingLoads--;
            main.post(() -> listener.onAdLoadFailed(adUnitId, () -> "No fill"));
        } else {
            main.post(() -> {
                loaded = true;
                listener.onAdLoaded(this);
            });
        }
    }

    public boolean isReady() {
        return loaded;
    }

    public void showAd() {
        if (!loaded) {
            main.post(() -> listener.onAdDisplayFailed(this, () -> "Ad not ready"));
            return;
        }
        loaded = false;
        // This stub plays the whole showing in one posted task with fixed revenue and no screen,
        // while AppLovin MAX calls these as a full-screen ad is really played and watched.
        main.post(() -> {
            listener.onAdDisplayed(this);
            listener.onRewardedVideoStarted(this);
            revenueListener.onAdRevenuePaid(this);
            listener.onRewardedVideoCompleted(this);
            listener.onUserRewarded(this, new MaxReward() { });
            listener.onAdHidden(this);
        });
    }

    @Override
    public MaxAdFormat getFormat() {
        return MaxAdFormat.REWARDED;
    }

    @Override
    public String getNetworkName() {
        return "AppLovin";
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getPlacement() {
        return "rewarded";
    }

    @Override
    public double getRevenue() {
        // Revenue is the static setting, the same for every showing, not what a network pays.
        return revenue;
    }
}
