package androidx.components;

import android.net.ConnectivityManager;
import android.net.Network;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short snackbar when the network comes back or is lost.
 */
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
                    .setBackgroundTint(-13320627)
                    .setTextColor(-14935012)
                    .show();
        }
    }

    @Override
    public final void onLost(Network network) {
        Snackbar.make(activity.geckoView, R.string.internet_lost, Snackbar.LENGTH_SHORT)
                .setAnchorView(activity.snackBarText)
                .setBackgroundTint(-12766)
                .setTextColor(-14935012)
                .show();
    }
}
