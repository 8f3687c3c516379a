// Stand-in for the Yandex Mobile Ads SDK: a rewarded ad that plays its events on the main thread
// (shown, impression, then after a short "video" the reward and the dismissal). It shows once.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public final class RewardedAd {
    static final long PLAY_MILLIS = 2000;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdEventListener(RewardedAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        if (shown) {
            main.post(() -> { if (listener != null) listener.onAdFailedToShow(new AdError("ad already shown")); });
            return;
        }
        shown = true;
        main.post(() -> {
            if (listener != null) listener.onAdShown();
            if (listener != null) listener.onAdImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
        });
        main.postDelayed(() -> {
            if (listener != null) listener.onRewarded(new Reward(1, "reward"));
            if (listener != null) listener.onAdDismissed();
        }, PLAY_MILLIS);
    }
}
