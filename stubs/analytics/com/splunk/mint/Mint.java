// Stand-in for the Mint crash-report SDK, which no registry serves: only the member the app calls.
// It reports nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
