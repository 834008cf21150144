// Stand-in for the Flurry analytics SDK, which no registry serves: only the members the app calls.
// Nothing is sent anywhere; events are written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static boolean sLogEnabled = true;

    public static void init(Context context, String apiKey) {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        if (sLogEnabled)
            Log.i("FlurryAgent", event + " " + params);
    }
}
