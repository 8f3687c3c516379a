// Stand-in for the AppMetrica SDK (its server is out of reach here): events are written to the
// log (tag AppMetrica) instead of being sent; before activate they are dropped.
package io.appmetrica.analytics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class AppMetrica {
    private static final String TAG = "AppMetrica";
    private static AppMetricaConfig config;

    private AppMetrica() {}

    public static void activate(Context context, AppMetricaConfig cfg) { config = cfg; }

    public static void setUserProfileID(String id) { Log.i(TAG, "profile " + id); }

    public static void reportEvent(String name, Map<String, Object> params) {
        if (config == null) return;
        Log.i(TAG, "event " + name + " " + params);
    }
}
