// Stand-in for the Yandex Mobile Ads SDK: "loads" a rewarded ad, delivered on the main thread.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.yandex.mobile.ads.common.AdRequest;

public final class RewardedAdLoader {
    public RewardedAdLoader(Context context) {}

    public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
        RewardedAd ad = new RewardedAd(request.getAdUnitId());
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(ad));
    }
}
