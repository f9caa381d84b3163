// Stand-in for Google Mobile Ads (an ad service, not served here): only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    /** There is no ad service to start: the listener hears at once that it is ready. */
    public static void initialize(final Context context, final OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }
}
