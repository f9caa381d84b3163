/*
 * Stores a loaded interstitial ad on the activity, reached through the message delegate, where
 * WebMessageDelegate's delayed task later shows it if it is set.
 */
package androidx.components;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    public final WebMessageDelegate delegate;

    public InterstitialLoadCallback(WebMessageDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAd) {
        delegate.activity.interstitialAd = interstitialAd;
    }
}
