// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {

    public final GeckoRuntimeSettings settings;

    private final WebExtensionController webExtensionController = new WebExtensionController();

    private GeckoRuntime(final GeckoRuntimeSettings settings) {
        this.settings = settings;
    }

    public static GeckoRuntime create(final Context context, final GeckoRuntimeSettings settings) {
        return new GeckoRuntime(settings);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
