// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

/**
 * A response the page could not show, with lower-case header names.
 */
public class WebResponse {

    public final String uri;

    public final Map<String, String> headers;

    public final InputStream body;

    public WebResponse(final String uri, final Map<String, String> headers, final InputStream body) {
        this.uri = uri;
        this.headers = headers;
        this.body = body;
    }
}
