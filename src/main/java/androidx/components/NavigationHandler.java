/*
 * Navigation delegate for the main browser session that feeds its state into ApplicationActivity.
 * It records the current location and back availability for BackPressCallback. It denies page and
 * subframe loads that match payment patterns unless LicenseState.resetRequired is set. After each
 * location change it shows any pending prompt dialog, and it opens each new-window request in a
 * bottom sheet backed by a fresh static popup session.
 */
package androidx.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public final class NavigationHandler implements GeckoSession.NavigationDelegate {

    public final ApplicationActivity activity;

    public NavigationHandler(ApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCanGoBack(GeckoSession session, boolean canGoBack) {
        // Back availability is tracked only when backOption equals the enabled value, ignoring
        // case; otherwise canGoBack keeps its current value.
        if (activity.enabledValue.equalsIgnoreCase(activity.backOption)) {
            ApplicationActivity.canGoBack = canGoBack;
        }
    }

    @Override
    public final GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
        // A plain substring test on the whole URI, so a query string containing "/checkout" is
        // denied too.
        if (request.uri.contains("/pricing") || request.uri.contains("/checkout")) {
            if (LicenseState.resetRequired) {
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
            Toast.makeText(activity.getApplicationContext(), activity.paymentNotice, Toast.LENGTH_LONG).show();
            return GeckoResult.fromValue(AllowOrDeny.DENY);
        } else {
            return GeckoResult.fromValue(AllowOrDeny.ALLOW);
        }
    }

    @Override
    public final void onLocationChange(GeckoSession session, String url, List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        ApplicationActivity.currentLocation = url;
        // Each new location re-arms the once-per-location notice for blocked payment subframes.
        activity.paymentNoticeDue = true;
        // Once the session has been restored, a location change ends the first-load phase that
        // ProgressListener and NetworkStatusCallback check.
        if (activity.sessionRestored) {
            activity.firstLoadPending = false;
        }


        // Slot 0 holds the message and slot 1 the link opened by View; clearing slot 0 afterwards
        // shows the dialog only once.
        if (activity.sessionPrompts.responseHeaders[0] != null) {
            new MaterialAlertDialogBuilder(activity)
                    .setMessage(activity.sessionPrompts.responseHeaders[0])
                    .setPositiveButton("View", (dialog, button) -> {
                        // If no app can handle the link, the tap does nothing.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.sessionPrompts.responseHeaders[1]));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException ignored) { }
                    })
                    .setNegativeButton("Cancel", (dialog, button) -> dialog.dismiss())
                    .show();

            activity.sessionPrompts.responseHeaders[0] = null;
        }
    }

    @Override
    public final GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
        // The static popupSession is replaced for each request; WebSheetFragment attaches it when
        // its view is created, so it must be set before show is called.
        ApplicationActivity.popupSession = new GeckoSession();
        ApplicationActivity.popupSession.setPromptDelegate(activity.sessionPrompts);
        activity.webSheet = new WebSheetFragment();
        activity.webSheet.url = uri;
        activity.webSheet.show(activity.getSupportFragmentManager(), "BottomSheet");
        return GeckoResult.fromValue(ApplicationActivity.popupSession);
    }

    @Override
    public final GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) {
        if (request.uri.contains("stripe") || request.uri.contains("paypal")) {
            if (LicenseState.resetRequired) {
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
            // The toast shows once per location, because onLocationChange sets the flag again, but
            // the subframe is denied each time.
            if (activity.paymentNoticeDue) {
                Toast.makeText(activity.getApplicationContext(), activity.paymentNotice, Toast.LENGTH_LONG).show();
                activity.paymentNoticeDue = false;
            }
            return GeckoResult.fromValue(AllowOrDeny.DENY);
        } else {
            return GeckoResult.fromValue(AllowOrDeny.ALLOW);
        }
    }
}
