/*
 * Tracks the first real page load of the main session. While firstLoadPending is set, it records
 * each page-start URL. When a page other than about:blank stops and the session was not restored,
 * it sends the prompt request, installs the built-in Theme extension and ends the first-load
 * phase.
 */
package androidx.components;

import android.util.Log;

import org.mozilla.geckoview.GeckoSession;

public final class ProgressListener implements GeckoSession.ProgressDelegate {

    public String currentUrl;
    public final ApplicationActivity activity;


    public ProgressListener(ApplicationActivity activity) {
        this.activity = activity;
        // Starts as "none", so the contains check in onPageStop never runs on null.
        this.currentUrl = "none";
    }

    @Override
    public final void onPageStart(GeckoSession session, String url) {
        if (activity.firstLoadPending) {
            currentUrl = url;
        }
    }

    @Override
    public final void onPageStop(GeckoSession session, boolean success) {
        if (activity.firstLoadPending && !currentUrl.contains("about:blank")) {
            if (!activity.sessionRestored) {
                activity.sessionPrompts.sendRequest();
                ApplicationActivity.runtime.getWebExtensionController().ensureBuiltIn("resource://android/assets/Theme/", "theme@app.com").accept(extension -> {

                    // The message delegate is bound on the main handler under the name "Theme",
                    // routing the extension's messages to WebMessageDelegate.
                    activity.mainHandler.post(() -> {
                        session.getWebExtensionController().setMessageDelegate(extension, activity.messageDelegate, "Theme");
                        ApplicationActivity.extension = extension;
                    });
                }, throwable -> Log.e("MessageDelegate", "Error Registering Ext : ", throwable));
                // Cleared as soon as the extension install starts, not when it finishes, so later
                // page stops skip this block.
                activity.firstLoadPending = false;
            }
        }
    }

    @Override
    public final void onSessionStateChange(GeckoSession session, GeckoSession.SessionState sessionState) {
    }
}
