// Stand-in for GeckoView (a native renderer that cannot run here): only the members the app calls.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds a session but renders nothing: the page is painted by no engine here.
 */
public class GeckoView extends FrameLayout {

    private GeckoSession session;

    public GeckoView(final Context context) {
        super(context);
    }

    public GeckoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(final GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoSession releaseSession() {
        final GeckoSession released = session;
        session = null;
        return released;
    }

    public void coverUntilFirstPaint(final int color) {
        setBackgroundColor(color);
    }
}
