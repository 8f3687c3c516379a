/*
 * Keeps at most one rewarded ad ready and shows it on the current activity, reporting through a
 * callback whether the reward was earned. preload fills the ad slot through the lazily created
 * loader and its listener. showRewarded either presents the ad or completes with false when none
 * is ready. On dismissal or a failure to show, cleanup drops the ad and starts the next load, then
 * finish clears isPresenting and runs the stored callback once.
 */
package com.lanleria.roundead.monetization

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lanleria.roundead.core.Analytics
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/** Thin wrapper over Yandex Mobile Ads: rewarded ads and user consent. */
class AdService(private val appContext: Context) {
    /**
     * Without an activity here, showRewarded cannot present even a loaded ad and takes its
     * unavailable path.
     */
    var activity: Activity? = null

    private var loader: RewardedAdLoader? = null
    private var loaded: RewardedAd? = null
    /**
     * Set while a request is in flight so repeated preload calls do not start a second load; the
     * listener clears it on both success and failure.
     */
    private var loading = false
    /**
     * Callback of the show in progress; finish takes it and nulls it before invoking, so each
     * stored callback runs at most once.
     */
    private var completion: ((Boolean) -> Unit)? = null

    var isPresenting by mutableStateOf(false)
        private set
    var label by mutableStateOf("")
        private set
    /**
     * When true, showRewarded completes with true at once, without touching the SDK or updating
     * label.
     */
    var noAds: Boolean = false

    private val adUnitId = "YOUR_AD_UNIT_ID"

    private val loadListener = object : RewardedAdLoadListener {
        override fun onAdLoaded(rewarded: RewardedAd) {
            loaded = rewarded
            loading = false
        }

        // A failed load is not retried here; the next preload call, or a showRewarded call that
        // finds no ad, starts a new one.
        override fun onAdFailedToLoad(error: AdRequestError) {
            loaded = null
            loading = false
        }
    }

    // The loader is created lazily so merely constructing the service never
    // touches the Mobile Ads SDK.
    private fun ensureLoader(): RewardedAdLoader {
        val existing = loader
        if (existing != null) return existing
        return RewardedAdLoader(appContext).also { loader = it }
    }

    fun preload() {
        if (loading || loaded != null) return
        loading = true
        // A throw out of the loader leaves preload a no-op instead of crashing.
        try {
            ensureLoader().loadAd(AdRequest.Builder(adUnitId).build(), loadListener)
        } catch (_: Throwable) {
            loading = false
        }
    }

    fun showRewarded(label: String, completion: (Boolean) -> Unit) {
        if (noAds) return completion(true)
        this.label = label

        val ad = loaded
        val act = activity
        if (ad != null && act != null) {
            this.completion = completion
            // Set only by onRewarded, so dismissing the ad before the reward is earned completes
            // with false.
            var rewarded = false
            ad.setAdEventListener(object : RewardedAdEventListener {
                override fun onAdShown() {}
                override fun onAdFailedToShow(adError: AdError) {
                    cleanup(ad)
                    finish(false)
                }

                override fun onAdDismissed() {
                    cleanup(ad)
                    finish(rewarded)
                }

                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
                override fun onRewarded(reward: Reward) {
                    rewarded = true
                    Analytics.track(
                        "ad_completed",
                        mapOf("kind" to "real", "granted" to true, "placement" to label)
                    )
                }
            })
            // Raised before show so Compose observers see the whole presentation; finish lowers it
            // again.
            isPresenting = true
            ad.show(act)
        } else {
            // No loaded ad or no activity: report it, start loading again and
            // complete without a reward.
            Analytics.track(
                "ad_completed",
                mapOf("kind" to "unavailable", "placement" to label)
            )
            preload()
            completion(false)
        }
    }

    private fun cleanup(ad: RewardedAd) {
        // Detaching the listener and dropping the consumed ad before preload lets the guard in
        // preload pass, so the next ad starts loading right away.
        ad.setAdEventListener(null)
        loaded = null
        preload()
    }

    fun finish(granted: Boolean) {
        isPresenting = false
        val cb = completion
        completion = null
        cb?.invoke(granted)
    }

    fun setConsent(granted: Boolean) {
        // Global, SDK-level consent flag.
        YandexAds.setUserConsent(granted)
    }
}
