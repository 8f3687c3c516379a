// Stand-in for the Yandex Mobile Ads SDK entry point (the real SDK can't be had here):
// keeps the consent flag and reports initialization on the main thread.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class YandexAds {
    private static boolean userConsent;
    private static boolean initialized;

    private YandexAds() {}

    public static void setUserConsent(boolean consent) { userConsent = consent; }

    public static boolean getUserConsent() { return userConsent; }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationCompleted();
        });
    }

    public static boolean isInitialized() { return initialized; }
}
