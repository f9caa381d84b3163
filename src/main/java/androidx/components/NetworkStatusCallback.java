/*
 * Reports connectivity changes as short snackbars over the main GeckoView, anchored to the
 * activity's snackbar view. A notice shows whenever a network is lost, and when a network becomes
 * available unless the first page load is still pending. Each kind uses its own fixed background
 * tint with the same dark text colour.
 */
package androidx.components;

import android.net.ConnectivityManager;
import android.net.Network;

import com.google.android.material.snackbar.Snackbar;

public final class NetworkStatusCallback extends ConnectivityManager.NetworkCallback {

    public final ApplicationActivity activity;

    public NetworkStatusCallback(ApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        // The restored notice is skipped while firstLoadPending is set. The lost notice always
        // shows.
        if (!activity.firstLoadPending) {
            Snackbar.make(activity.geckoView, R.string.internet_restored, Snackbar.LENGTH_SHORT)
                    .setAnchorView(activity.snackBarText)
                    .setBackgroundTint(0xFF34BE4D)
                    .setTextColor(0xFF1C1C1C)
                    .show();
        }
    }

    @Override
    public final void onLost(Network network) {
        Snackbar.make(activity.geckoView, R.string.internet_lost, Snackbar.LENGTH_SHORT)
                .setAnchorView(activity.snackBarText)
                .setBackgroundTint(0xFFFFCE22)
                .setTextColor(0xFF1C1C1C)
                .show();
    }
}
