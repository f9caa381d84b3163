/*
 * Content permission delegate whose answers are settled at once with no prompt to the user, so
 * pages can start audible or silent media playback on their own.
 */
package androidx.components;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public final class PermissionHandler implements GeckoSession.PermissionDelegate {

    // Grants autoplay requests and denies all other content permissions
    @Override
    public final GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
        // The default interface method is called, but its result is discarded; the returns below
        // decide the answer.
        GeckoSession.PermissionDelegate.super.onContentPermissionRequest(session, perm);
        if (perm.permission == PERMISSION_AUTOPLAY_AUDIBLE) {
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW);
        } else if (perm.permission == PERMISSION_AUTOPLAY_INAUDIBLE) {
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW);
        } else {
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY);
        }
    }
}
