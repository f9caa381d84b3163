// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands back one extension per id. Its scripts are not run: there is no engine here.
 */
public final class WebExtensionController {

    private final Map<String, WebExtension> installed = new HashMap<>();

    public synchronized GeckoResult<WebExtension> ensureBuiltIn(final String uri, final String id) {
        WebExtension extension = installed.get(id);
        if (extension == null) {
            extension = new WebExtension(uri, id);
            installed.put(id, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
